/*
 * Saves a server profile under keys suffixed with its id, adds the id to the colon-separated
 * CREATED_SERVERS list, and applies both in one editor batch before handing the profile to the
 * network manager.
 */
package app.storage

import app.storage.ServersPreferences.ServersPreferencesNotInitializedException
import app.data.settings.Registry
import app.data.settings.ServerProfile
import app.logging.Logger

suspend fun serverEntityPutter(entity: ServerProfile) {
    val preferences = ServersPreferences.preferences ?: throw ServersPreferencesNotInitializedException()

    Logger.log("", preferences.getString("CREATED_SERVERS", "").toString())
    // An empty stored list splits into one empty piece, so adding id 5 gives ":5"; the check below
    // drops such pieces through toIntOrNull.
    val listOfExistentServers = preferences.getString("CREATED_SERVERS", "")?.split(":")?.toMutableList() ?: mutableListOf()
    listOfExistentServers += entity.id.toString()

    val entityEditor = preferences.edit()
    entityEditor.putString("ALIAS${entity.id}", entity.alias)
    entityEditor.putString("IP${entity.id}", entity.hostname)
    entityEditor.putString("RESERVE_HOSTNAME${entity.id}", entity.reserveHostname)
    entityEditor.putString("PORT${entity.id}", entity.port.toString())
    entityEditor.putString("LOGIN${entity.id}", entity.login)
    entityEditor.putString("PASSWORD${entity.id}", entity.password)
    entityEditor.putString("PHONE${entity.id}", entity.phone)
    // Every put starts the server disabled, even when overwriting an existing id, until
    // serverEnabler is called.
    entityEditor.putString("ENABLED${entity.id}", "false")

    // Nothing has been applied yet, so this read sees the list as it was before this call.
    val storedPreferences = ServersPreferences.preferences ?: throw ServersPreferencesNotInitializedException()
    Logger.log("", storedPreferences.getString("CREATED_SERVERS", "").toString())
    // Register the id in the server list only if it is not stored there yet
    if (!(storedPreferences.getString("CREATED_SERVERS", "")?.split(":") ?: emptyList())
            .mapNotNull(String::toIntOrNull)
            .contains(entity.id)) {

        entityEditor.putString("CREATED_SERVERS", listOfExistentServers.joinToString(":"))
    }
    entityEditor.apply()

    Registry.networkManager.updateServer(entity)
}
