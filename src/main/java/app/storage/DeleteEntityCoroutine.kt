/*
 * Deletes one saved server profile and then tells the network manager. The ids of created servers
 * are kept as a colon-joined string under CREATED_SERVERS. The id is taken out of that list, and
 * every per-server key ending in the id is removed. The shortened list is written back in the same
 * edit, and only then does the network manager get a blank profile for that id.
 */
package app.storage

import android.content.SharedPreferences
import androidx.core.content.edit
import app.data.settings.Registry
import app.data.settings.ServerProfile
import app.logging.Logger

suspend fun deleteEntity(entityId: Int) {
    // Throws when the server preferences are not set up, instead of returning quietly.
    val sharedPreferences: SharedPreferences = ServersPreferences.preferences
        ?: throw ServersPreferences.ServersPreferencesNotInitializedException()
    Logger.log("", "${sharedPreferences.getString("CREATED_SERVERS", "")}")
    val createdServersList =
        sharedPreferences.getString("CREATED_SERVERS", "")?.split(":")?.toMutableList()
            ?: mutableListOf()
    // Removes only the first exact match, and an unknown id leaves the list as it was; for example
    // "3:7:9" with id 7 becomes "3:9".
    createdServersList.remove("$entityId")
    sharedPreferences.edit {
        remove("ALIAS${entityId}")
        remove("IP${entityId}")
        remove("RESERVE_HOSTNAME${entityId}")
        remove("PORT${entityId}")
        remove("LOGIN${entityId}")
        remove("PASSWORD${entityId}")
        remove("ENABLED${entityId}")
        remove("CONNECTED${entityId}")
        remove("RND${entityId}")
        remove("PHONE${entityId}")
        putString("CREATED_SERVERS", createdServersList.joinToString(":"))
    }
    // The profile carries only the id, with empty strings, zero numbers and enabled set to false.
    Registry.networkManager.updateServer(ServerProfile(entityId, "", "", "", 0, "", "", "", false, 0))
}
