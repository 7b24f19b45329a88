/*
 * Binds a non-blocking UDP channel when constructed, keeps the queues of server connections and
 * resolved servers, and drives the audio of calls. When a call is accepted, the ringing
 * connections of the matching resolved server become Talking, an audio queue starts and the audio
 * sender begins reading. Each captured buffer is then wrapped in a sound packet for every Talking
 * connection and passed to the subclass's sendPacket. Dismissing a call marks active connections
 * Dismissed, saves a visitor record for each, and stops the audio again.
 */
package app.network.server

import app.data.settings.Registry
import app.data.settings.Visitor
import app.connection.packets.PacketProcessor
import app.connection.packets.ResolvedServer
import app.connection.packets.ServerModel
import app.logging.Logger
import app.audio.AudioSender
import app.audio.AudioSink
import app.audio.BalancingAudioQueue
import app.audio.ReorderingAudioQueue
import app.calls.Ringer
import app.protocol.MessageType
import app.protocol.Packet
import app.protocol.message.SoundMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import ru.solnorix.vdv.utils.FsHelper
import java.lang.ref.WeakReference
import java.net.BindException
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/**
 * Handles UDP connection communication over a non-blocking datagram channel.
 */
abstract class ConnectionHandler : Thread() {
    /**
     * Prefix for log tags; each handler method appends its own suffix after a '#'.
     */
    val logTag = "ConnectionHandler"

    /**
     * The audio callback walks this queue on the sender's thread; a concurrent queue lets it
     * iterate while other threads add or remove connections.
     */
    @JvmField
    val serverModels = ConcurrentLinkedQueue<ServerModel>()
    /**
     * Searched by id in both call handlers, where the first match wins.
     */
    @JvmField
    val resolvedServers = ConcurrentLinkedQueue<ResolvedServer>()
    @JvmField
    val logPackets: Boolean

    /**
     * Volatile because recreateSocket swaps in a new channel, and threads reading it must see the
     * new instance.
     */
    @Volatile
    @JvmField
    var channel: DatagramChannel

    @Volatile
    @JvmField
    var running = false

    /**
     * Set when a call is accepted; onCallDismissed releases it and sets it back to null.
     */
    @Volatile
    @JvmField
    var audioThread: AudioSink? = null

    /**
     * Called with each captured audio buffer. Connections in any state other than Talking are
     * skipped.
     */
    val audioReader = AudioSender(
        8000, 16, 2, 128, Registry.storageManager.getAgcSettings()
    ) { buffer: ByteArray ->
        for (call in serverModels) {
            if (call.state == ServerModel.ConnectionState.Talking) {
                val clientAddress = call.clientAddress;
                val localAddress = call.localAddress;

                call.readLock().lock()
                // Bit 2 marks an in-call connection and bit 0 an encrypted one, so a connection
                // that is both sends 5, and one that is neither sends 0.
                var audioCode: Byte = if (call.inCall) (1 shl 2).toByte() else 0
                if (call.encrypted) audioCode = (audioCode.toInt() or 1).toByte()
                call.readLock().unlock()

                call.readLock().lock()
                // The flags value read here goes into this packet; the stored counter is then
                // advanced by one.
                val flags = call.flags
                call.readLock().unlock()

                call.writeLock().lock()
                // The sum is an Int narrowed back to a byte, so the counter wraps from 127 to
                // -128.
                call.flags = (flags + 0b1).toByte()
                call.writeLock().unlock()

                val packet: Packet = SoundMessage(
                    3,
                    2,
                    clientAddress, localAddress,
                    audioCode,
                    1,
                    flags, buffer,
                    call.createCipher()
                )
                // While recording is on, the raw buffer is written out once for every Talking
                // connection.
                if (FsHelper.recording) {
                    FsHelper.writeToOutStream(buffer)
                }

                // With no address the packet is not sent, but the counter has already advanced and
                // the buffer has already been recorded.
                val address = call.address ?: continue
                sendPacket(DatagramPacket(packet.frame, packet.frame.size, address))
            }
        }
    }

    /**
     * A value of 1 selects the balancing queue; every other value selects the reordering queue.
     */
    val audioQueueMode: Int

    /**
     * Created on first use and given only a weak reference to this handler.
     */
    val packetProcessor: PacketProcessor by lazy { PacketProcessor(WeakReference(this)) }

    /**
     * Backed by a single thread, so coroutines launched here run one at a time.
     */
    @JvmField
    val scope: CoroutineScope = CoroutineScope(
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    )

    open fun onCallAccepted(serverId: Int) {
        var server: ResolvedServer? = null
        for (candidate in resolvedServers) {
            if (candidate.id == serverId) {
                server = candidate
                break
            }
        }

        val tag = "$logTag#callAccepted"

        // A missing server and a server with no connections are handled alike: the UI is told the
        // call stopped with true, and a Dismissed visitor named "Unknown" is saved with a
        // minute-precision timestamp.
        if (server == null || server.servers.isEmpty()) {
            Logger.log(tag, "Failed to find server with id: $serverId", Logger.Importance.HIGH)

            Registry.uiManager.notifyCallStopped(serverId, true)
            val date = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(Date())
            val visitor = Visitor(0, "Unknown", date, Visitor.Outcome.Dismissed, "Unknown")
            Registry.storageManager.saveVisitor(visitor)
            return
        }

        for (connection in server.servers) {
            // Only Ringing connections move to Talking; connections in other states keep their
            // state.
            if (connection.state == ServerModel.ConnectionState.Ringing) {
                connection.setState(ServerModel.ConnectionState.Talking)
            }
        }

        audioThread = when (audioQueueMode) {
            1 -> BalancingAudioQueue()
            2 -> ReorderingAudioQueue()
            else -> ReorderingAudioQueue()
        }
        audioThread?.start()

        // The ring stops before the reader starts, so the mode that the reader saves, and puts
        // back when the call ends, is the one from before the ring.
        if (Ringer.isRinging) Ringer.stopRinging()
        try {
            // The != true check also starts the reader when it has no thread yet.
            if (audioReader.thread?.running != true) {
                audioReader.startReading()
            }
            Registry.uiManager.notifyDialogStarted(serverId)
        } catch (e: IllegalStateException) {
            Logger.log(
                tag,
                "Failed to initialize audio reader: ${e.message}\n${e.stackTraceToString()}",
                Logger.Importance.HIGH
            )

            Registry.uiManager.notifyCallStopped(serverId, true)
            val date = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(Date())
            val visitor = Visitor(0, "Unknown", date, Visitor.Outcome.Dismissed, "Unknown")
            Registry.storageManager.saveVisitor(visitor)
        }
    }

    open fun onCallDismissed(serverId: Int) {
        val tag = "$logTag#callDismissed"

        Logger.log(tag, "Call dismissed for server: $serverId")
        // The UI is told with false, before the server lookup, so it hears of the stop even when
        // the id is not found.
        Registry.uiManager.notifyCallStopped(serverId, false)

        var server: ResolvedServer? = null
        for (candidate in resolvedServers) {
            if (candidate.id == serverId) {
                server = candidate
                break
            }
        }

        // An unknown id returns here, before the audio queue is released and the reader is
        // stopped.
        if (server == null) return

        for (con in server.servers) {
            // Every connection ordered after Idle gets a record, so each connection past Idle
            // yields one visitor entry.
            if (con.state > ServerModel.ConnectionState.Idle) {
                con.setState(ServerModel.ConnectionState.Dismissed)

                val timestamp = java.text.SimpleDateFormat(
                    "yyyy.MM.dd HH:mm",
                    Locale.getDefault()
                )
                    .format(Date())

                val visitor = Visitor(
                    type = when (con.callState) {
                        ServerModel.CallState.ACCEPTED -> Visitor.Outcome.Accepted
                        ServerModel.CallState.OPENED -> Visitor.Outcome.DoorOpened
                        else -> Visitor.Outcome.Dismissed
                    },
                    id = 0,
                    name = "Unknown",
                    date = timestamp,
                    address = con.alias,
                    photo = con.photo
                )

                Registry.storageManager.saveVisitor(visitor)
            }
        }

        audioThread?.release()
        audioThread = null

        audioReader.stopReading()
    }

    init {
        val settings = Registry.storageManager
        val port = settings.getSocketPort()

        channel = DatagramChannel.open()

        var bound = false;
        // Ports -1 and 0 both mean that no port is stored, so the system picks a free one.
        if (port != -1 && port != 0) {
            try {
                channel.socket().bind(InetSocketAddress(port))
                bound = true
            } catch (e: BindException) {
                // If the stored port is taken, an ephemeral port is used instead, and the saving
                // step below overwrites the stored value.
                channel.socket().bind(InetSocketAddress(0))
            }
        } else {
            channel.socket().bind(InetSocketAddress(0))
        }

        // Stores the port the system chose, so the next bind tries that port first.
        if (!bound) {
            val addr = channel.socket().localSocketAddress as InetSocketAddress
            settings.setSocketPort(addr.port)
        }

        channel.configureBlocking(false)

        val parseSet = setOf(
            MessageType.ABONENT_VEM_RND,
            MessageType.ABONENT_RESULT,
            MessageType.GOOGLE_ABONENT_CALL,
            MessageType.TOKEN_RESEND_RESPONSE,
            MessageType.ABONENT_ADMIN_RND_REQUEST,
            MessageType.ABONENT_CALL,
            MessageType.ABONENT_KEEP_ALIVE,
            MessageType.ABONENT_MESSAGE_REQUEST,
            MessageType.ABONENT_RECONNECT_REQUEST,
            MessageType.SOUND,
            MessageType.SNAPSHOT_REQUEST
        )
        // Set on Packet itself rather than on this handler, so the same set of parsed types
        // applies wherever Packet is used.
        Packet.allowedTypes = parseSet
        // The complement of the parsed types is computed but not kept
        MessageType.values().toSet().subtract(parseSet)

        val serviceSettings = settings.getServiceSettings()
        // These two are read last, but audioReader was already built from the AGC settings during
        // property initialization.
        logPackets = serviceSettings.logPackets
        audioQueueMode = serviceSettings.audioQueue
    }

    abstract fun sendPacket(packet: DatagramPacket)

    abstract fun deviceType(): Packet.DeviceType

    abstract fun onServerEnabled(serverId: Int)

    abstract fun onServerDisabled(serverId: Int)
}
