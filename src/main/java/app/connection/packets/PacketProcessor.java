/*
 * Handles datagrams received from intercom servers. processPacket reads the header and picks the
 * matching ServerModel by receiver address and host:port. It then decrypts and parses the body and
 * passes the typed message to one handler per message kind. Handlers update per-server state under
 * its read/write locks, notify the UI and storage through Registry, and reply through the
 * ConnectionHandler; each returns early when the handler is gone or the server has no address. The
 * two random-exchange handlers set the values later packets are decrypted with: cipherKey from
 * VemRandomMessage and nonce from AbonentAdminRndRequestMessage. Encrypted packet kinds that
 * arrive while a server is Connecting are queued, then replayed when a token resend succeeds.
 */
package app.connection.packets;

import kotlin.collections.ArraysKt;
import android.util.Base64;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.protocol.Packet;
import app.protocol.MessageType;
import app.protocol.VemAddress;
import app.message.abonent.ResultMessage;
import app.message.abonent.KeepAliveMessage;
import app.message.abonent.ReconnectRequestMessage;
import app.message.abonent.TokenResendMessage;
import app.message.abonent.VemHashMessage;
import app.message.abonent.VemInitMessage;
import app.message.abonent.VemRandomMessage;
import app.message.abonent.TokenResendResponseMessage;
import app.net.message.AbonentAdminRndRequestMessage;
import app.net.message.AbonentAdminRndResultMessage;
import app.protocol.message.AbonentCall;
import app.protocol.message.GoogleAbonentCall;
import app.protocol.message.GoogleAbonentResponse;
import app.protocol.message.SnapshotRequest;
import app.protocol.message.SnapshotResponse;
import app.protocol.message.SoundMessage;
import app.protocol.abonent.AbonentMessageRequest;
import app.protocol.abonent.AbonentMessageResponse;
import app.data.settings.ConnectResult;
import app.data.settings.Registry;
import app.data.settings.Message;
import app.calls.network.NetworkManager;
import app.data.settings.Visitor;
import app.data.settings.ProfileManager;
import app.network.server.ConnectionHandler;
import app.network.fcm.FcmConnectionHandler;
import app.network.fcm.SendTokenCoroutine;
import app.network.udp.handler.UdpConnectionHandler;
import app.logging.Logger;
import app.logging.Logger.Importance;
import app.audio.AudioSink;
import app.util.AndroidVersionUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Cipher;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.Application;

/**
 * Holds only a log tag and the handler reference; all per-connection state lives in the
 * ServerModel passed to each handler.
 */
public final class PacketProcessor {
    /**
     * Used as the log prefix; most handlers append '#' and their method name.
     */
    public final String tag = "PacketProcessor";

    /**
     * Held weakly, so this processor does not keep the handler reachable; each method starts by
     * reading it and returns silently if it has been cleared.
     */
    public final WeakReference<ConnectionHandler> connectionRef;

    public PacketProcessor(WeakReference<ConnectionHandler> connectionHandler) {
        connectionRef = connectionHandler;
    }

    /**
     * Answers an AbonentCall according to the server's state, moving it to Ringing on a first call
     * or ending the call on a door-open confirmation.
     */
    public final void processCall(AbonentCall packet, ServerModel server) {
        String prefix = tag + "#processCall";
        ConnectionHandler connectionHandler = this.connectionRef.get();
        if (connectionHandler == null) {
            return;
        }
        // compareTo follows enum declaration order, so this matches every state declared before
        // Idle; such a server gets a fixed reply with mode byte 4, and neither the session nor the
        // activity time is recorded.
        if (server.state.compareTo(ServerModel.ConnectionState.Idle) < 0) {
            Packet answer = new AbonentCall((byte) 3,
                    (byte) 2,
                    packet.receiver,
                    packet.sender,
                    (byte) 4,
                    null,
                    null,
                    null,
                    (short) 0,
                    server.createCipher(),
                    480);
            InetSocketAddress address = server.getAddress();
            if (address == null) {
                return;
            }
            connectionHandler.sendPacket(new DatagramPacket(answer.frame, answer.frame.length, address));
            Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Received call packet from " + server.localAddress + " with IP " + server.getHostPort() + " and state " + server.state, Importance.MEDIUM, false, 8);
            return;
        } else if (server.state == ServerModel.ConnectionState.Talking) {
            // A server already Talking answers a further call packet with mode byte 1 and leaves
            // its state unchanged.
            Packet dismiss = new AbonentCall((byte) 3,
                    (byte) 2,
                    packet.receiver,
                    packet.sender,
                    (byte) 1,
                    null,
                    null,
                    null,
                    (short) 0,
                    server.createCipher(),
                    480);
            InetSocketAddress address = server.getAddress();
            if (address == null) {
                return;
            }
            connectionHandler.sendPacket(new DatagramPacket(dismiss.frame, dismiss.frame.length, address));
            return;
        }

        // From here on the server is Idle or a later state other than Talking; the call's
        // sessionId becomes the server's protocol value, and the activity time is refreshed, each
        // under its own write lock.
        short serverProtocol = packet.sessionId;
        server.writeLock().lock();
        server.protocol = serverProtocol;
        server.writeLock().unlock();
        server.writeLock().lock();
        server.lastActivityTime = new Date().getTime();
        server.writeLock().unlock();

        // Bit value 2 in the mode byte during a call confirms the door opened: the call ends as
        // Dismissed, the UI is told and a visitor entry is saved, and no reply is sent on this
        // path.
        if (server.isInCall() && (byte) (packet.mode & 2) == 2) {
            Registry.uiManager.notifyDoorOpened(server.id);
            server.resetBackoff();
            server.setState(ServerModel.ConnectionState.Dismissed);
            Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Server " + server.localAddress + " (" + server.getHostPort() + ") confirmed door open, call dismissed", Importance.MEDIUM, false, 8);
            Registry.uiManager.notifyCallStopped(server.id, false);

            // The visitor entry gets a minute-resolution timestamp in the device locale, formatted
            // as year.month.day hour:minute.
            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
            String dateStr = format.format(date);
            String address = server.alias;

            Visitor.Outcome outcome;
            // The outcome follows the call state: ACCEPTED and OPENED map to their own outcomes,
            // and anything else counts as Dismissed.
            switch (server.getCallState()) {
                case ACCEPTED:
                    outcome = Visitor.Outcome.Accepted;
                    break;
                case OPENED:
                    outcome = Visitor.Outcome.DoorOpened;
                    break;
                default:
                    outcome = Visitor.Outcome.Dismissed;
                    break;
            }

            // Id 0 and the name "Unknown" are fixed; processSnapshotRequest stores the first
            // complete snapshot of a server in its photo field.
            Visitor visitor = new Visitor(0, address, dateStr, outcome, "Unknown", server.getPhoto());
            Registry.storageManager.saveVisitor(visitor);
            Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Received call packet from " + server.localAddress + " with IP " + server.getHostPort() + " and state " + server.state, Importance.MEDIUM, false, 8);
            return;
        } else if (server.state != ServerModel.ConnectionState.Ringing) {
            server.setState(ServerModel.ConnectionState.Ringing);
            Registry.uiManager.notifyNewCall(server.id);
            Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Received call packet from " + server.localAddress + " with IP " + server.getHostPort() + " and state " + server.state, Importance.MEDIUM, false, 8);
        }

        // Every call packet that reaches here, first or repeated, is acknowledged with the
        // server's current flags at the time of the reply.
        Packet answer = new AbonentCall((byte) 3,
                (byte) 2,
                packet.receiver,
                packet.sender,
                server.getFlags(),
                null,
                null,
                null,
                (short) 0,
                server.createCipher(),
                480);

        InetSocketAddress address = server.getAddress();
        if (address == null) {
            return;
        }
        connectionHandler.sendPacket(new DatagramPacket(answer.frame, answer.frame.length, address));
    }

    /**
     * Answers the server's random challenge with SHA-256 over the UTF-8 password followed by the
     * random's bytes, and may derive the packet key from the same random.
     */
    public final void processAbonentVemRnd(VemRandomMessage packet, ServerModel server) {
        try {
            ConnectionHandler connectionHandler = this.connectionRef.get();
            if (connectionHandler == null) {
                return;
            }

            String prefix = tag + "#processAbonentVemRnd";

            byte[] rnd = AndroidVersionUtils.intToBytes(packet.random);

            // While the server is awake because of a call, the existing key is kept; otherwise the
            // key becomes the random's bytes written four times, e.g. bytes r0 r1 r2 r3 give
            // r0..r3 r0..r3 r0..r3 r0..r3. processPacket decrypts non-group senders with this key.
            if (!server.isAwakeBecauseOfCall()) {
                byte[] cipherSecret = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(rnd, rnd), rnd), rnd);
                server.setCipherKey(cipherSecret);
            }

            // Read back only for the log; it is null when the key was kept and none had ever been
            // set.
            byte[] key = server.cipherKey.get();
            Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "New rnd from " + server.localAddress + " (" + server.getHostPort() + "): " + AndroidVersionUtils.hex(rnd) + ". isAwakeBecauseOfCall: " + server.isAwakeBecauseOfCall() + ". Will use rnd: " + (key == null ? null : AndroidVersionUtils.hex(key)), Importance.MEDIUM, false, 8);
            // The raw random is also persisted under this server's id.
            Registry.storageManager.setServerKey(server.id, packet.random);
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            byte[] secret = server.password.getBytes(Charsets.UTF_8);
            // Example: password "abc" gives bytes 61 62 63, so the digest input is those three
            // bytes followed by the random's bytes.
            byte[] hash = instance.digest(ArraysKt.plus(secret, AndroidVersionUtils.intToBytes(packet.random)));

            Packet answer = new VemHashMessage(packet.receiver,
                    packet.sender,
                    connectionHandler.deviceType(),
                    hash
            );

            InetSocketAddress address = server.getAddress();
            if (address == null) {
                return;
            }
            connectionHandler.sendPacket(new DatagramPacket(answer.frame, answer.frame.length, address));
        } catch (Throwable throwable) {
            // Checked exceptions such as NoSuchAlgorithmException from getInstance are rethrown
            // unchecked and are caught by processPacket.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Acknowledges a push-originated call with the server's flags; processPacket has already
     * marked the server awake because of a call before dispatching here.
     */
    public final void processGoogleAbonentCall(GoogleAbonentCall packet, ServerModel server) {
        ConnectionHandler connectionHandler = this.connectionRef.get();
        if (connectionHandler == null) {
            return;
        }

        String prefix = tag + "#processGoogleAbonentCall";

        Packet answer = new GoogleAbonentResponse(packet.receiver, packet.sender, connectionHandler.deviceType(), server.getFlags(), server.createCipher());
        InetSocketAddress address = server.getAddress();
        if (address == null) {
            return;
        }
        Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Answering GOOGLE_ABONENT_CALL packet for server " + server.localAddress + " (" + server.getHostPort() + ")", null, false, 12);
        connectionHandler.sendPacket(new DatagramPacket(answer.frame, answer.frame.length, address));
    }

    public final void processTextMessage(AbonentMessageRequest packet, ServerModel server) {
        try {
            ConnectionHandler connectionHandler = this.connectionRef.get();
            if (connectionHandler == null) {
                return;
            }

            // The payload is read as windows-1251 text.
            String msg = new String(packet.payload, Charset.forName("windows-1251"));
            msg = new String(msg.getBytes(Charset.forName("utf-8")), Charset.forName("utf-8"));

            String address = server.alias;
            // A blank alias falls back to the localized server label plus the 1-based index, e.g.
            // id 0 gives the label followed by " 1".
            if (StringsKt.isBlank(address)) {
                address = Application.Companion.getContext().getString(R.string.server) + " " + (server.id + 1);
            }

            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());

            // The stored body is the Base64 form of the UTF-8 text without padding, so readers
            // must decode it the same way.
            Message responseMessage = new Message(packet.keyId,
                    address,
                    format.format(new Date()),
                    Base64.encodeToString(msg.getBytes(Charsets.UTF_8), Base64.NO_PADDING),
                    Message.MessageType.Text,
                    false
            );

            Registry.storageManager.saveMessage(responseMessage);
            Registry.uiManager.notifyNewMessage(address, msg);

            // The acknowledgement is encrypted only after processAbonentAdminRndRequest has set a
            // nonce, using the UTF-8 password written twice; initCipher gets true here, whereas
            // processPacket passes false when parsing.
            Cipher cipher = null;
            byte[] nonce = server.nonce.get();
            if (nonce != null) {
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
                byte[] secret = server.password.getBytes(Charsets.UTF_8);
                AndroidVersionUtils.initCipher(cipher, ArraysKt.plus(secret, secret), nonce, true);
            }

            // Status byte 0 with the request's keyId echoed back; the cipher is null when no nonce
            // exists.
            Packet answer = new AbonentMessageResponse(packet.receiver, packet.sender, (byte) 0, packet.keyId, cipher);
            InetSocketAddress address2 = server.getAddress();
            if (address2 == null) {
                return;
            }
            connectionHandler.sendPacket(new DatagramPacket(answer.frame, answer.frame.length, address2));
        } catch (Throwable throwable) {
            // Checked exceptions from the cipher setup are rethrown unchecked to processPacket's
            // catch.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Handles the registration result by code. The group is the ResolvedServer whose id equals the
     * server's id, and the packet is dropped when none matches.
     */
    public final void processAbonentAuthResult(ResultMessage packet, ServerModel server) {
        ConnectionHandler connectionHandler = connectionRef.get();
        if (connectionHandler == null) {
            return;
        }
        ResolvedServer resolvedServer = null;
        for (ResolvedServer it : connectionHandler.resolvedServers) {
            if (it.id == server.id) {
                resolvedServer = it;
                break;
            }
        }
        if (resolvedServer == null) {
            return;
        }
        String prefix = tag + "#processAbonentAuthResult";
        boolean allConnected;
        switch (packet.resultCode) {
            // Success: a push-based handler sends its token in a coroutine and stays in its
            // current state until processTokenResendResponse reports status 0, while the UDP
            // handler reports success at once and moves to Idle.
            case 0:
                if (connectionHandler instanceof FcmConnectionHandler) {
                    FcmConnectionHandler fcmConnectionHandler = (FcmConnectionHandler) connectionHandler;
                    BuildersKt.launch(fcmConnectionHandler.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SendTokenCoroutine(fcmConnectionHandler, server, null));
                    break;
                } else if (connectionHandler instanceof UdpConnectionHandler) {
                    Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Successfully connected to server " + server.localAddress + " (" + server.getHostPort() + ")", null, false, 12);
                    Registry.uiManager.onConnectResult(server.id, ConnectResult.Success);
                    // Clearing pending stops later failures in this group from reporting a connect
                    // result.
                    resolvedServer.setPending(false);
                    server.setState(ServerModel.ConnectionState.Idle);
                }
                break;
            // Code 1 is logged as a hash error and code 2 as not in the database. Both call
            // setConnected(true) to record that this server has answered, which the check below
            // counts.
            case 1:

                Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Connection to server " + server.localAddress + " (" + server.getHostPort() + ") failed: hash error", Importance.MEDIUM, false, 8);
                server.setConnected(true);

                // The group result waits until every server of the group is marked; e.g. with two
                // servers, the first failure only marks itself and the second one triggers the
                // report.
                allConnected = true;
                for (ServerModel it : resolvedServer.servers) {
                    if (!it.isConnected()) {
                        allConnected = false;
                        break;
                    }
                }
                // Pending makes the UI callback fire at most once; the id passed is that of the
                // server whose answer completed the group.
                if (allConnected && resolvedServer.isPending()) {
                    Registry.uiManager.onConnectResult(server.id, ConnectResult.WrongCredentials);
                    resolvedServer.setPending(false);
                }
                // An active group whose servers have all failed is switched off: each server
                // becomes Disabled, so processPacket stops matching them.
                if (allConnected && resolvedServer.isActive()) {
                    for (ServerModel it : resolvedServer.servers) {
                        it.setState(ServerModel.ConnectionState.Disabled);
                    }
                    resolvedServer.setActive(false);
                }
                break;
            // Same aggregation as code 1, but reporting NotFound.
            case 2:
                Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Connection to server " + server.localAddress + " (" + server.getHostPort() + ") failed: not in database", Importance.MEDIUM, false, 8);
                server.setConnected(true);

                allConnected = true;
                for (ServerModel it : resolvedServer.servers) {
                    if (!it.isConnected()) {
                        allConnected = false;
                        break;
                    }
                }
                if (allConnected && resolvedServer.isPending()) {
                    Registry.uiManager.onConnectResult(server.id, ConnectResult.NotFound);
                    resolvedServer.setPending(false);
                }
                if (allConnected && resolvedServer.isActive()) {
                    for (ServerModel it : resolvedServer.servers) {
                        it.setState(ServerModel.ConnectionState.Disabled);
                    }
                    resolvedServer.setActive(false);
                }
                break;
            // Any other result code is ignored.
            default:
                break;
        }
    }

    /**
     * Handles voice frames, whose soundType carries control bits: bit value 4 reports the door
     * opened, and a missing bit value 2 ends the call.
     */
    public final void processSound(SoundMessage packet, ServerModel server) {
        ConnectionHandler connectionHandler = this.connectionRef.get();
        if (connectionHandler == null) {
            return;
        }

        String prefix = tag + "#processSound";
        // Only a Talking server plays audio; frames arriving in other states are ignored, except
        // for Dismissed, which is answered below.
        if (server.state == ServerModel.ConnectionState.Talking) {
            server.writeLock().lock();
            // lastSeenTime is refreshed for every frame received during a call.
            server.lastSeenTime = new Date().getTime();
            server.writeLock().unlock();

            // Door-open is signalled while the call keeps running, and the backoff is reset as in
            // processCall.
            if (server.isInCall() && (byte) (packet.soundType & 4) == 4) {
                Registry.uiManager.notifyDoorOpened(server.id);
                server.resetBackoff();
            }
            // Without bit value 2 the frame ends the call: the state becomes Dismissed, the UI is
            // told with true (processCall's door-open path passes false), capture stops and a
            // visitor entry is saved.
            if ((byte) (packet.soundType & 2) != 2) {
                server.setState(ServerModel.ConnectionState.Dismissed);
                Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Server stopped call. " + packet.soundType + ". " + server.localAddress + " (" + server.getHostPort() + ")", Importance.MEDIUM, false, 8);
                Registry.uiManager.notifyCallStopped(server.id, true);
                // Capture stops as on a dismissal, and the reader puts back the audio mode it found.
                connectionHandler.getAudioReader().stopReading();

                Date date = new Date();
                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
                String dateStr = format.format(date);
                String address = server.alias;

                // Same outcome mapping as in processCall.
                Visitor.Outcome outcome;
                switch (server.getCallState()) {
                    case ACCEPTED:
                        outcome = Visitor.Outcome.Accepted;
                        break;
                    case OPENED:
                        outcome = Visitor.Outcome.DoorOpened;
                        break;
                    default:
                        outcome = Visitor.Outcome.Dismissed;
                        break;
                }

                Visitor visitor = new Visitor(0, address, dateStr, outcome, "Unknown", server.getPhoto());
                Registry.storageManager.saveVisitor(visitor);
            } else {
                try {
                    // The volume field carries the frame's sequence number as a signed byte;
                    // adding 256 to negative values maps it into 0..255, e.g. -1 becomes 255.
                    int revision = packet.volume;
                    if (revision < 0) {
                        revision += 256;
                    }
                    server.readLock().lock();
                    int expected = server.sequence;
                    server.readLock().unlock();
                    // A gap is only logged; the frame is still played and the expected value
                    // resynchronises to it.
                    if (revision != expected) {
                        server.readLock().lock();
                        int expectedNow = server.sequence;
                        server.readLock().unlock();
                        Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Expected " + expectedNow + " but " + revision + " received", null, false, 12);
                    }

                    // The expected value wraps at 256, e.g. 255 is followed by 0.
                    int nextRevision = (revision + 1) % 256;
                    server.writeLock().lock();
                    server.sequence = nextRevision;
                    server.writeLock().unlock();
                    // The frame is dropped when there is no audio sink. An IllegalStateException
                    // while writing is swallowed, leaving the call state untouched.
                    AudioSink thread = connectionHandler.audioThread;
                    if (thread != null) {
                        thread.write(packet.soundData, revision);
                    }
                } catch (IllegalStateException ignored) {
                }
            }
        } else if (server.state == ServerModel.ConnectionState.Dismissed) {
            // After a dismissal, each further frame from the server is answered with a frame of
            // 128 zero bytes, encrypted with createCipher() like other replies.
            byte[] silence = new byte[128];
            for (int i = 0; i < 128; i++) {
                silence[i] = 0;
            }
            Packet answer = new SoundMessage((byte) 3,
                    (byte) 2,
                    packet.receiver,
                    packet.sender,
                    (byte) 0,
                    (byte) 1,
                    (byte) 0,
                    silence,
                    server.createCipher());
            InetSocketAddress address = server.getAddress();
            if (address == null) {
                return;
            }
            connectionHandler.sendPacket(new DatagramPacket(answer.frame, answer.frame.length, address));
        }
    }

    /**
     * Drives the push-token upload, for push-based handlers only; a UDP handler drops this packet.
     */
    public final void processTokenResendResponse(TokenResendResponseMessage packet, ServerModel server) {
        ConnectionHandler connectionHandler = this.connectionRef.get();
        if (connectionHandler == null) {
            return;
        }
        if (!(connectionHandler instanceof FcmConnectionHandler)) {
            return;
        }
        ResolvedServer resolvedServer = null;
        for (ResolvedServer it : connectionHandler.resolvedServers) {
            if (it.id == server.id) {
                resolvedServer = it;
                break;
            }
        }
        if (resolvedServer == null) {
            return;
        }
        String prefix = tag + "#processTokenResendResponse";
        InetSocketAddress address;
        Packet answer;
        // Statuses outside 0 to 3 fall through the switch and do nothing.
        switch (packet.status) {
            // Status 0 means the upload is done: the server becomes Idle, success is reported, a
            // later resend is scheduled when the manager is a NetworkManager, and queued packets
            // are replayed.
            case 0:

                Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Token successfully resent to " + server.localAddress + " (" + server.getHostPort() + ")", null, false, 12);
                server.setState(ServerModel.ConnectionState.Idle);
                Registry.uiManager.onConnectResult(server.id, ConnectResult.Success);
                ProfileManager networkManager = Registry.networkManager;
                NetworkManager activeNetworkManager = (networkManager instanceof NetworkManager) ? (NetworkManager) networkManager : null;
                if (activeNetworkManager != null) {
                    activeNetworkManager.scheduleFcmTokenResend();
                }
                // Replay the packets that arrived while the server was still connecting
                while (!server.pendingPackets.isEmpty()) {
                    // Each packet goes back through processPacket, which now finds the server no
                    // longer Connecting and parses it instead of queueing it again.
                    Pair<byte[], String> pair = server.pendingPackets.poll();
                    if (pair == null) {
                        continue;
                    }
                    processPacket(pair.getFirst(), pair.getSecond());
                }
                return;
            // Status 2: the server does not know this abonent, so registration restarts with a
            // VemInitMessage.
            case 2:

                Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Token resend failed, abonent is not registered. Server " + server.localAddress + " (" + server.getHostPort() + ")", Importance.MEDIUM, false, 8);
                answer = new VemInitMessage(server.clientAddress, server.localAddress, connectionHandler.deviceType());
                address = server.getAddress();
                if (address == null) {
                    return;
                }
                connectionHandler.sendPacket(new DatagramPacket(answer.frame, answer.frame.length, address));
                return;
            case 1:

                // Status 1 advances to the next token chunk, wrapping round, e.g. with 3 chunks
                // index 2 goes back to 0.
                server.setTokenChunkIndex((server.getTokenChunkIndex() + 1) % ((FcmConnectionHandler) connectionHandler).tokenChunks().length);

                // The reply carries the chunk count and index as single bytes, the full token
                // length as a short, and the chunk itself.
                answer = new TokenResendMessage(server.clientAddress, server.localAddress, connectionHandler.deviceType(), (byte) 3, (byte) ((FcmConnectionHandler) connectionHandler).tokenChunks().length, (byte) server.getTokenChunkIndex(), (short) ((FcmConnectionHandler) connectionHandler).token.length(), ((FcmConnectionHandler) connectionHandler).tokenChunks()[server.getTokenChunkIndex()]);
                address = server.getAddress();
                if (address == null) {
                    return;
                }
                connectionHandler.sendPacket(new DatagramPacket(answer.frame, answer.frame.length, address));
                return;
            // Status 3 is a failure handled with the same group aggregation as
            // processAbonentAuthResult, reporting WrongCredentials.
            case 3:

                Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Token resend failed to " + server.localAddress + " (" + server.getHostPort() + ")", Importance.HIGH, false, 8);
                server.setConnected(true);

                boolean allConnected = true;
                for (ServerModel it : resolvedServer.servers) {
                    if (!it.isConnected()) {
                        allConnected = false;
                        break;
                    }
                }
                if (allConnected && resolvedServer.isPending()) {
                    Registry.uiManager.onConnectResult(server.id, ConnectResult.WrongCredentials);
                    resolvedServer.setPending(false);
                }
                if (allConnected && resolvedServer.isActive()) {
                    for (ServerModel it : resolvedServer.servers) {
                        it.setState(ServerModel.ConnectionState.Disabled);
                    }
                    resolvedServer.setActive(false);
                }
                break;
        }
    }

    /**
     * Reassembles a snapshot image that arrives in numbered parts, re-requests missing parts and
     * acknowledges the outcome.
     */
    public final void processSnapshotRequest(SnapshotRequest packet, ServerModel server) {
        ConnectionHandler connectionHandler = this.connectionRef.get();
        if (connectionHandler == null) {
            return;
        }
        String prefix = tag + "#processSnapshotRequest";
        // Snapshots are accepted only while the call is Ringing or Talking.
        if (server.state != ServerModel.ConnectionState.Ringing && server.state != ServerModel.ConnectionState.Talking) {
            return;
        }
        // Out-of-range indices and parts without data are rejected before the part store is
        // touched.
        if (packet.partIndex < 0 || packet.partIndex >= packet.partCount || packet.imageData == null) {
            Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Ignoring frame part " + packet.partIndex + " of " + packet.partCount + " from " + server.localAddress + " (" + server.hostname + ')', Importance.MEDIUM, false, 8);
            return;
        }
        // A first-time part 0 starts a new image, discarding old parts and the retry count; a
        // resent part 0 keeps them.
        if (packet.partIndex == (short) 0 && packet.resend == (byte) 0) {
            server.snapshotParts.clear();
            server.setSnapshotRetries(0);
        }
        server.snapshotParts.put((int) packet.partIndex, packet.imageData);
        // Assembly is tried only when the last part arrives; earlier parts just accumulate.
        if (packet.partIndex != (short) (packet.partCount - 1)) {
            return;
        }
        LinkedList<Integer> errorIndices = new LinkedList<>();
        Packet partAnswer = null;
        int fullDataLength = 0;
        // Scans indices 0 to the last one, collecting gaps and summing the sizes of the parts
        // present.
        for (int i = 0; i <= packet.partIndex; i++) {
            if (server.snapshotParts.get(i) == null) {
                errorIndices.add(i);
            } else fullDataLength += server.snapshotParts.get(i).length;
        }
        InetSocketAddress inetSocketAddress;
        if (!errorIndices.isEmpty()) {
            // Up to 20 gaps are re-requested, at most five times per image because retry counts 0
            // through 4 qualify; beyond either limit the image is abandoned.
            if (errorIndices.size() <= 20) {
                server.readLock().lock();
                int retries = server.snapshotRetries;
                server.readLock().unlock();
                if (retries <= 4) {
                    // Ask again for the missing parts, two big-endian bytes per index
                    byte[] missingParts = new byte[errorIndices.size() * 2];
                    int size = errorIndices.size();
                    for (int j = 0; j < size; j++) {
                        short index = (short) errorIndices.get(j).intValue();
                        // Example: index 300 is sent as 0x01 0x2C.
                        byte[] bits = {(byte) (index >> 8 & 0xff), (byte) (index & 0xff)};
                        missingParts[j * 2] = bits[0];
                        missingParts[j * 2 + 1] = bits[1];
                    }
                    server.readLock().lock();
                    int currentRetries = server.snapshotRetries;
                    server.readLock().unlock();
                    // The retry count grows with each re-request and is reset when part 0 starts a
                    // new image or the image ends.
                    server.setSnapshotRetries(currentRetries + 1);

                    // The count byte is the number of indices, at most 20 on this path.
                    partAnswer = new SnapshotResponse(packet.receiver, packet.sender, (byte) errorIndices.size(), missingParts);
                    inetSocketAddress = server.getAddress();
                    if (inetSocketAddress == null) {
                        return;
                    }
                    connectionHandler.sendPacket(new DatagramPacket(partAnswer.frame, partAnswer.frame.length, inetSocketAddress));
                    return;
                }
            }
            // Abandoning drops all parts and sends status byte -1 with an empty index list.
            server.snapshotParts.clear();
            server.setSnapshotRetries(0);
            partAnswer = new SnapshotResponse(packet.receiver, packet.sender, (byte) -1, new byte[0]);
            inetSocketAddress = server.getAddress();
            if (inetSocketAddress == null) {
                return;
            }
            connectionHandler.sendPacket(new DatagramPacket(partAnswer.frame, partAnswer.frame.length, inetSocketAddress));
            return;
        }
        // Every part is present, so the parts are concatenated in index order into one buffer of
        // the summed length.
        byte[] fullData = new byte[fullDataLength];
        int writeIndex = 0;
        for (int i = 0; i <= packet.partIndex; i++) {
            byte[] part = server.snapshotParts.get(i);
            for (byte b : part) {
                fullData[writeIndex] = b;
                writeIndex++;
            }
        }
        server.snapshotParts.clear();
        server.setSnapshotRetries(0);
        // Status byte 0 acknowledges the complete image.
        partAnswer = new SnapshotResponse(packet.receiver, packet.sender, (byte) 0, new byte[0]);
        Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Received full bitmap frame from " + server.localAddress + " (" + server.hostname + ')', Importance.DEFAULT, false, 8);
        Registry.uiManager.notifySnapshotReady(server.id, fullData);

        // Only the first complete image is kept as the server's photo, so later snapshots reach
        // the UI but do not replace it.
        if (server.getPhoto() == null) {
            server.writeLock().lock();
            server.photo = fullData;
            server.writeLock().unlock();
        }

        inetSocketAddress = server.getAddress();
        if (inetSocketAddress == null) {
            return;
        }
        connectionHandler.sendPacket(new DatagramPacket(partAnswer.frame, partAnswer.frame.length, inetSocketAddress));
    }

    /**
     * Answers the admin random challenge by echoing the random back unchanged.
     */
    public final void processAbonentAdminRndRequest(AbonentAdminRndRequestMessage packet, ServerModel server) throws IOException {
        ConnectionHandler connectionHandler = this.connectionRef.get();
        if (connectionHandler == null) {
            return;
        }
        String prefix = tag + "#processAbonentAdminRndRequestPacket";
        byte[] rnd = AndroidVersionUtils.intToBytes(packet.rnd);
        // The nonce is the random's bytes written four times, like the key in
        // processAbonentVemRnd.
        rnd = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(rnd, rnd), rnd), rnd);
        // processPacket uses this nonce to decrypt packets from Group or Company senders, and
        // processTextMessage uses it to encrypt its acknowledgement.
        server.nonce.set(rnd);
        Packet answer = new AbonentAdminRndResultMessage(packet.receiver, packet.sender, packet.rnd);
        Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Sending AbonentAdminRndRequestPacket with data: " + AndroidVersionUtils.hex(answer.frame) + " to " + server.localAddress + " (" + server.hostname + ')', null, false, 12);
        InetSocketAddress address = server.getAddress();
        if (address == null) {
            return;
        }
        connectionHandler.sendPacket(new DatagramPacket(answer.frame, answer.frame.length, address));
    }

    /**
     * Entry point for every received datagram; hostname is compared with each server's
     * getHostPort().
     */
    public final void processPacket(byte[] packet, String hostname) {
        try {
            String prefix = tag + "#processPacket";

            ConnectionHandler connectionHandler = this.connectionRef.get();
            if (connectionHandler == null) {
                return;
            }

            // readHeader yields the message type and the (sender, receiver) address pair; a
            // missing piece drops the packet silently.
            Triple trio = Packet.Companion.readHeader(packet);

            MessageType type = (MessageType) trio.getFirst();
            if (type == null) {
                return;
            }

            Pair addresses = (Pair) trio.getSecond();
            if (addresses == null) {
                return;
            }

            VemAddress sender = (VemAddress) addresses.getFirst();
            if (sender == null) {
                return;
            }

            VemAddress receiver = (VemAddress) addresses.getSecond();
            if (receiver == null) {
                return;
            }

            // The target is the first ServerModel whose client address equals the receiver, is not
            // Disabled and whose host:port matches; the same address from another host does not
            // match.
            ServerModel server = null;
            for (ServerModel it : connectionHandler.serverModels) {
                if (Objects.equals(it.clientAddress, receiver) && it.state != ServerModel.ConnectionState.Disabled && Objects.equals(it.getHostPort(), hostname)) {
                    server = it;
                    break;
                }
            }

            if (server == null) {
                Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Received packet for null server", null, false, 12);
                return;
            }

            if (server.state == ServerModel.ConnectionState.Disabled) {
                Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Received packet for disabled server", null, false, 12);
                return;
            }

            // This code only ever sets the flag: a GOOGLE_ABONENT_CALL turns it on and later
            // packets keep it, so processAbonentVemRnd stops replacing the key once a push call
            // has arrived.
            boolean isAwake = server.isAwakeBecauseOfCall() || type == MessageType.GOOGLE_ABONENT_CALL;

            server.writeLock().lock();
            server.awakeBecauseOfCall = isAwake;
            server.writeLock().unlock();

            // Packet types that require decryption
            if (type == MessageType.GOOGLE_ABONENT_CALL ||
                    type == MessageType.ABONENT_CALL ||
                    type == MessageType.SNAPSHOT_REQUEST ||
                    type == MessageType.SOUND ||
                    type == MessageType.ABONENT_MESSAGE_REQUEST) {

                // These kinds are queued with their hostname while the server is Connecting and
                // replayed by processTokenResendResponse; every other kind goes on to parsing in
                // any state that is not Disabled.
                ServerModel.ConnectionState state = server.state;
                if (state == ServerModel.ConnectionState.Disabled) {
                    Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Packet requires decryption but server " + server.localAddress + " (" + server.hostname + ") is disabled", null, false, 12);
                    return;
                }
                if (state == ServerModel.ConnectionState.Connecting) {
                    server.pendingPackets.add(new Pair<>(packet, hostname));
                    Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Packet requires decryption but server " + server.localAddress + " (" + server.hostname + ") is connecting", null, false, 12);
                    return;
                }
            }

            Cipher cipher = null;
            Packet packetModel;
            // Group and Company senders are decrypted with the nonce from
            // processAbonentAdminRndRequest, and all others with cipherKey from
            // processAbonentVemRnd. Either way the password is written twice, and when no value is
            // stored the packet is parsed with a null cipher.
            if (sender.type == VemAddress.NodeType.Group || sender.type == VemAddress.NodeType.Company) {
                byte[] key = server.nonce.get();
                if (key != null) {
                    cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    byte[] secret = server.password.getBytes(Charsets.UTF_8);
                    AndroidVersionUtils.initCipher(cipher, ArraysKt.plus(secret, secret), key, false);
                }
                packetModel = Packet.Companion.parse(packet, cipher);
            } else {
                byte[] key = server.cipherKey.get();
                if (key != null) {
                    cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    byte[] secret = server.password.getBytes(Charsets.UTF_8);
                    AndroidVersionUtils.initCipher(cipher, ArraysKt.plus(secret, secret), key, false);
                }
                packetModel = Packet.Companion.parse(packet, cipher);
            }

            // A null parse result is logged and dropped.
            if (packetModel == null) {
                Logger.logWithDefaults$default(Logger.INSTANCE, prefix, "Failed to parse packet from " + server.localAddress + " (" + server.hostname + ")", Importance.HIGH, false, 8);
                return;
            }

            // Dispatches on the parsed class, giving each handler the same server; classes not
            // listed are ignored.
            if (packetModel instanceof VemRandomMessage)
                processAbonentVemRnd((VemRandomMessage) packetModel, server);
            else if (packetModel instanceof ResultMessage)
                processAbonentAuthResult((ResultMessage) packetModel, server);
            else if (packetModel instanceof GoogleAbonentCall)
                processGoogleAbonentCall((GoogleAbonentCall) packetModel, server);
            else if (packetModel instanceof TokenResendResponseMessage) {
                processTokenResendResponse((TokenResendResponseMessage) packetModel, server);
            } else if (packetModel instanceof AbonentAdminRndRequestMessage) {
                processAbonentAdminRndRequest((AbonentAdminRndRequestMessage) packetModel, server);
            } else if (packetModel instanceof AbonentCall) {
                processCall((AbonentCall) packetModel, server);
            } else if (packetModel instanceof KeepAliveMessage) {
                // A keep-alive only refreshes openedSince.
                server.writeLock().lock();
                server.openedSince = new Date().getTime();
                server.writeLock().unlock();
            } else if (packetModel instanceof AbonentMessageRequest) {
                processTextMessage((AbonentMessageRequest) packetModel, server);
            } else if (packetModel instanceof ReconnectRequestMessage) {
                // A reconnect request restarts registration with a VemInitMessage, just as
                // token-resend status 2 does.
                ConnectionHandler currentHandler = this.connectionRef.get();
                if (currentHandler == null) {
                    return;
                }
                Packet answer = new VemInitMessage(server.clientAddress, server.localAddress, currentHandler.deviceType());
                InetSocketAddress address = server.getAddress();
                if (address == null) {
                    return;
                }
                currentHandler.sendPacket(new DatagramPacket(answer.frame, answer.frame.length, address));
            } else if (packetModel instanceof SoundMessage) {
                processSound((SoundMessage) packetModel, server);
            } else if (packetModel instanceof SnapshotRequest) {
                processSnapshotRequest((SnapshotRequest) packetModel, server);
            }
        } catch (Exception e) {
            // Every Exception from parsing or a handler, including checked ones rethrown through
            // sneakyThrow, ends here and is logged with its stack trace; limit -1 keeps every
            // frame.
            String stackTrace = ArraysKt.joinToString(e.getStackTrace(), "\n", "", "", -1, "...", StackTraceFormatter.INSTANCE_FORMATTER);
            Logger.INSTANCE.log(tag, "Exception occurred during packet processing: " + e.getMessage() + '\n' + stackTrace, Importance.HIGH, true);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the Throwable passes through unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) as their last
        // statement.
        throw (T) thrown;
    }
}
