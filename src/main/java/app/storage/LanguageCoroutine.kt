/*
 * Saves the chosen language as a code under LANG in the app preferences and skips the write if
 * they are unset.
 */
package app.storage

import androidx.core.content.edit
import app.data.settings.Language

suspend fun setLanguage(language: Language) {
    val sharedPreferences = AppPreferences.preferences ?: return
    val lang = when (language) {
        // Device gets an empty code instead of a language tag.
        Language.Device -> ""
        Language.Russian -> "ru"
        Language.English -> "en"
    }
    sharedPreferences.edit {
        putString("LANG", lang)
    }
}
