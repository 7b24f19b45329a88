/*
 * Stores the given token under FCM_TOKEN. Unlike the other setters here, it throws when the app
 * preferences are not initialised.
 */
package app.storage

import android.content.SharedPreferences
import androidx.core.content.edit

suspend fun saveToken(token: String) {
    val sharedPreferences: SharedPreferences = AppPreferences.preferences
        ?: throw AppPreferences.AppPreferencesNotInitializedException()
    sharedPreferences.edit {
        putString("FCM_TOKEN", token)
    }
}
