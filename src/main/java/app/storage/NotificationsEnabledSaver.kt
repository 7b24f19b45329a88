/*
 * Stores the notifications flag as a boolean; does nothing when AppPreferences is unset.
 */
package app.storage

suspend fun notificationsEnabledSaver(enabled: Boolean) {
    AppPreferences.preferences?.let { preferences ->
        preferences.edit()
            .putBoolean("NOTIFICATIONS_ENABLED", enabled)
            .apply()
    }
}
