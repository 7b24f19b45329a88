/*
 * Saves the chosen theme as an integer under THEME in the app preferences, and returns without
 * writing if they are unset.
 */
package app.storage

import androidx.core.content.edit
import app.data.settings.Theme

suspend fun setTheme(theme: Theme) {
    val sharedPreferences = AppPreferences.preferences ?: return
    val opt = when (theme) {
        // None is stored as 255, outside the 1 to 4 used by the named themes.
        Theme.None -> 255
        Theme.Light -> 1
        Theme.Dark -> 2
        Theme.Grey -> 3
        Theme.DarkerGrey -> 4
    }
    sharedPreferences.edit {
        putInt("THEME", opt)
    }
}
