/*
 * Runs as a coroutine body that sends the first chunk of the handler's token to one server
 * connection. It finds the resolved server whose id matches the connection and stops early if
 * there is none, or if the connection's state orders before Disabled. Otherwise it builds a
 * TokenResendMessage for chunk 0, resolves the hostname and port, and queues the frame on the
 * handler's shared outgoing queue. A SocketException marks the connection connected and is logged.
 * Finally, the UI manager is told Unreachable when every server of the resolved server reports
 * connected and it is not active.
 */
package app.network.fcm;

import app.data.settings.ConnectResult;
import app.data.settings.Registry;
import app.logging.Logger;
import app.connection.packets.ResolvedServer;
import app.connection.packets.ServerModel;
import app.protocol.VemAddress;
import app.protocol.Packet;
import app.message.abonent.TokenResendMessage;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Coroutine body of {@code FcmConnectionHandler.sendToken}: sends the current token chunk to one server.
 */
@DebugMetadata(c = "ru.solnorix.vdv.network.handlers.fcm.FcmConnectionHandler$sendToken$1", f = "FcmConnectionHandler.kt", l = {}, m = "invokeSuspend")
public final class SendTokenCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final FcmConnectionHandler handler;
    public final ServerModel connection;

    @Override
    public Object invoke(Object scope, Object completion) {
        // Each call builds a fresh instance from the completion and runs it at once; the scope
        // argument is ignored.
        return new SendTokenCoroutine(handler, connection, (Continuation) completion)
                .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);

        final String tag = handler.tag + "#sendToken";

        ResolvedServer resolvedServer = null;
        // Linear match by id; the first matching entry wins and later duplicates are ignored.
        for (ResolvedServer candidate : handler.resolvedServers) {
            if (candidate.id == connection.id) {
                resolvedServer = candidate;
                break;
            }
        }
        if (resolvedServer == null) {
            return Unit.INSTANCE;
        }

        // Skip connections whose state is ordered before Disabled
        if (connection.state.compareTo(ServerModel.ConnectionState.Disabled) < 0) {
            return Unit.INSTANCE;
        }

        // Resetting to 0 makes the message below always carry the first chunk; for a token split
        // into 3 chunks it reports count 3, index 0.
        connection.setTokenChunkIndex(0);
        final VemAddress from = connection.clientAddress;
        final VemAddress to = connection.localAddress;

        Packet tokenMessage = new TokenResendMessage(
                from,
                to,
                Packet.DeviceType.ANDROID,
                (byte) 3,
                (byte) handler.tokenChunks().length, // Chunks count
                (byte) connection.getTokenChunkIndex(), // Chunk index
                (short) handler.token.length(), // Token size
                handler.tokenChunks()[connection.getTokenChunkIndex()] // Token chunk
        );

        try {
            // Lets the compiler accept the SocketException catch below
            if (false) {
                throw (SocketException) null;
            }
            // The address is rebuilt from hostname and port on every send and must be set before
            // the packet below reads getAddress().
            connection.setAddress(
                    new InetSocketAddress(connection.hostname, connection.port));

            final ConcurrentLinkedQueue<DatagramPacket> outgoing = handler.outgoing;
            // Only the message's frame bytes are queued, sent to the address just set.
            outgoing.add(new DatagramPacket(
                    tokenMessage.frame, tokenMessage.frame.length, connection.getAddress()));
        } catch (SocketException e) {
            // The connected flag set here is one of the values the check below reads.
            connection.setConnected(true);
            Logger.logDefaults(Logger.INSTANCE, tag, "Socket exception occurred on token send to server " + connection.localAddress + " (" + connection.hostname + "): " + ExceptionsKt.stackTraceToString(e), Logger.Importance.MEDIUM, false, 8);
        }

        // Stays true when every server reports connected, and also when the list is empty; the
        // first server not connected clears it.
        boolean allFailed = true;
        for (ServerModel server : resolvedServer.servers) {
            if (!server.isConnected()) {
                allFailed = false;
                break;
            }
        }

        if (allFailed && !resolvedServer.isActive()) {
            // Every address of the server failed
            Registry.uiManager.onConnectResult(resolvedServer.id, ConnectResult.Unreachable);
        }

        return Unit.INSTANCE;
    }

    public SendTokenCoroutine(FcmConnectionHandler handler, ServerModel connection, Continuation<? super SendTokenCoroutine> completion) {
        // Arity 2 matches the two-argument invoke.
        super(2, (Continuation) completion);
        this.handler = handler;
        this.connection = connection;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // Copies the captured handler and connection into a new instance; the value argument is
        // unused.
        return (Continuation<Unit>) (Continuation) new SendTokenCoroutine(handler, connection, (Continuation) completion);
    }
}
