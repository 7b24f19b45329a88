/*
 * Stores an integer as text under RND plus index; throws if server preferences are unset.
 */
package app.storage

import app.storage.ServersPreferences.ServersPreferencesNotInitializedException

suspend fun randomValueSaver(index: Int, value: Int) {
    val preferences = ServersPreferences.preferences ?: throw ServersPreferencesNotInitializedException()
    preferences.edit().putString("RND$index", value.toString()).apply()
}
