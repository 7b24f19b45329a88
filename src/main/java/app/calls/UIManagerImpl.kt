/*
 * Turns call callbacks from the networking side, received through ServiceBridge, into Android
 * effects: ringing, the audio call screen, notifications, short beeps, widget refreshes and
 * CallEvent objects sent to a weakly held listener. State is shared across all callbacks.
 * callingServers holds servers with an unfinished call in arrival order, activeServerId holds the
 * answered one or -1, callStartTime holds its start, serverData holds snapshots, and inForeground
 * is maintained by enteredForeground and enteredBackground. A call usually runs notifyNewCall,
 * then notifyDialogStarted or notifyServerSwitched to make it active, then notifyCallStopped.
 * notifyCallStopped presents the oldest remaining server or cancels the call notification.
 */
package app.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.core.app.NotificationCompat
import app.data.settings.ConnectResult
import app.data.settings.Registry
import app.data.settings.ServerProfile
import app.data.settings.ServiceBridge
import app.logging.Logger
import app.util.AndroidVersionUtils
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import kotlin.random.Random
import ru.solnorix.myvizit.R
import ru.solnorix.vdv.Application
import ru.solnorix.vdv.ui.audio_call.AudioCallActivity
import ru.solnorix.vdv.ui.main.MainActivity
import ru.solnorix.vdv.ui.widget.WidgetProvider
import ru.solnorix.vdv.utils.FsHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * An interface between in-app service and UI listeners.
 * It's used to notify about call starts/end/new calls, show\hide other UI components and manage active server switching.
 * */
class UIManagerImpl : ServiceBridge {

    /**
     * Servers whose call has not stopped, oldest first. notifyNewCall and notifyServerSwitched add
     * an id only when it is absent. notifyCallStopped and enteredForeground treat the first entry
     * as the next call to present.
     */
    private val callingServers = Collections.synchronizedList(ArrayList<ServerProfile>())

    // id of active server in call
    @Volatile
    private var activeServerId: Int = -1

    /**
     * Holds the latest packet per server id. Each notifySnapshotReady replaces the previous packet, and the
     * entry is removed when that server's call stops.
     */
    private val serverData: MutableMap<Int, ByteArray> =
        Collections.synchronizedMap(HashMap<Int, ByteArray>())

    /**
     * Written only by enteredForeground and enteredBackground. While false, failed connections and
     * new messages raise notifications, and the delayed fallback in notifyAboutCall and
     * moveToAudioCall dismisses the call.
     */
    @Volatile
    private var inForeground: Boolean = false

    /**
     * Epoch milliseconds at which the current call became active, set by notifyDialogStarted and
     * notifyServerSwitched. It is reset to 0 when the active call stops.
     */
    @Volatile
    private var callStartTime: Long = 0

    /**
     * Held weakly so this bridge does not keep the listener alive. Once the listener is collected
     * or unset, withEventListener drops events without building them.
     */
    var listener: WeakReference<CallEventListener>? = null

    /**
     * -1 means no call is currently answered or switched to.
     */
    override fun getActiveServerId(): Int = activeServerId

    /**
     * Returns a snapshot of the servers that are currently calling.
     */
    override fun getServers(): List<ServerProfile> = callingServers.toList()

    /**
     * Handles a change of the connection status to one of the servers.
     *
     * @param serverId ID of the server
     */
    override fun onConnectResult(serverId: Int, result: ConnectResult) {
        // Only failures raise a notification, and only while the app is in the background and
        // notifications are enabled in storage. Every result still refreshes the widget and
        // reaches the listener.
        if (!inForeground && result != ConnectResult.Success) {
            if (Registry.storageManager.isNotificationsEnabled()) {
                val context = Application.context

                // Falls back to the server string resource plus the id when the profile is unknown
                // or its alias is empty. For example, id 7 gives that string followed by " 7".
                val alias = Registry.networkManager.getProfiles().firstOrNull { it.id == serverId }?.alias.orEmpty()
                    .ifEmpty { Application.context.getString(R.string.server) + " $serverId" }
                val message = context.getString(R.string.serverConnectionLost)
                NotificationsHelper.showErrorNotification(context, alias, message)
            }
        }
        updateWidget()
        withEventListener { CallEvent.ConnectionResultEvent(serverId, result) }
    }

    /**
     * Message notifications always use id 200, so a new message replaces the previous one, and
     * enteredForeground cancels id 200.
     */
    override fun notifyNewMessage(serverAlias: String, text: String) {
        // show notification only when app is background
        if (inForeground) {
            return
        }

        val context = Application.context

        // create channel for android version >= Build.VERSION_CODES.O
        if (AndroidVersionUtils.isAtLeastOreo()) {
            // The channel is rebuilt on every message. Android keeps the importance and vibration
            // of a channel that already exists, so these settings only matter the first time it is
            // created.
            val notificationChannel = NotificationChannel(
                "ru.solnorix.myvizit.notifications.messages",
                context.getString(R.string.notification_channel_messages),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationChannel.importance = NotificationManager.IMPORTANCE_HIGH
            notificationChannel.enableVibration(true)
            notificationChannel.enableLights(true)

            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            manager?.createNotificationChannel(notificationChannel)
        }

        val intent = Intent(context.applicationContext, MainActivity::class.java)
        // A fresh positive request code makes each PendingIntent distinct. For example, -42
        // becomes 42.
        val random = Random.nextInt()
        val requestCode = if (random < 0) -random else random
        val paiStartHome = PendingIntent.getActivity(
            context.applicationContext, requestCode, intent,
            with(PendingIntent.FLAG_CANCEL_CURRENT) {
                if (AndroidVersionUtils.isAtLeastS()) {
                    this or PendingIntent.FLAG_IMMUTABLE
                } else {
                    this
                }
            }
        )
        val builder = NotificationCompat.Builder(
            context.applicationContext,
            "ru.solnorix.myvizit.notifications.messages"
        )

        with(builder) {
            setContentTitle(serverAlias)
            setContentText(text)
            setSmallIcon(R.drawable.icon_message)
            setContentIntent(paiStartHome)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setPriority(NotificationCompat.PRIORITY_MAX)
            // no delay, then four 400 ms steps
            val vibrationPattern = LongArray(5) { if (it == 0) 0L else 400L }
            // Android reads the pattern as alternating wait and vibrate. So 0, 400, 400, 400, 400
            // vibrates 400 ms, pauses 400 ms, and vibrates 400 ms with a trailing 400 ms pause.
            setVibrate(vibrationPattern)
            setLights(Color.GREEN, 1000, 3000)
        }

        val notification = builder.build()
        // Posted with the fixed id 200 on the messages channel.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        manager?.notify(200, notification)
    }

    /**
     * Stores the packet first, then sends only the id. The listener reads the bytes through
     * getSnapshots.
     */
    override fun notifySnapshotReady(serverId: Int, data: ByteArray) {
        serverData[serverId] = data
        withEventListener { CallEvent.SnapshotReadyEvent(serverId) }
    }

    /**
     * Handles a new incoming call from the given server.
     */
    override fun notifyNewCall(serverId: Int) {
        // An id with no known profile is ignored: nothing is logged, queued or sent.
        val server =
            Registry.networkManager.getProfiles().firstOrNull { it.id == serverId } ?: return
        // True only when no entry has this id and the add succeeds. A repeated call from a queued
        // server is just logged, with no ring and no event.
        val added = callingServers.none { it.id == serverId } && callingServers.add(server)

        if (!added) {
            Logger.log(
                "UIManagerImpl#notifyNewCall",
                "Received new call from already calling server ${server.login} ${server.hostPort}"
            )
        } else {
            Logger.log(
                "UIManagerImpl#notifyNewCall",
                "New call received from ${server.login} (${server.hostPort})",
                Logger.Importance.MEDIUM
            )

            // With no active call, the new call rings and opens the call UI. If a different server
            // is active, a single beep plays instead. A new call from the active server itself
            // makes no sound.
            if (activeServerId == -1) {
                notifyAboutCall(server)
            } else {
                if (serverId != activeServerId) {
                    val playerAttr = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .build()

                    (Application.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?)?.let {
                        // The player releases itself on completion. If MediaPlayer.create returns
                        // null, nothing plays.
                        MediaPlayer.create(
                            Application.context,
                            R.raw.beep,
                            playerAttr,
                            it.generateAudioSessionId()
                        )?.apply { setOnCompletionListener { player -> player.release() } }?.start()
                    }
                }
            }

            withEventListener { CallEvent.NewCallEvent(serverId) }
        }
    }

    /**
     * Switches the active call to the given server.
     */
    override fun notifyServerSwitched(serverId: Int) {
        val server = Registry.networkManager.getProfiles().firstOrNull { it.id == serverId } ?: return
        Logger.log(
            "UIManagerImpl#notifyServerSwitched",
            "Switching call to server ${server.login} ${server.hostPort}",
            Logger.Importance.DEFAULT
        )
        // writeSilence runs only when nothing was active before the switch. It must run before
        // activeServerId is overwritten, because the check reads the old value. Recording is
        // stopped in every case.
        if (activeServerId == -1) FsHelper.writeSilence()
        FsHelper.stopRecording(Application.context)
        // Added only if not listed yet: a duplicate would ring again once the call ends.
        if (callingServers.none { it.id == serverId }) {
            callingServers.add(server)
        }
        // The switched-to server becomes active with a fresh start time, then notifyAboutCall
        // rings and shows the call UI for it.
        activeServerId = serverId
        callStartTime = Date().time
        notifyAboutCall(server)
        withEventListener { CallEvent.ServerSwitchEvent(serverId) }
    }

    /**
     * Handles the end of a call from the given server.
     * @param isMissed - whether a missed call notification is shown
     */
    override fun notifyCallStopped(serverId: Int, isMissed: Boolean) {
        // Looked up in callingServers, not in the profiles. A stop for a server that is not queued
        // returns without any event.
        val server =
            callingServers.firstOrNull { it.id == serverId }
        if (server == null) return
        Logger.log(
            "UIManagerImpl#notifyCallStopped",
            "Call stopped from ${server.login} (${server.hostPort})", Logger.Importance.MEDIUM
        )
        // The alias is taken before removal because the missed-call notification needs it.
        val alias = server.alias
        callingServers.remove(server)
        // The cached packet goes with the call, so getSnapshots never reports a stopped server.
        serverData.remove(serverId)
        // Reads activeServerId before it is cleared below, so silence is written only when no call
        // was active.
        if (activeServerId == -1) FsHelper.writeSilence()
        // After every stop the speakerphone is turned back on; notifyDialogStarted turns it off.
        FsHelper.stopRecording(Application.context)
        (Application.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?)
            ?.let { audioManager -> audioManager.isSpeakerphoneOn = true }
        // The two branches differ by whether the stopped call was the active one. Both then
        // present the next queued server or cancel ringing. For example, with [A, B] queued and A
        // active, stopping A plays the stop beep, clears the active state and rings for B.
        if (activeServerId == serverId) {
            val playerAttr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build()

            (Application.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let {
                MediaPlayer.create(
                    Application.context,
                    R.raw.call_stopped_beep,
                    playerAttr,
                    it.generateAudioSessionId()
                )?.apply { setOnCompletionListener { player -> player.release() } }?.start()
            }
            activeServerId = -1
            callStartTime = 0
            // The oldest remaining server becomes the next call to ring for.
            val another = callingServers.firstOrNull()
            if (another != null) {
                Logger.log(
                    "UIManagerImpl#notifyCallStopped",
                    "Another calling server exists ${another.login} (${another.hostPort})"
                )
                notifyAboutCall(another)
            } else {
                cancelCallNotification()
            }
        } else {
            // Missed-call notifications come only from a non-active call. They always use id 500,
            // so each one replaces the last.
            if (isMissed) {
                val context = Application.context

                // create channel for android version >= Build.VERSION_CODES.O
                if (AndroidVersionUtils.isAtLeastOreo()) {
                    val notificationChannel = NotificationChannel(
                        "ru.solnorix.myvizit.notifications.missed_call",
                        context.getString(R.string.notification_channel_missed_call),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    notificationChannel.importance = NotificationManager.IMPORTANCE_DEFAULT
                    notificationChannel.enableVibration(true)
                    notificationChannel.enableLights(true)

                    val manager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                    manager?.createNotificationChannel(notificationChannel)
                }

                val intent = Intent(context.applicationContext, MainActivity::class.java)
                val random = Random.nextInt()
                val requestCode = if (random < 0) -random else random
                // These are the same flags as for messages, with FLAG_IMMUTABLE only on Android 12
                // and later.
                val paiStartHome = PendingIntent.getActivity(
                    context.applicationContext, requestCode, intent,
                    (if (AndroidVersionUtils.isAtLeastS()) {
                        PendingIntent.FLAG_IMMUTABLE
                    } else {
                        0
                    }) or PendingIntent.FLAG_CANCEL_CURRENT
                )
                val builder = NotificationCompat.Builder(
                    context.applicationContext,
                    "ru.solnorix.myvizit.notifications.missed_call"
                )

                with(builder) {
                    setContentTitle(context.getString(R.string.notification_missed_call))
                    setContentText(alias)
                    setSmallIcon(R.drawable.icon_missed_call)
                    setContentIntent(paiStartHome)
                    setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    // no delay, then four 400 ms steps
                    val vibrationPattern = LongArray(5) { if (it == 0) 0L else 400L }
                    setVibrate(vibrationPattern)
                    setLights(Color.GREEN, 1000, 3000)
                }

                val notification = builder.build()
                val manager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                manager?.notify(500, notification)
            }
            val another = callingServers.firstOrNull()
            if (another != null) {
                Logger.log(
                    "UIManagerImpl#notifyCallStopped",
                    "Another calling server exists ${another.login} (${another.hostPort})"
                )
                notifyAboutCall(another)
            } else {
                cancelCallNotification()
            }
        }
        // Sent after the queue and active state are updated, in both branches.
        withEventListener { CallEvent.CallStoppedEvent(serverId) }
    }

    /**
     * Stops ringing and removes the call notification.
     */
    private fun cancelCallNotification() {
        // Touches neither callingServers nor activeServerId; callers clear those themselves.
        Ringer.stopRinging()
        val manager =
            Application.context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.cancel(300)
    }

    /**
     * Rings and shows the incoming-call UI. The ringer is started only if it is not already
     * ringing, and it runs in Ringer.scope without being awaited.
     */
    private fun notifyAboutCall(server: ServerProfile) {
        Logger.log(
            "UIManagerImpl#tryNotifyAboutCall",
            "Notifying about call from ${server.login} (${server.hostPort})", Logger.Importance.MEDIUM
        )
        if (!Ringer.isRinging) Ringer.scope.launch { Ringer.startRinging() }
        // The call screen opens unless the app is in the foreground on it already.
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context.
        if (!inForeground || Application.currentScreen != Application.ForegroundScreen.CALL) {
            Application.context.apply {
                startActivity(
                    Intent(this, AudioCallActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
                )
            }
        }
        // if the call notification could not be shown, drop the call after 3 seconds unless the app is in foreground
        if (!NotificationsHelper.showAudioCallNotification(
                server.id,
                server.alias,
                false
            )
        ) {
            // inForeground is read after the 3 s delay, not now. Returning to the foreground
            // within that window keeps the call.
            GlobalScope.launch {
                delay(3000)
                if (!inForeground) Registry.networkManager.dismissCall(server.id)
            }
        }
    }

    /**
     * Handles the start of a dialog with the given server.
     */
    override fun notifyDialogStarted(serverId: Int) {
        // Ringing stops and silence is written before the check, even if the call is then
        // dismissed.
        if (Ringer.isRinging) Ringer.stopRinging()
        FsHelper.writeSilence()

        // Only a queued server can become active; any other id is dismissed. If a queued server's
        // profile has disappeared, the method returns without dismissing or sending an event.
        if (callingServers.any { it.id == serverId }) {
            val server =
                Registry.networkManager.getProfiles().firstOrNull { it.id == serverId } ?: return
            activeServerId = server.id
            callStartTime = Date().time
            Logger.log(
                "UIManagerImpl#notifyDialogStarted",
                "Dialog started for server ${server.login} (${server.hostPort})",
                Logger.Importance.MEDIUM
            )
            moveToAudioCall(server)
            // The speakerphone is turned off for the conversation; notifyCallStopped turns it back
            // on.
            val audioManager = Application.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            audioManager?.isSpeakerphoneOn = false
            withEventListener { CallEvent.CallAcceptedEvent(serverId) }
        } else {
            Registry.networkManager.dismissCall(serverId)
        }
    }

    /**
     * Only forwarded to the listener; no state changes.
     */
    override fun notifyDoorOpened(serverId: Int) {
        withEventListener { CallEvent.DoorOpenedEvent(serverId) }
    }

    /**
     * Opens the audio call screen for the given server and shows the call notification.
     */
    private fun moveToAudioCall(server: ServerProfile) {
        // Unlike notifyAboutCall, this does not start ringing, and it passes true rather than
        // false to showAudioCallNotification.
        Logger.log(
            "UIManagerImpl#tryMoveToAudioCall",
            "Moving to audio call for server ${server.login} (${server.hostPort})",
            Logger.Importance.MEDIUM
        )
        if (!inForeground || Application.currentScreen != Application.ForegroundScreen.CALL) {
            Application.context.apply {
                startActivity(
                    Intent(this, AudioCallActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
                )
            }
        }

        // if the call notification could not be shown, drop the call after 3 seconds unless the app is in foreground
        if (!NotificationsHelper.showAudioCallNotification(server.id, server.alias, true)) {
            GlobalScope.launch {
                delay(3000)
                if (!inForeground) Registry.networkManager.dismissCall(server.id)
            }
        }
    }


    /**
     * Once the flag is cleared, any pending 3 s fallback that fires afterwards dismisses its call.
     */
    override fun enteredBackground() {
        Logger.INSTANCE.log(
            "UIManagerImpl#enteredBackground",
            "Entered background",
            Logger.Importance.DEFAULT,
            true
        )
        inForeground = false
        updateWidget()
    }

    override fun enteredForeground() {
        Logger.log(
            "UIManagerImpl#enteredForeground",
            "Entered foreground",
            Logger.Importance.DEFAULT
        )
        // Set before moveToAudioCall runs so its foreground check sees the new value.
        inForeground = true
        // Taken from a copy so the first entry is read from a consistent snapshot of the
        // synchronized list.
        val another = callingServers.toList().firstOrNull()
        // Coming back on the call screen itself, there is no call screen to reopen.
        if (another != null && Application.currentScreen != Application.ForegroundScreen.CALL) {
            Logger.log(
                "UIManagerImpl#enteredForeground",
                "Calling server exists, trying to move to audio call for server ${another.login} (${another.hostPort})",
                Logger.Importance.MEDIUM
            )
            moveToAudioCall(another)
            // Vibration restarts whenever a queued call is re-presented on return. It runs in
            // Ringer.scope and is not awaited.
            Ringer.scope.launch {
                Ringer.restartVibration()
            }
        }
        // Clears ids 100 and 200; id 200 is the message notification posted by notifyNewMessage.
        with(Application.context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager) {
            this?.cancel(100)
        }
        with(Application.context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager) {
            this?.cancel(200)
        }
    }

    /**
     * This returns the live synchronized map, not a copy, so later notifySnapshotReady calls show through
     * and callers must synchronize on it while iterating.
     */
    override fun getSnapshots(): Map<Int, ByteArray> = serverData
    /**
     * Logs every read at HIGH importance. Returns 0 when no call is active.
     */
    override fun getCallStartTime(): Long {
        Logger.debug("UIManagerImpl", callStartTime.toString(), Logger.Importance.HIGH)
        return callStartTime
    }

    /**
     * Inline, so the event is built only when a live listener exists, and it is delivered on the
     * caller's thread.
     */
    private inline fun withEventListener(event: () -> CallEvent) {
        listener?.get()?.onCallEvent(event())
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to WidgetProvider carrying the ids of all its placed widgets.
     * The array is empty when none are placed.
     */
    private fun updateWidget() {
        Intent(Application.context, WidgetProvider::class.java)
            .apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager
                        .getInstance(Application.context)
                        .getAppWidgetIds(
                            ComponentName(
                                Application.context,
                                WidgetProvider::class.java
                            )
                        )
                )
            }
            .also { Application.context.sendBroadcast(it) }
    }

}
