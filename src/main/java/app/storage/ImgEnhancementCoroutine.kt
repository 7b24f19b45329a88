/*
 * Stores the image-enhancement flag in the app preferences, or does nothing if they are unset.
 */
package app.storage

import androidx.core.content.edit

suspend fun setImgEnhancementAllowed(flag: Boolean) {
    val sharedPreferences = AppPreferences.preferences ?: return
    sharedPreferences.edit {
        putBoolean("ALLOW_CHANGING_WH_RELATION", flag)
    }
}
