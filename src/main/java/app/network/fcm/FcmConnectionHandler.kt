package app.network.fcm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessaging

import app.connection.packets.ResolvedServer
import app.connection.packets.ServerModel
import app.data.settings.ConnectResult
import app.data.settings.Registry
import app.data.settings.Visitor
import app.logging.Logger
import app.protocol.Packet
import app.message.abonent.VemInitMessage
import app.network.server.ConnectionHandler
import app.util.AndroidVersionUtils

import kotlinx.coroutines.launch

import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.math.min

import ru.solnorix.vdv.Application
import ru.solnorix.vdv.network.TokenResendAlarm

/**
 * Manages call-server sessions over the inherited datagram channel, which run() services on its
 * own thread. Coroutines launched on scope queue outgoing frames in outgoing, and checkTimeouts()
 * moves each call server through its connection states. Each resolved group in resolvedServers
 * owns call servers that are also listed in serverModels.
 */
class FcmConnectionHandler : ConnectionHandler() {
    @JvmField
    val tag = "FCMConnectionHandler"
    /**
     * Used by checkTimeouts(): a call server in a call has its backoff reset once backoffTime is
     * more than 3000 ms old.
     */
    private val idleTimeout = 3000L
    /**
     * A Connecting call server older than 10000 ms is marked connected by checkTimeouts(), which
     * can then disable its whole group.
     */
    private val sessionTimeout = 10000L
    /**
     * A Ringing call server with no activity for 3000 ms is moved to Dismissed and logged as a
     * visitor.
     */
    private val ringTimeout = 3000L
    /**
     * A Talking call server not seen for 2000 ms is moved to Dismissed and logged as a visitor.
     */
    private val talkTimeout = 2000L
    /**
     * Upper limit in ms for the idle sleep in run(). Doubling plus one from 0 gives 1, 3, 7 and so
     * on up to 255, then 511, which is capped to 500.
     */
    private val maxBackoff = 500L
    /**
     * A Connecting call server gets another init frame only after more than 1000 ms have passed
     * since its lastFailureTime.
     */
    private val initRequestInterval = 1000L

    /**
     * Current idle sleep in ms. run() resets it to 0 whenever a packet is received or sent.
     */
    private var backoff = 0L
    /**
     * Stays empty until the stored token is read or Firebase returns one. onServerEnabled refuses
     * to connect while it is empty.
     */
    @JvmField
    var token = ""

    /**
     * Written by coroutines and sendPacket, and drained by run() at most one packet per loop pass,
     * so the queue must tolerate concurrent access.
     */
    @JvmField
    val outgoing = ConcurrentLinkedQueue<DatagramPacket>()

    init {
        // A stored token is used at once. Otherwise it is fetched asynchronously, and a failed
        // fetch leaves token empty.
        val currentToken = Registry.storageManager.getFcmToken()
        if (currentToken.isEmpty()) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    token = task.result ?: ""
                }
            }
        } else {
            token = currentToken
        }
        // Stored servers are loaded off the constructing thread, so resolvedServers and
        // serverModels may still be empty right after construction.
        scope.launch {
            val servers = Registry.storageManager.getServers()
            servers.forEach { serverInfo ->
                val server = ResolvedServer.resolve(serverInfo) ?: return@forEach
                // The key is looked up by the stored server's id and shared by every call server
                // in its group.
                val serverKey = AndroidVersionUtils.intToBytes(Registry.storageManager.getServerKey(serverInfo.id))
                server.servers.forEach {
                    // the cipher key is the server key repeated four times
                    it.setCipherKey(serverKey + serverKey + serverKey + serverKey)

                    serverModels.add(it)
                }
                resolvedServers.add(server)
            }
        }
    }

    /**
     * Marks the group inactive and each of its call servers Disabled, then persists the change.
     * The shared token resend work and alarm are cancelled only if that leaves every call server
     * Disabled.
     */
    override fun onServerDisabled(serverId: Int) {
        scope.launch {
            Logger.log("$tag#onServerDisabled", "Disabling server $serverId", Logger.Importance.MEDIUM)
            // If no group has this id, the state updates are skipped but disableServer still runs.
            val server = resolvedServers.firstOrNull { it.id == serverId }
            server?.setActive(false)
            server?.servers?.forEach {
                it.setState(ServerModel.ConnectionState.Disabled)
            }

            Registry.storageManager.disableServer(serverId)

            // The token resend work and alarm are cancelled only once every call server in
            // serverModels is Disabled, not when just this one server is.
            val isComplete = serverModels.all { it.state == ServerModel.ConnectionState.Disabled }
            if (isComplete) {
                Logger.log("NetworkManagerImpl#cancelFcmTokenResend", "FCM token resend cancelled", Logger.Importance.MEDIUM)
                val context = Application.context
                WorkManager.getInstance(context).cancelUniqueWork("ACME_FCM_RESEND")
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                if (alarmManager != null) {
                    val intent = Intent(context, TokenResendAlarm::class.java)
                    // The request code 100 and the TokenResendAlarm intent identify which
                    // broadcast PendingIntent is cancelled. FLAG_IMMUTABLE is added only when
                    // needsImmutableFlag returns true.
                    alarmManager.cancel(
                        PendingIntent.getBroadcast(
                            context,
                            100,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT or (if (AndroidVersionUtils.needsImmutableFlag()) PendingIntent.FLAG_IMMUTABLE else 0)
                        )
                    )
                }
            }
        }
    }

    /**
     * Persists the enabled flag before any check, so the server stays enabled in storage even when
     * an empty token or a failed lookup ends the connect attempt.
     */
    override fun onServerEnabled(serverId: Int) {
        scope.launch {
            Registry.storageManager.enableServer(serverId)

            // An empty token, for example while the Firebase fetch is still pending, is reported
            // to the UI as Unreachable.
            if (token.isEmpty()) {
                Logger.log("$tag#onServerEnabled", "Token is empty, connection failed", Logger.Importance.MEDIUM)
                Registry.uiManager.onConnectResult(serverId, ConnectResult.Unreachable)
                return@launch
            }

            var server = resolvedServers.firstOrNull { it.id == serverId }

            // This reuses the group built in init, whose call servers are already in serverModels.
            // Only the else branch adds call servers to serverModels.
            if (server?.servers?.isNotEmpty() == true) {
                // Pending tells checkTimeouts to report Unreachable if the group times out. Active
                // lets it disable the group at that point.
                server.setPending(true)
                server.setActive(true)
                server.servers.forEach {
                    it.setState(ServerModel.ConnectionState.Connecting)

                    val packet = VemInitMessage(it.clientAddress, it.localAddress, Packet.DeviceType.ANDROID)
                    try {
                        // If building the address throws, no init frame is queued for this call
                        // server. It stays Connecting, so checkTimeouts retries it.
                        it.setAddress(InetSocketAddress(it.hostname, it.port))
                        Logger.trace("$tag#onServerEnabled", "Hostname ${it.hostname} resolved to ${it.address?.address}", Logger.Importance.HIGH)
                        outgoing.add(DatagramPacket(packet.frame, packet.frame.size, it.address))
                    } catch (e: Exception) {
                        Logger.log("$tag#onServerEnabled", "Failed to resolve ${it.hostname}", Logger.Importance.MEDIUM)
                    }
                    // Runs whether or not the frame was queued, so a failed attempt is counted the
                    // same as a sent one.
                    it.recordFailure()
                }
                return@launch
            } else {
                // Without a usable group, the server is loaded from storage and resolved again. A
                // null result is reported as WrongCredentials.
                server = ResolvedServer.resolve(Registry.storageManager.getServer(serverId))
                if (server == null) {
                    Logger.log("$tag#onServerEnabled", "Failed to find server with id $serverId, connection failed")
                    Registry.uiManager.onConnectResult(serverId, ConnectResult.WrongCredentials)
                    return@launch
                }
                // Any earlier group with this id is removed first, so resolvedServers holds at most
                // one entry per id from this path.
                resolvedServers.removeAll { it.id == serverId }

                resolvedServers.add(server)

                server.setPending(true)
                server.setActive(true)
                server.servers.forEach {
                    // Same key scheme as in init: the stored key for this server id, repeated four
                    // times.
                    it.setCipherKey(AndroidVersionUtils.intToBytes(Registry.storageManager.getServerKey(serverId)).let { key -> key + key + key + key })
                    serverModels.add(it)
                    it.setState(ServerModel.ConnectionState.Connecting)
                    val packet = VemInitMessage(it.clientAddress, it.localAddress, Packet.DeviceType.ANDROID)
                    try {
                        it.setAddress(InetSocketAddress(it.hostname, it.port))
                        outgoing.add(
                            DatagramPacket(
                                packet.frame,
                                packet.frame.size,
                                it.address
                            )
                        )
                    } catch (e: Exception) {
                        Logger.log("$tag#onServerEnabled", "Failed to resolve ${it.hostname}", Logger.Importance.MEDIUM)
                    }
                    it.recordFailure()
                }
                return@launch
            }
        }
    }

    /**
     * Runs once per pass of run()'s loop, so the timeouts here take effect at most about one sleep
     * late, which is 500 ms at most. Every call server in every group is checked, and then each
     * group as a whole.
     */
    fun checkTimeouts() {
        val now = Date().time
        for (call in resolvedServers) with(call) {
            servers.forEach { server ->
                when (server.state) {
                    ServerModel.ConnectionState.Connecting -> {
                        // For example, a call server that entered Connecting at t and is still
                        // Connecting at t + 10001 ms is marked connected here. It is still sent an
                        // init frame below if a retry is due.
                        if (now - server.stateChangedAt > sessionTimeout) {
                            server.setConnected(true)
                        }

                        // canRetry() and recordFailure() together limit how many init frames are
                        // resent. A resend happens at most about once every 1000 ms.
                        if (now - server.lastFailureTime > initRequestInterval && server.canRetry()) {
                            Logger.log("$tag#checkTimeouts", "Sending init request to ${server.localAddress} (${server.hostname})")
                            val packet =
                                VemInitMessage(server.clientAddress, server.localAddress, Packet.DeviceType.ANDROID)
                            try {
                                server.setAddress(InetSocketAddress(server.hostname, server.port))
                                outgoing.add(
                                    DatagramPacket(
                                        packet.frame,
                                        packet.frame.size,
                                        server.address
                                    )
                                )
                            } catch (e: Exception) {
                                // ignored
                            }
                            server.recordFailure()
                        }
                    }
                    ServerModel.ConnectionState.Dismissed -> {
                        // The 3000 ms literal is measured from lastCallTime, not from the state
                        // change.
                        if (now - server.lastCallTime > 3000L) {
                            server.setState(ServerModel.ConnectionState.Idle)
                            // awakeBecauseOfCall is cleared under the call server's write lock, so
                            // this write is ordered against other lock holders.
                            server.writeLock().lock()
                            server.awakeBecauseOfCall = false
                            server.writeLock().unlock()
                            Logger.log("$tag#checkTimeouts", "Dismiss state timeout met for server ${server.localAddress} (${server.hostname})")
                            // Restores the stored key for this call server, repeated four times,
                            // replacing any key set during the call.
                            server.setCipherKey(AndroidVersionUtils.intToBytes(Registry.storageManager.getServerKey(server.id)).let { it + it + it + it })
                        }
                    }
                    ServerModel.ConnectionState.Ringing -> {
                        // The call is treated as unanswered once nothing has been heard for more
                        // than ringTimeout. The UI is told the call stopped, and a Visitor entry
                        // is saved.
                        if (now - server.getLastActivityTime() > ringTimeout) {
                            Logger.log("$tag#checkTimeouts", "Ringing state timeout met for server ${server.localAddress} (${server.hostname})", Logger.Importance.MEDIUM)
                            server.setState(ServerModel.ConnectionState.Dismissed)
                            Registry.uiManager.notifyCallStopped(server.id, true)
                            val date = Date()
                            val formatter = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
                            val formattedDate = formatter.format(date)

                            val peer = server.alias

                            // A call state of ACCEPTED or OPENED is kept as the outcome. Any other
                            // state is recorded as Dismissed.
                            val outcome = when (server.callState) {
                                ServerModel.CallState.ACCEPTED -> Visitor.Outcome.Accepted
                                ServerModel.CallState.OPENED -> Visitor.Outcome.DoorOpened
                                else -> Visitor.Outcome.Dismissed
                            }
                            val photo = server.photo
                            // Id 0 and the literal "Unknown" are passed for every entry saved
                            // here. The date uses the device locale with minute precision.
                            val visitor = Visitor(0, peer, formattedDate, outcome, "Unknown", photo)
                            Registry.storageManager.saveVisitor(visitor)
                        }
                    }
                    ServerModel.ConnectionState.Talking -> {
                        // Talking uses lastSeenTime and a 2000 ms limit, unlike Ringing's last
                        // activity time and 3000 ms. Otherwise the record saved is built the same
                        // way.
                        if (now - server.lastSeenTime > talkTimeout) {
                            Logger.log("$tag#checkTimeouts", "Talking state timeout met for server ${server.localAddress} (${server.hostname})", Logger.Importance.MEDIUM)
                            server.setState(ServerModel.ConnectionState.Dismissed)
                            Registry.uiManager.notifyCallStopped(server.id, true)
                            val date = Date()
                            val formatter = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
                            val formattedDate = formatter.format(date)

                            val peer = server.alias

                            val outcome = when (server.callState) {
                                ServerModel.CallState.ACCEPTED -> Visitor.Outcome.Accepted
                                ServerModel.CallState.OPENED -> Visitor.Outcome.DoorOpened
                                else -> Visitor.Outcome.Dismissed
                            }
                            val photo = server.photo
                            val filteredVisitor = Visitor(0, peer, formattedDate, outcome, "Unknown", photo)
                            Registry.storageManager.saveVisitor(filteredVisitor)
                        }
                    }
                    else -> {}
                }

                // Runs for every state, after the state checks above.
                if (server.isInCall()) {
                    if (now - server.backoffTime > idleTimeout)
                        server.resetBackoff()
                }
            }
            // Because all() on an empty list is true, a group with no call servers counts as all
            // connected.
            val allConnected = servers.all { it.isConnected() }
            // An active group whose call servers are all connected has them set to Disabled and is
            // made inactive.
            if (allConnected && isActive()) {
                servers.forEach {
                    it.setState(ServerModel.ConnectionState.Disabled)
                }
                this.setActive(false)
            }
            // Checked separately from the active flag, so a pending group is reported Unreachable
            // to the UI even if it was just made inactive above.
            if (allConnected && isPending()) {
                this.setPending(false)
                Registry.uiManager.onConnectResult(this.id, ConnectResult.Unreachable)
            }
        }
    }

    /**
     * Splits the UTF-8 token bytes into 128-byte pieces plus a final remainder. For example, a
     * 300-byte token gives chunkCount 2: bytes 0 to 127, bytes 128 to 255, and a 44-byte
     * remainder. A 256-byte token gives two full chunks and an empty third. A token of 128 bytes
     * or less is returned as one array.
     */
    fun tokenChunks(): Array<ByteArray> {
        val bytes = token.toByteArray()
        return if (bytes.size <= CHUNK_SIZE) arrayOf(bytes)
        else {
            // Integer division counts only the full chunks. The remainder is always appended
            // afterwards.
            val chunkCount = bytes.size / CHUNK_SIZE
            val chunks = ArrayList<ByteArray>(chunkCount)

            // The lambda takes its starting offset from its first argument. Its second argument
            // does not affect the result.
            val ops = { from: Int, to: Int ->
                var remaining = from
                repeat(chunkCount) {
                    chunks.add(bytes.sliceArray(remaining until remaining + CHUNK_SIZE))
                    remaining += CHUNK_SIZE
                }
                val extra = ByteArray(bytes.size - remaining)
                for (i in remaining until bytes.size) {
                    extra[i - remaining] = bytes[i]
                }
                chunks.add(extra)
                Unit
            }
            ops.invoke(0, 0)

            chunks.toTypedArray()
        }
    }

    /**
     * Matches the device type written into every VemInitMessage this class builds.
     */
    override fun deviceType(): Packet.DeviceType {
        return Packet.DeviceType.ANDROID
    }

    override fun run() {
        // The base class setup runs first, before the thread is named and the loop starts.
        super.run()

        setName("FcmConnectionHandlerThread")
        Logger.log("$tag#run", "Started")
        // Holds one datagram. DatagramChannel discards any bytes of a longer datagram that do not
        // fit in 256.
        val input = ByteBuffer.allocate(256)
        running = true
        while (running) {
            // While the channel is closed, the loop only sleeps with growing backoff and skips all
            // sends and timeouts.
            if (!channel.isOpen) {
                backoff = min(maxBackoff, backoff shl 1 or 1L)
                Thread.sleep(backoff)
                continue
            }
            try {
                checkTimeouts()
                input.clear()
                // A null address means no datagram was read in this pass.
                val address = channel.receive(input)
                input.flip()
                if (address != null) {
                    backoff = 0L
                    // After flip(), limit() equals the number of bytes received, so data holds
                    // exactly the datagram.
                    val data = ByteArray(input.limit())
                    input.get(data, 0, input.limit())
                    if (logPackets) {
                        // Logs at most the first 41 bytes. For an empty datagram the range 0..-1
                        // is empty.
                        val take = data.sliceArray(0..min(40, data.size - 1))
                        Logger.log("$tag#run", "Received packet: ${AndroidVersionUtils.hex(take)} from $address")
                    }
                    // Parsing runs on the coroutine scope so the receive loop is not held up. The
                    // text after the last slash of the address is passed on, for example the IP
                    // and port of an InetSocketAddress.
                    scope.launch {
                        @Suppress("BlockingMethodInNonBlockingContext")
                        packetProcessor.processPacket(data, address.toString().substringAfterLast('/'))
                    }
                }
                // Only one queued packet is sent per pass, so a burst of queued init frames goes
                // out over several passes.
                val queuedPacket: DatagramPacket? = outgoing.poll()
                if (queuedPacket != null) {
                    backoff = 0L
                    channel.send(ByteBuffer.wrap(queuedPacket.data), queuedPacket.socketAddress)
                    if (logPackets) {
                        val take = queuedPacket.data.sliceArray(0..min(40, queuedPacket.data.size - 1))
                        Logger.log("$tag#run", "Sent packet: ${AndroidVersionUtils.hex(take)} to ${queuedPacket.socketAddress}")
                    }
                }
                // back off only while no call is ringing or talking
                if (queuedPacket == null && address == null && serverModels.none {
                    it.state == ServerModel.ConnectionState.Ringing || it.state == ServerModel.ConnectionState.Talking
                }) {
                    backoff =
                        min(maxBackoff, backoff shl 1 or 1L)
                    Thread.sleep(backoff)
                }
            } catch (e: Exception) {
                // Any failure in a pass is logged and the loop continues, so a bad packet or a
                // send error does not stop the thread.
                Logger.log("$tag#run", "Exception caught: $e\n${e.stackTraceToString()}", Logger.Importance.HIGH)
            }
        }
    }

    /**
     * Queues the packet for run() instead of writing to the channel directly, so all sends happen
     * on the handler thread.
     */
    override fun sendPacket(packet: DatagramPacket) {
        outgoing.add(packet)
    }

    companion object {
        /**
         * Maximum byte length of each piece returned by tokenChunks().
         */
        const val CHUNK_SIZE = 128
    }
}
