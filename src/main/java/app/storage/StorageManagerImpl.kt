/*
 * Backs the app's SettingsStore with two shared-preferences files and a Room database. Scalar
 * settings and server profiles live in preferences and are read synchronously with built-in
 * defaults. Visitors and messages live in database tables and are returned as Flows wrapped by
 * VisitorsFlow, MessagesFlow and BookmarkedMessagesFlow. Visitor photos are PNG files in the app's
 * files directory, named from the visitor's address and date. getImage downloads server images
 * into the cache directory and prunes that cache by age.
 */
package app.storage

import android.content.Context
import android.net.Uri
import androidx.room.Room
import app.data.settings.AgcSettings
import app.data.settings.Language
import app.data.settings.Message
import app.data.settings.Registry
import app.data.settings.ServerProfile
import app.data.settings.ServiceSettings
import app.data.settings.SettingsStore
import app.data.settings.Theme
import app.data.settings.Visitor
import app.logging.Logger
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.solnorix.vdv.Application
import ru.solnorix.vdv.storage.database.Database

class StorageManagerImpl : SettingsStore {

    /**
     * Runs before the property initializers below, so both preference holders are set as soon as
     * an instance exists. They are shared holders, so building a second instance points them at
     * the same two files again.
     */
    init {
        AppPreferences.preferences =
                Application.context.getSharedPreferences("ru.solnorix.myvizit.preferences", Context.MODE_PRIVATE)

        ServersPreferences.preferences = Application.context.getSharedPreferences(
                "ru.solnorix.myvizit.servers_prefs",
                Context.MODE_PRIVATE
            )
    }

    val logTag = "StorageManagerImpl"
    /** A run points this at another host with the system property vdv.imageBaseUrl. */
    var imageBaseUrl = System.getProperty("vdv.imageBaseUrl") ?: "https://images.example/wyswyg/image/skin_VdV/"

    val migrationCallback = Migration1To2()
    val databaseName = "SolnorixDatabase"
    /**
     * Multi-instance invalidation lets writes made through another Room instance on the same file
     * refresh this instance's flows. Main-thread queries are permitted, so DAO calls here do not
     * require a background thread. Migration1To2 is registered so that an older database file is
     * migrated when it is opened.
     */
    val database = Room.databaseBuilder(Application.context, Database::class.java, databaseName)
        .apply {
            enableMultiInstanceInvalidation()
            addMigrations(migrationCallback)
            allowMainThreadQueries()
        }
        .build()

    /**
     * Every setter but saveAgcSettings only launches its write on this IO scope and returns at
     * once. A read right after such a setter may still see the old value, and two setter calls
     * have no guaranteed order between them.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    override fun getContrastRate(): Float =
        AppPreferences.preferences?.getFloat("SNAPSHOT_CONTRAST", 1.0f) ?: 1.0f

    /**
     * When nothing is stored, the device locale is used as the default. On a Russian-language
     * device an unset LANG therefore returns Russian, not Device. A stored "" never matches, so it
     * returns Device.
     */
    override fun getLanguage(): Language =
        when (AppPreferences.preferences?.getString("LANG", Locale.getDefault().language) ?: Locale.getDefault().language) {
            "en" -> Language.English
            "ru" -> Language.Russian
            else -> Language.Device
        }

    override fun getWhRelation(): Float =
        AppPreferences.preferences?.getFloat("SNAPSHOT_WIDTH_TO_HEIGHT_RELATION", 1.385f) ?: 1.385f

    /**
     * Unlike the getters that fall back to a default, this one throws when preferences are unset.
     * setSocketPort stores the port as a string, and a missing or non-numeric value such as "abc"
     * reads as 0.
     */
    override fun getSocketPort(): Int {
        val prefs = AppPreferences.preferences ?: throw AppPreferences.AppPreferencesNotInitializedException()
        return (prefs.getString("SOCKET_PORT", "0") ?: "0").toIntOrNull() ?: 0
    }

    override fun isNotificationsEnabled(): Boolean =
        AppPreferences.preferences?.getBoolean("NOTIFICATIONS_ENABLED", true) ?: true

    /**
     * Throws when preferences are unset. A token that was never saved reads as an empty string.
     */
    override fun getFcmToken(): String {
        val prefs = AppPreferences.preferences ?: throw AppPreferences.AppPreferencesNotInitializedException()
        return prefs.getString("FCM_TOKEN", "") ?: ""
    }

    override fun isShowXiaomiDialog(): Boolean =
        AppPreferences.preferences?.getBoolean("SHOW_XIAOMI_DIALOG", true) ?: true

    override fun getBrightnessRate(): Float =
        AppPreferences.preferences?.getFloat("SNAPSHOT_BRIGHTNESS", 1.0f) ?: 1.0f

    /**
     * Defaults to true, so the dialog is shown until setShowNotificationsDialog(false) has been
     * stored.
     */
    override fun isShowNotificationsDialog(): Boolean =
        AppPreferences.preferences?.getBoolean("SHOW_NOTIFICATIONS_DIALOG", true) ?: true

    /**
     * Reads the integer code written by setTheme. The default 255, and any code outside 1 to 4,
     * map to Theme.None.
     */
    override fun getTheme(): Theme =
        when (AppPreferences.preferences?.getInt("THEME", 255) ?: 255) {
            1 -> Theme.Light
            2 -> Theme.Dark
            3 -> Theme.Grey
            4 -> Theme.DarkerGrey
            else -> Theme.None
        }

    override fun isWHRelationChangeAllowed(): Boolean =
        AppPreferences.preferences?.getBoolean("ALLOW_CHANGING_WH_RELATION", false) ?: false

    /**
     * CREATED_SERVERS holds server indexes joined by colons. For "1:3:x" the split gives "1", "3"
     * and "x"; toIntOrNull drops "x", and index 3 is also dropped if ServersPreferences has no
     * entry for it. An empty string yields no profiles. Each profile's enabled flag is read
     * separately by index.
     */
    override fun getServers(): List<ServerProfile> {
        val prefs = ServersPreferences.preferences
            ?: throw ServersPreferences.ServersPreferencesNotInitializedException()
        Logger.mark("", prefs.getString("CREATED_SERVERS", "").toString())
        val serverList = prefs.getString("CREATED_SERVERS", "")
            ?.split(":")
            ?.mapNotNull { it.toIntOrNull() }
            ?: emptyList()

        return serverList.mapNotNullTo(LinkedList()) { index ->
            val server = ServersPreferences.getServer(index) ?: return@mapNotNullTo null

            ServerProfile(
                index,
                server.alias,
                server.hostname,
                server.reserveHostname,
                server.port,
                server.login,
                server.password,
                server.phone,
                ServersPreferences.isEnabled(index),
                0
            )
        }
    }

    /**
     * Every value is stored as a string, so a missing or unparsable number falls back to the
     * default shown; an absent AUDIO_QUEUE gives 2. The packet-logging and foreground flags
     * default to false because "" does not parse as true. The two muted-player flags default to
     * true.
     */
    override fun getServiceSettings(): ServiceSettings {
        val prefs = AppPreferences.instance

        return ServiceSettings(
            prefs.getString("AUDIO_QUEUE", "").toIntOrNull() ?: 2,
            prefs.getString("LOG_PACKETS", "").toBoolean(),
            prefs.getString("FORCE_USING_FOREGROUND", "").toBoolean(),
            prefs.getString("SLEEP_TIME", "").toIntOrNull() ?: 500,
            prefs.getString("USE_MUTED_PLAYER", "true").toBoolean(),
            prefs.getString("PAUSE_MUTED_PLAYER", "true").toBoolean()
        )
    }

    /**
     * Reads the value setServerKey stored under RND plus the index, so index 4 reads RND4. A
     * missing or non-numeric value gives 0, and unset server preferences throw.
     */
    override fun getServerKey(index: Int): Int {
        val prefs = ServersPreferences.preferences
            ?: throw ServersPreferences.ServersPreferencesNotInitializedException()
        return prefs.getString("RND$index", "0")?.toIntOrNull() ?: 0
    }

    /**
     * Builds the same profile shape as getServers, but for a single id. It does not check whether
     * that id is listed in CREATED_SERVERS.
     */
    override fun getServer(id: Int): ServerProfile? {
        val server = ServersPreferences.getServer(id) ?: return null

        return ServerProfile(
            id,
            server.alias,
            server.hostname,
            server.reserveHostname,
            server.port,
            server.login,
            server.password,
            server.phone,
            ServersPreferences.isEnabled(id),
            0
        )
    }

    /**
     * A blank SOUND_SOURCE means MICROPHONE. Any other value must exactly match a SoundSource
     * constant name, because valueOf throws IllegalArgumentException otherwise. Numeric fields
     * fall back to their defaults in the same way as in getServiceSettings.
     */
    override fun getAgcSettings(): AgcSettings {
        val prefs = AppPreferences.instance
        val soundSource = prefs.getString("SOUND_SOURCE", "")

        return AgcSettings(
            if (soundSource.isBlank()) AgcSettings.SoundSource.MICROPHONE else AgcSettings.SoundSource.valueOf(soundSource),
            prefs.getString("AUDIO_MODE", "").toIntOrNull() ?: 3,
            prefs.getString("AUDIO_SOURCE", "").toIntOrNull() ?: 7,
            prefs.getString("USE_BUILT_IN_AGC", "true").toBoolean(),
            prefs.getString("USE_BUILT_IN_ECHO_CANCELLING", "true").toBoolean(),
            prefs.getString("USE_BUIL_IN_ECHO_CANCELLING", "true").toBoolean(),
            prefs.getString("USE_AGC", "true").toBoolean(),
            prefs.getString("PEAK_REDUCE", "").toFloatOrNull() ?: 0.125f,
            prefs.getString("NOISE_THRESHOLD", "").toFloatOrNull() ?: 14.25f,
            prefs.getString("GAIN_RAISE", "").toFloatOrNull() ?: 0.75f,
            prefs.getString("GAIN_REDUCE", "").toFloatOrNull() ?: 0.99981f,
            prefs.getString("NOISE_REDUCE", "").toFloatOrNull() ?: 0.125f,
            prefs.getString("PEAK_TIMEOUT", "").toIntOrNull() ?: 400,
            prefs.getString("AVG_INT_TIME", "").toIntOrNull() ?: 30,
            prefs.getString("AVG_OUT_TIME", "").toIntOrNull() ?: 30,
            prefs.getString("IDEAL_AVG", "").toIntOrNull() ?: 10000,
            prefs.getString("TIME_GAIN", "").toIntOrNull() ?: 30,
            prefs.getString("TIME_REDUCE", "").toIntOrNull() ?: 30,
            prefs.getString("TIME_NOISE", "").toIntOrNull() ?: 100,
            prefs.getString("GAIN_MAX", "").toFloatOrNull() ?: 10.0f,
            prefs.getString("GAIN_MIN", "").toFloatOrNull() ?: 0.125f
        )
    }

    override fun getRingtoneUri(): String = AppPreferences.preferences?.getString("RINGTONE_URI", "") ?: ""

    override fun observeRecords(): Flow<List<Visitor>> {
        val flowFromDao = database.visitorDao().getAll()

        // VisitorsFlow maps each row and reads its photo file.
        return VisitorsFlow(flowFromDao)
    }

    override fun setServerKey(firstIndex: Int, secondIndex: Int) {
        scope.launch {
            // The value is stored as a string under firstIndex's RND key, which is what
            // getServerKey(firstIndex) reads back.
            ServersPreferences.preferences?.edit()?.putString("RND$firstIndex", secondIndex.toString())?.apply()
        }
    }

    /**
     * The DAO flow emits again after each change to the message table, and MessagesFlow converts
     * every emitted list.
     */
    override fun getMessages(): Flow<List<Message>> {
        val flowFromDao = database.messageDao().getAll()

        return MessagesFlow(flowFromDao)
    }

    override fun getBookmarkedMessages(): Flow<List<Message>> =
        BookmarkedMessagesFlow(database.messageDao().getBookmarked())

    /**
     * Builds the photo file name from the row's address and date, using the pattern saveVisitor
     * writes, so the two must stay in step. If no row has this id, the file search is skipped but
     * deleteById still runs.
     */
    override fun deleteVisitor(id: Int) {
        scope.launch {
            database.visitorDao().getById(id)
                ?.let {
                    val imageFile = "visitor_${it.address}_${it.date}.png"
                    try {
                        Application.context
                            .filesDir
                            .listFiles()
                            ?.forEach {
                                if (it.name == imageFile) {
                                    it.delete()
                                }
                            }
                    } catch (e: Exception) {
                        // Removing the stored image is best effort; the record is deleted anyway.
                    }

                }
            database.visitorDao().deleteById(id)
        }
    }

    override fun setLanguage(language: Language) {
        scope.launch {
            val code = when (language) {
                Language.English -> "en"
                Language.Russian -> "ru"
                else -> ""
            }
            // Device and any other choice are stored as "", which getLanguage reads back as
            // Device.
            AppPreferences.preferences?.edit()?.putString("LANG", code)?.apply()
        }
    }

    override fun setNotificationsEnabled(enabled: Boolean) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putBoolean("NOTIFICATIONS_ENABLED", enabled)?.apply()
        }
    }

    override fun setBrightnessRate(value: Float) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putFloat("SNAPSHOT_BRIGHTNESS", value)?.apply()
        }
    }

    override fun setWhRelation(value: Float) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putFloat("SNAPSHOT_WIDTH_TO_HEIGHT_RELATION", value)?.apply()
        }
    }

    /**
     * Not part of SettingsStore. Writes the string form that getServiceSettings parses, so a queue
     * of 4 is stored as "4".
     */
    fun setAudioQueue(value: Int) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putString("AUDIO_QUEUE", value.toString())?.apply()
        }
    }

    override fun enableServer(id: Int) {
        scope.launch {
            serverEnabler(id)
        }
    }

    override fun disableServer(id: Int) {
        scope.launch {
            serverDisabler(id)
        }
    }

    override fun setRingtoneTitle(name: String) {
        scope.launch {
            ringtoneNameSaver(name)
        }
    }

    override fun setSocketPort(value: Int) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putString("SOCKET_PORT", value.toString())?.apply()
        }
    }

    /**
     * The codes mirror getTheme. None, and any other theme, store 255, which reads back as None.
     */
    override fun setTheme(theme: Theme) {
        scope.launch {
            val value = when (theme) {
                Theme.Light -> 1
                Theme.Dark -> 2
                Theme.Grey -> 3
                Theme.DarkerGrey -> 4
                else -> 255
            }
            AppPreferences.preferences?.edit()?.putInt("THEME", value)?.apply()
        }
    }

    /**
     * Reads, changes and writes one row, so an unknown id leaves the table untouched. Two calls
     * for the same id run as separate IO coroutines and may interleave, and the update that lands
     * last wins.
     */
    override fun setBookmarked(id: Int, enabled: Boolean) {
        scope.launch {
            database
                .messageDao()
                .getById(id)
                ?.let {
                    it.bookmarked = enabled
                    database
                        .messageDao()
                        .update(it)
                }
        }
    }

    override fun setFcmToken(token: String) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putString("FCM_TOKEN", token)?.apply()
        }
    }

    override fun setVersion(version: String) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putString("VERSION", version)?.apply()
        }
    }

    override fun setRingtoneUri(uri: String) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putString("RINGTONE_URI", uri)?.apply()
        }
    }

    override fun addServer(server: ServerProfile) {
        scope.launch {
            serverEntityPutter(server)
        }
    }

    override fun saveAgcSettings(settings: AgcSettings) {
        // Applied before returning (the disk write still runs in the background), since the AGC
        // save and reset listeners read the stored settings back at once to show them.
        AppPreferences.putAgcSettings(settings)
    }

    override fun setServiceSettings(settings: ServiceSettings) {
        scope.launch {
            serviceSettingsSaver(settings)
        }
    }

    override fun setShowXiaomiDialog(enabled: Boolean) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putBoolean("SHOW_XIAOMI_DIALOG", enabled)?.apply()
        }
    }

    override fun setShowNotificationsDialog(show: Boolean) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putBoolean("SHOW_NOTIFICATIONS_DIALOG", show)?.apply()
        }
    }

    override fun setWHRelationChangeAllowed(allowed: Boolean) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putBoolean("ALLOW_CHANGING_WH_RELATION", allowed)?.apply()
        }
    }

    override fun saveMessage(record: Message) {
        scope.launch {
            // The message's own id is kept as msgId; the row gets a new id, which MessagesFlow
            // hands back as the message id.
            val dbMessage = app.storage.message.Message(
                record.id.toLong(),
                record.address,
                record.date,
                record.text,
                record.type.ordinal,
                record.bookmarked
            )
            database.messageDao().insert(dbMessage)
        }
    }

    /**
     * An id with no matching row is ignored, and nothing is written.
     */
    override fun renameVisitor(id: Int, newName: String) {
        scope.launch {
            database.visitorDao().getById(id)
            ?.let { visitor ->
                visitor.name = newName
                database.visitorDao().update(visitor)
            }
        }
    }

    override fun deleteMessage(id: Int) {
        scope.launch {
            database.messageDao().deleteById(id)
        }
    }

    override fun saveVisitor(visitor: Visitor) {
        scope.launch {
            // The outcome codes mirror the ones VisitorsFlow reads back, and the photo goes to the
            // file that VisitorsFlow looks up by address and date.
            val dbVisitor = app.storage.message.Visitor(
                visitor.address,
                visitor.date,
                when (visitor.type) {
                    Visitor.Outcome.DoorOpened -> 0
                    Visitor.Outcome.Accepted -> 1
                    else -> 2
                },
                visitor.name
            )
            // A null photo writes no file and the row is still inserted. If writing the file
            // throws, the coroutine ends before the insert, so no row is added.
            visitor.photo?.let {
                File(Application.context.filesDir, "visitor_${visitor.address}_${visitor.date}.png").writeBytes(it)
            }
            database.visitorDao().insert(dbVisitor)
        }
    }

    override fun removeServer(id: Int) {
        scope.launch {
            deleteEntity(id)
        }
    }

    override fun setContrastRate(value: Float) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putFloat("SNAPSHOT_CONTRAST", value)?.apply()
        }
    }

    /**
     * Removes only the message rows, with no files involved.
     */
    override fun clearMessages() {
        scope.launch {
            database.messageDao().deleteAll()
        }
    }

    /**
     * Removes only the visitor rows. Photo files in the files directory are not touched here,
     * unlike in deleteVisitor.
     */
    override fun clearVisitors() {
        scope.launch {
            database.visitorDao().deleteAll()
        }
    }

    /**
     * Runs entirely on the IO scope, so onResult is called from a background thread. The image is
     * chosen by the profile's weight: for weight 5 it looks for 5.jpg, then 5.jpeg, then 5.png in
     * the cache directory. It returns the first one that exists or can be downloaded from
     * imageBaseUrl plus that name. An id with no profile gives weight 0.
     */
    override fun getImage(id: Int, onResult: (Uri?) -> Unit) {
        scope.launch {
            val context = Application.context
            val tag = "$logTag#getImage"
            val dateToday = Date()

            val time = dateToday.time
            // A missing timestamp reads as 0, so the first call always finds the cache old enough
            // and empties it.
            val lastCacheClean = AppPreferences.preferences?.getLong("LAST_CACHE_CLEAN", 0L) ?: 0L

            val delta = time - lastCacheClean

            // The image cache is emptied once every 30 days.
            if (delta > 2592000000L) {
                context.cacheDir
                    ?.listFiles()
                    ?.forEach {
                        it.delete()
                    }
                // The new timestamp is written in a separate coroutine. Another getImage started
                // at the same moment may still read the old timestamp and clear the cache again.
                scope.launch {
                    AppPreferences.preferences?.edit()?.putLong("LAST_CACHE_CLEAN", time)?.apply()
                }
                Logger.log(tag, "Cache cleared")
            }

            val networkManager = Registry.networkManager

            val profile = networkManager.getProfiles().find { it.id == id }

            val weight = profile?.getWeight()?.toInt() ?: 0

            val fileNames = listOf("$weight.jpg", "$weight.jpeg", "$weight.png")
            for (fileName in fileNames) {
                val image = File(
                    context.cacheDir.path + "/" + fileName
                )
                // A file already in the cache is returned with no network call. A fresh download
                // is written to this same path, so later calls find it until the next cache clean.
                if (!image.exists()) {
                    try {
                        val client = OkHttpClient()
                        val req = Request.Builder().url(imageBaseUrl + fileName).build()
                        val response = client.newCall(req).execute()
                        if (!response.isSuccessful) {
                            // Only the last file's failure is reported, so the caller hears once.
                            if (fileName == fileNames.last())
                                onResult(null)
                            response.close()
                            // Moves on to the next extension. After the last one the loop simply
                            // ends.
                            continue
                        }
                        val source = response.body?.byteStream()

                        // A missing body ends the whole lookup at once, so the remaining files are
                        // not tried.
                        if (source == null) {
                            onResult(null)
                            return@launch
                        }

                        // The whole body is read into memory before the file is written.
                        val bytes = source.readBytes()
                        image.writeBytes(bytes)
                        source.close()
                        response.close()
                    } catch (e: IOException) {
                        // An unreachable server or a broken download ends the lookup like a missing body.
                        onResult(null)
                        return@launch
                    }
                }
                // The break stops the loop at the first file found or downloaded, so no further
                // extensions are tried.
                onResult(Uri.fromFile(image))
                break
            }
        }
    }
}
