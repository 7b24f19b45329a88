package app.storage

import android.content.Context
import android.net.Uri
import app.data.settings.AgcSettings
import app.data.settings.Language
import app.data.settings.Message
import app.data.settings.Registry
import app.data.settings.ServerProfile
import app.data.settings.ServiceSettings
import app.data.settings.SettingsStore
import app.data.settings.Theme
import app.data.settings.Visitor
import app.logging.Logger2
import b.p.f0.e_2
import java.io.File
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.solnorix.vdv.Application
import ru.solnorix.vdv.storage.database.Database

class StorageManagerImpl : SettingsStore {

    /**
     * Both preference files are assigned before any other property is set up, so the accessors
     * below see them from the moment the instance exists. Changing a file name would start from
     * empty preferences and lose the stored values.
     */
    init {
        AppPreferences.apply {
            preferences =
                Application.context.getSharedPreferences("ru.solnorix.myvizit.preferences", Context.MODE_PRIVATE)
        }

        ServersPreferences.apply {
            preferences = Application.context.getSharedPreferences(
                "ru.solnorix.myvizit.servers_prefs",
                Context.MODE_PRIVATE
            )
        }
    }

    val logTag = "StorageManagerImpl"
    val imageBaseUrl = "https://images.example/wyswyg/image/skin_VdV/"

    val migrationCallback = Migration1To2()
    val databaseName = "SolnorixDatabase"
    val database = e_2.i(Application.context, Database::class.java, databaseName)
        .apply {
            this.j = true
            this.k = true
            this.a(migrationCallback)
            this.h = true
        }
        .b()

    /**
     * Every setter only launches its write on this IO scope and returns at once. A read right
     * after a setter may still see the old value, and two setter calls have no guaranteed order
     * between them.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    init {
        ConcurrentLinkedQueue<Any>()
    }

    override fun getNoiseLevel(): Float =
        AppPreferences.preferences?.getFloat("SNAPSHOT_CONTRAST", 1.0f) ?: 1.0f

    /**
     * With no stored value the device language is used, so a device set to "en" or "ru" reads as
     * English or Russian. A stored "" (written by setLanguage for any other choice) falls to
     * Device.
     */
    override fun getLanguage2(): Language =
        when (AppPreferences.preferences?.getString("LANG", Locale.getDefault().language) ?: Locale.getDefault().language) {
            "en" -> Language.English
            "ru" -> Language.Russian
            else -> Language.Device
        }

    override fun getVolume(): Float =
        AppPreferences.preferences?.getFloat("SNAPSHOT_WIDTH_TO_HEIGHT_RELATION", 1.385f) ?: 1.385f

    /**
     * Unlike most getters here, this one throws when the preferences are not assigned instead of
     * falling back. The port is stored as a string, and a non-numeric value reads as 0.
     */
    override fun getProfileIndex(): Int {
        val prefs = AppPreferences.preferences ?: throw AppPreferences.AppPreferencesNotInitializedException()
        return (prefs.getString("SOCKET_PORT", "0") ?: "0").toIntOrNull() ?: 0
    }

    override fun isNotificationsEnabled(): Boolean =
        AppPreferences.preferences?.getBoolean("NOTIFICATIONS_ENABLED", true) ?: true

    override fun getStatusText(): String {
        val prefs = AppPreferences.preferences ?: throw AppPreferences.AppPreferencesNotInitializedException()
        return prefs.getString("FCM_TOKEN", "") ?: ""
    }

    override fun isRunning(): Boolean =
        AppPreferences.preferences?.getBoolean("SHOW_XIAOMI_DIALOG", true) ?: true

    override fun getProgress(): Float =
        AppPreferences.preferences?.getFloat("SNAPSHOT_BRIGHTNESS", 1.0f) ?: 1.0f

    override fun isAutoConnect(): Boolean =
        AppPreferences.preferences?.getBoolean("SHOW_NOTIFICATIONS_DIALOG", true) ?: true

    /**
     * The codes 1 to 4 must stay in step with setTheme. Any other stored number, including the
     * default 255, reads as None.
     */
    override fun getTheme(): Theme =
        when (AppPreferences.preferences?.getInt("THEME", 255) ?: 255) {
            1 -> Theme.Light
            2 -> Theme.Dark
            3 -> Theme.Grey
            4 -> Theme.DarkerGrey
            else -> Theme.None
        }

    override fun isMuted(): Boolean =
        AppPreferences.preferences?.getBoolean("ALLOW_CHANGING_WH_RELATION", false) ?: false

    override fun getServers(): List<ServerProfile> {
        val prefs = ServersPreferences.preferences
            ?: throw ServersPreferences.ServersPreferencesNotInitializedException()
        Logger2.mark("", prefs.getString("CREATED_SERVERS", "").toString())
        // The list is stored as colon-separated numbers. An empty string splits to one blank
        // piece, which is dropped along with any other non-numeric piece, giving an empty list.
        val serverList = prefs.getString("CREATED_SERVERS", "")
            ?.split(":")
            ?.mapNotNull { it.toIntOrNull() }
            ?: emptyList()

        // The result keeps the stored order, and indices with no stored server are skipped.
        return serverList.mapNotNullTo(LinkedList()) { index ->
            val server = ServersPreferences.getServer(index) ?: return@mapNotNullTo null

            ServerProfile(
                id = index,
                alias = server.alias,
                hostname = server.hostname,
                reserveHostname = server.reserveHostname,
                port = server.port,
                login = server.login,
                password = server.password,
                phone = server.phone,
                isEnabled = ServersPreferences.isEnabled(index)
            )
        }
    }

    override fun getServiceSettings(): ServiceSettings {
        val prefs = AppPreferences

        return ServiceSettings(
            prefs.getString("AUDIO_QUEUE", "").toIntOrNull() ?: 2,
            prefs.getString("LOG_PACKETS", "").toBoolean(),
            prefs.getString("FORCE_USING_FOREGROUND", "").toBoolean(),
            prefs.getString("SLEEP_TIME", "").toIntOrNull() ?: 500,
            prefs.getString("USE_MUTED_PLAYER", "true").toBoolean(),
            prefs.getString("PAUSE_MUTED_PLAYER", "true").toBoolean()
        )
    }

    override fun getRandomValue(index: Int): Int {
        val prefs = ServersPreferences.preferences
            ?: throw ServersPreferences.ServersPreferencesNotInitializedException()
        // A value that is missing or not a number reads as 0.
        return prefs.getString("RND$index", "0")?.toIntOrNull() ?: 0
    }

    override fun getServer(id: Int): ServerProfile? {
        val index = id
        val server = ServersPreferences.getServer(index) ?: return null

        return ServerProfile(
            id = index,
            alias = server.alias,
            hostname = server.hostname,
            reserveHostname = server.reserveHostname,
            port = server.port,
            login = server.login,
            password = server.password,
            phone = server.phone,
            isEnabled = ServersPreferences.isEnabled(index)
        )
    }

    override fun getAgcSettings(): AgcSettings {
        val prefs = AppPreferences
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

    override fun getLastServerName(): String = AppPreferences.preferences?.getString("RINGTONE_URI", "") ?: ""

    override fun observeRecords(): Flow<List<Visitor>> {
        val flowFromDao = database.visitorDao().getAll()

        return flowFromDao.map { list ->
            list.map { entity ->
                Visitor(
                    address = entity.address,
                    file = entity.file,
                    date = entity.date,
                    name = entity.name,
                    timeout = entity.timeout,
                    gainLevel = entity.gainLevel,
                    internal = entity.internal,
                    noiseLevel = entity.noiseLevel,
                    profileIndex = entity.profileIndex
                )
            }
        }
    }

    override fun swapServers(firstIndex: Int, secondIndex: Int) {
        scope.launch {
            // The value is stored as a string under firstIndex's RND key, which is what
            // getRandomValue(firstIndex) reads back.
            ServersPreferences.preferences?.edit()?.putString("RND$firstIndex", secondIndex.toString())?.apply()
        }
    }

    override fun observeMessages(): Flow<List<Message>> {
        val flowFromDao = database.messageDao().getAll()

        return flowFromDao.map { list ->
            list.map { entity ->
                Message(
                    uid = entity.address,
                    file = entity.file,
                    date = entity.date,
                    name = entity.name,
                    hasClientReceived = entity.status,
                    isServerDeleted = entity.deleted,
                    isBookmarked = entity.bookmarked
                )
            }
        }
    }

    override fun observeBookmarkedMessages(): Flow<List<Message>> =
        database.messageDao().getBookmarked().map { list ->
            list.map { entity ->
                Message(
                    uid = entity.address,
                    file = entity.file,
                    date = entity.date,
                    name = entity.name,
                    hasClientReceived = entity.status,
                    isServerDeleted = entity.deleted,
                    isBookmarked = entity.bookmarked
                )
            }
        }

    override fun setProfileIndex(id: Int) {
        scope.launch {
            database.visitorDao().getById(id)
                ?.let {
                    // The file name is built from the row's address and date, so the row has to be
                    // read before it is deleted.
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
            // The row is deleted even when it was not found or removing the image failed.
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
            // Device and any other choice are stored as "", which getLanguage2 reads back as
            // Device.
            AppPreferences.preferences?.edit()?.putString("LANG", code)?.apply()
        }
    }

    override fun setNotificationsEnabled(enabled: Boolean) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putBoolean("NOTIFICATIONS_ENABLED", enabled)?.apply()
        }
    }

    override fun setGainLevel(value: Float) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putFloat("SNAPSHOT_BRIGHTNESS", value)?.apply()
        }
    }

    override fun setSnapshotWidthToHeightRelation(value: Float) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putFloat("SNAPSHOT_WIDTH_TO_HEIGHT_RELATION", value)?.apply()
        }
    }

    override fun setAudioQueue(value: Int) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putString("AUDIO_QUEUE", value.toString())?.apply()
        }
    }

    override fun createServer(id: Int) {
        scope.launch {
            ServersPreferences.addServer(id)
        }
    }

    override fun disableServer(id: Int) {
        scope.launch {
            ServersPreferences.setEnabled(id, false)
        }
    }

    override fun setServerName(name: String) {
        scope.launch {
            AppPreferences.ringtoneName = name
        }
    }

    fun setSocketPort(value: String) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putString("SOCKET_PORT", value)?.apply()
        }
    }

    override fun setTheme(theme: Theme) {
        scope.launch {
            val value = when (theme) {
                Theme.Light -> 1
                Theme.Dark -> 2
                Theme.Grey -> 3
                Theme.DarkerGrey -> 4
                else -> 255
            }
            // The numbers must match the ones getTheme reads back. Anything not listed is stored
            // as 255.
            AppPreferences.preferences?.edit()?.putInt("THEME", value)?.apply()
        }
    }

    override fun setServerEnabled(id: Int, enabled: Boolean) {
        scope.launch {
            // When no message has this id, nothing is written.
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

    override fun setRingtone2(name: String) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putString("RINGTONE_URI", name)?.apply()
        }
    }

    override fun setServer(server: ServerProfile) {
        scope.launch {
            ServersPreferences.putServer(server)
        }
    }

    override fun setAgcSettings(settings: AgcSettings) {
        scope.launch {
            AppPreferences.putAgcSettings(settings)
        }
    }

    override fun setServiceSettings(settings: ServiceSettings) {
        scope.launch {
            AppPreferences.putServiceSettings(settings)
        }
    }

    override fun setAutoStart(enabled: Boolean) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putBoolean("SHOW_XIAOMI_DIALOG", enabled)?.apply()
        }
    }

    override fun setMuted(isMuted: Boolean) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putBoolean("SHOW_NOTIFICATIONS_DIALOG", isMuted)?.apply()
        }
    }

    override fun setConnected(isConnected: Boolean) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putBoolean("ALLOW_CHANGING_WH_RELATION", isConnected)?.apply()
        }
    }

    override fun addRecord(record: Message) {
        scope.launch {
            // This field mapping must mirror the one in observeMessages: uid goes to address,
            // hasClientReceived to status, isServerDeleted to deleted.
            val dbMessage = app.storage.database.entities.Message(
                address = record.uid,
                file = record.file,
                date = record.date,
                name = record.name,
                status = record.hasClientReceived,
                deleted = record.isServerDeleted,
                bookmarked = record.isBookmarked
            )
            database.messageDao().insert(dbMessage)
        }
    }

    override fun renameServer(id: Int, newName: String) {
        scope.launch {
            // When no visitor has this id, nothing is written.
            database.visitorDao().getById(id)
            ?.let { visitor ->
                visitor.name = newName
                database.visitorDao().update(visitor)
            }
        }
    }

    override fun removeMessage(id: Int) {
        scope.launch {
            database.messageDao().deleteById(id)
        }
    }

    override fun applyFilter(visitor: Visitor) {
        scope.launch {
            // This field mapping must mirror observeRecords so a stored visitor reads back
            // unchanged.
            val dbVisitor = app.storage.database.entities.Visitor(
                address = visitor.address,
                file = visitor.file,
                date = visitor.date,
                name = visitor.name,
                timeout = visitor.timeout,
                gainLevel = visitor.gainLevel,
                internal = visitor.internal,
                noiseLevel = visitor.noiseLevel,
                profileIndex = visitor.profileIndex,
            )
            database.visitorDao().insert(dbVisitor)
        }
    }

    override fun removeServer(id: Int) {
        scope.launch {
            ServersPreferences.removeServer(id)
        }
    }

    override fun setVolume(value: Float) {
        scope.launch {
            AppPreferences.preferences?.edit()?.putFloat("SNAPSHOT_CONTRAST", value)?.apply()
        }
    }

    override fun clearMessages() {
        scope.launch {
            database.messageDao().deleteAll()
        }
    }

    override fun clearAllSettings() {
        scope.launch {
            // Only the visitor table is emptied. Preferences and messages stay as they are.
            database.visitorDao().deleteAll()
        }
    }

    override fun getImage(id: Int, onResult: (Uri?) -> Unit) {
        scope.launch {
            val context = Application.context
            val tag = "$logTag#getImage"
            val dateToday = Date()

            val time = dateToday.time
            // With no stored timestamp the default 0 makes the delta the whole epoch time, so the
            // first call always empties the cache.
            val lastCacheClean = AppPreferences.preferences?.getLong("LAST_CACHE_CLEAN", 0L) ?: 0L

            val delta = time - lastCacheClean

            // The image cache is emptied once every 30 days.
            if (delta > 2592000000L) {
                context.cacheDir
                    ?.listFiles()
                    ?.forEach {
                        it.delete()
                    }
                // The stored time is the one read before clearing, so the next clean falls due 30
                // days (30 × 86,400,000 ms) after this call.
                scope.launch {
                    AppPreferences.preferences?.edit()?.putLong("LAST_CACHE_CLEAN", time)?.apply()
                }
                Logger2.log(tag, "Cache cleared")
            }

            val networkProfiles = Registry.networkManager

            val visitor = networkProfiles.getProfiles().find { it.id == id }

            // An unknown id or a missing weight gives 0, so the lookup then asks for "0.jpg",
            // "0.jpeg" and "0.png".
            val weight = visitor?.getWeight()?.toInt() ?: 0

            val decodedFormats = listOf("$weight.jpg", "$weight.jpeg", "$weight.png")
            for (format in decodedFormats) {
                // Cached files are named only by weight and format, so a file once downloaded is
                // reused for every profile with that weight until the next cache clean.
                val image = File(
                    context.cacheDir.path + "/" + format
                )
                if (!image.exists()) {
                    val client = OkHttpClient()
                    val req = Request.Builder().url(imageBaseUrl + format).build()
                    val response = client.newCall(req).execute()
                    if (!response.isSuccessful) {
                        onResult(null)
                        response.close()
                        continue
                    }
                    val source = response.body?.byteStream()

                    // A missing body ends the whole lookup at once, so the remaining formats are
                    // not tried.
                    if (source == null) {
                        onResult(null)
                        return@launch
                    }

                    val bytes = source.readBytes()
                    image.writeBytes(bytes)
                    source.close()
                    response.close()
                }
                onResult(Uri.fromFile(image))
                break
            }
        }
    }
}
