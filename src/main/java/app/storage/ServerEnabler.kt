/*
 * Writes "true" to ENABLED plus index only when IP plus index holds a non-blank value; throws if
 * server preferences are unset.
 */
package app.storage

import app.storage.ServersPreferences.ServersPreferencesNotInitializedException

suspend fun serverEnabler(index: Int) {
    val preferences = ServersPreferences.preferences ?: throw ServersPreferencesNotInitializedException()
    val ip = preferences.getString("IP$index", "") ?: ""
    if (ip.isNotBlank()) {
        preferences.edit().putString("ENABLED$index", true.toString()).apply()
    }
}
