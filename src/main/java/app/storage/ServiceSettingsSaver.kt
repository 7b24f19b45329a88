/*
 * Writes all six service settings as their toString() text under separate keys in one editor, so
 * readers must parse them back; unlike the ringtone and notification savers, it throws when
 * AppPreferences is unset.
 */
package app.storage

import app.data.settings.ServiceSettings
import app.storage.AppPreferences.AppPreferencesNotInitializedException

suspend fun serviceSettingsSaver(settings: ServiceSettings) {
    val preferences = AppPreferences.preferences ?: throw AppPreferencesNotInitializedException()
    preferences.edit()
        .putString("AUDIO_QUEUE", settings.audioQueue.toString())
        .putString("LOG_PACKETS", settings.logPackets.toString())
        .putString("FORCE_USING_FOREGROUND", settings.forceUsingForeground.toString())
        .putString("SLEEP_TIME", settings.sleepTime.toString())
        .putString("USE_MUTED_PLAYER", settings.useMutedPlayer.toString())
        .putString("PAUSE_MUTED_PLAYER", settings.pauseMutedPlayer.toString())
        .apply()
}
