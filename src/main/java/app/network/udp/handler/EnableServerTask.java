/*
 * Enables one server by id as the coroutine body that UdpConnectionHandler.onServerEnabled
 * launches. It stores the enable in SettingsStore first. It then reuses the handler's
 * ResolvedServer with that id, or rebuilds it from the stored profile, and marks it pending and
 * active. Each of its endpoints is set to Connecting and gets an init datagram queued on the
 * handler's outgoingPackets, which the handler's run loop sends. The task reads and changes the
 * handler's resolvedServers and serverModels lists directly.
 */
package app.network.udp.handler;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.data.settings.ConnectResult;
import app.data.settings.Registry;
import app.data.settings.ServiceBridge;
import app.data.settings.SettingsStore;
import app.connection.packets.ResolvedServer;
import app.connection.packets.ServerModel;
import app.connection.packets.ServerModel.ConnectionState;
import app.protocol.Packet.DeviceType;
import app.message.abonent.VemInitMessage;
import app.util.AndroidVersionUtils;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Iterator;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

import ru.solnorix.vdv.Application;
import ru.solnorix.vdv.network.handlers.udp.KeepAliveService;

@DebugMetadata(c = "ru.solnorix.vdv.network.handlers.udp.UdpConnectionHandler$onServerEnabled$1", f = "UdpConnectionHandler.kt", l = {}, m = "invokeSuspend")
public final class EnableServerTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    // Id of the server to enable, compared with ResolvedServer.id and passed to SettingsStore.
    public final int serverId;
    public final UdpConnectionHandler handler;

    public EnableServerTask(int serverId, UdpConnectionHandler handler, Continuation continuation) {
        super(2, continuation);
        this.serverId = serverId;
        this.handler = handler;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // Builds a fresh task with the same id and handler bound to the new completion, so each
        // launch works on its own instance.
        return (Continuation) new EnableServerTask(this.serverId, this.handler, completion);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        // Runs the whole body in one call: invokeSuspend has no suspension point and returns Unit
        // when done.
        return new EnableServerTask(this.serverId, this.handler, continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResolvedServer next;
        ConnectionState connecting = ConnectionState.Connecting;
        // Rethrows if the coroutine was resumed with a failure result.
        ResultKt.throwOnFailure(result);
        // Registry.storageManager must be set before this task runs; a null value raises
        // UninitializedPropertyAccessException.
        SettingsStore storageManager = Registry.storageManager;
        if (storageManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("storageManager");
            throw null;
        }
        // The enable is stored before anything else, so it stays stored even when resolution below
        // fails and WrongCredentials is reported.
        storageManager.enableServer(this.serverId);
        // Linear search for the first ResolvedServer whose id equals serverId; next ends as null
        // when none matches.
        Iterator<ResolvedServer> it = this.handler.resolvedServers.iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (next.id == this.serverId) {
                break;
            }
        }
        ResolvedServer resolvedServer = next;
        // A missing entry, or one with no endpoints, is rebuilt from the stored profile; otherwise
        // the existing endpoints and their keys are reused.
        if (resolvedServer == null || resolvedServer.servers.isEmpty()) {
            SettingsStore storageManager2 = Registry.storageManager;
            if (storageManager2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                throw null;
            }
            ResolvedServer resolved = ResolvedServer.resolve(storageManager2.getServer(this.serverId));
            // A null resolve result ends the task: the UI gets WrongCredentials, no packet is
            // queued and no service is started.
            if (resolved == null) {
                ServiceBridge serviceBridge = Registry.uiManager;
                if (serviceBridge != null) {
                    serviceBridge.onConnectResult(this.serverId, ConnectResult.WrongCredentials);
                    return Unit.INSTANCE;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("uiManager");
                    throw null;
                }
            } else {
                // Drops any earlier entry with this id before adding the new one, so
                // resolvedServers keeps one entry per id.
                CollectionsKt.removeAll(this.handler.resolvedServers, new ServerIdMatcher(this.serverId));
                this.handler.resolvedServers.add(resolved);
                // Pending makes checkConnections report Unreachable once every endpoint has been
                // flagged by its receive-timeout check; active makes it disable those endpoints at
                // that point.
                resolved.setPending(true);
                resolved.setActive(true);
                // Key bytes are built as in LoadServersTask, from four concatenated copies of the
                // intToBytes output for the stored key.
                byte[] hashBytes = AndroidVersionUtils.intToBytes(storageManager2.getServerKey(this.serverId));
                for (ServerModel serverModel : resolved.servers) {
                    serverModel.setCipherKey(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(hashBytes, hashBytes), hashBytes), hashBytes));
                    this.handler.serverModels.add(serverModel);
                    serverModel.setState(connecting);
                    // The init datagram is only queued here; the run loop polls outgoingPackets
                    // and sends at most one packet per pass.
                    VemInitMessage vemInitMessage = new VemInitMessage(serverModel.clientAddress, serverModel.localAddress, DeviceType.NONE);
                    try {
                        // Resolving the hostname may throw; the exception is swallowed and this
                        // endpoint gets no init packet this time.
                        serverModel.setAddress(new InetSocketAddress(serverModel.hostname, serverModel.port));
                        this.handler.outgoingPackets.add(new DatagramPacket(vemInitMessage.frame, vemInitMessage.frame.length, serverModel.getAddress()));
                    } catch (Exception unused) {
                    }
                    // Called for each endpoint whether or not the packet was queued, the same way
                    // checkConnections does after its own resend.
                    serverModel.recordFailure();
                }
            }
        } else {
            // The existing entry keeps its endpoints and cipher keys; only its flags and endpoint
            // states are reset before init is sent again.
            resolvedServer.setPending(true);
            resolvedServer.setActive(true);
            for (ServerModel serverModel2 : resolvedServer.servers) {
                serverModel2.setState(connecting);
                VemInitMessage vemInitMessage2 = new VemInitMessage(serverModel2.clientAddress, serverModel2.localAddress, DeviceType.NONE);
                try {
                    serverModel2.setAddress(new InetSocketAddress(serverModel2.hostname, serverModel2.port));
                    this.handler.outgoingPackets.add(new DatagramPacket(vemInitMessage2.frame, vemInitMessage2.frame.length, serverModel2.getAddress()));
                } catch (Exception unused2) {
                }
                serverModel2.recordFailure();
            }
        }
        // Starts KeepAliveService as a foreground service unless Application.receiverRegistered is
        // set; unlike LoadServersTask, it does not first check for enabled endpoints.
        if (!Application.receiverRegistered) {
            Context context = Application.Companion.getContext();
            ContextCompat.startForegroundService(context, new Intent(context, KeepAliveService.class));
        }
        return Unit.INSTANCE;
    }
}
