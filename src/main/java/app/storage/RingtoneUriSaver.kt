/*
 * Stores the ringtone URI under RINGTONE_URI; skips silently without AppPreferences.
 */
package app.storage

suspend fun ringtoneUriSaver(value: String) {
    AppPreferences.preferences?.let { preferences ->
        preferences.edit()
            .putString("RINGTONE_URI", value)
            .apply()
    }
}
