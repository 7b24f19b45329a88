/*
 * Runs a UDP client thread that keeps a set of server endpoints alive and exchanges datagrams with
 * them. The constructor launches LoadServersTask, which fills resolvedServers and serverModels
 * from SettingsStore. onServerEnabled and onServerDisabled launch tasks that change those lists,
 * and sendPacket and the tasks put datagrams on outgoingPackets. While running is set, each pass
 * of run() calls checkConnections to move endpoints between states by their timestamps, hands at
 * most one received datagram to the packet processor and sends at most one queued datagram.
 * KeepAliveService is started as a foreground service by the tasks; this class only writes flags
 * on the instance held in keepAliveService.
 */
package app.network.udp.handler;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.data.settings.ConnectResult;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.data.settings.ServiceBridge;
import app.data.settings.SettingsStore;
import app.data.settings.Visitor;
import app.data.settings.Visitor.Outcome;
import app.logging.Logger;
import app.network.server.ConnectionHandler;
import app.connection.packets.ResolvedServer;
import app.connection.packets.ServerModel;
import app.connection.packets.ServerModel.ConnectionState;
import app.protocol.Packet.DeviceType;
import app.message.abonent.KeepAliveMessage;
import app.message.abonent.VemInitMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import app.util.AndroidVersionUtils;

import ru.solnorix.vdv.Application;
import ru.solnorix.vdv.network.handlers.udp.KeepAliveService;

public final class UdpConnectionHandler extends ConnectionHandler {
    public final String tag;
    /**
     * Once an endpoint in a call has a backoffTime more than this old, checkConnections calls
     * resetBackoff on it.
     */
    public final long pingIntervalMs;
    /**
     * How long an endpoint may stay Connecting, measured from stateChangedAt, before
     * checkConnections calls setConnected(true) on it.
     */
    public final long receiveTimeoutMs;
    /**
     * Ringing endpoints whose last activity is older than this are set Dismissed and saved as a
     * visitor entry.
     */
    public final long callTimeoutMs;
    /**
     * Minimum gap between keep-alive datagrams for endpoints past Connecting, measured from
     * connectingSince, which is reset after each queued send.
     */
    public final long keepAliveResendMs;
    /**
     * Endpoints past Connecting whose openedSince is older than this are put back into Connecting.
     */
    public final long inactivityTimeoutMs;
    /**
     * Wait after lastFailureTime before a Connecting endpoint whose canRetry() holds gets a fresh
     * init datagram; 300000 ms is five minutes.
     */
    public final long reconnectIntervalMs;

    /**
     * Queue that is safe across threads. The tasks, checkConnections and sendPacket add to it, and
     * run() is its only consumer, taking one packet per pass.
     */
    public final ConcurrentLinkedQueue<DatagramPacket> outgoingPackets;

    /**
     * Set outside this class and may be null, so every use checks for null; only its running and
     * stopRequested flags are written here.
     */
    public KeepAliveService keepAliveService;

    @DebugMetadata(c = "ru.solnorix.vdv.network.handlers.udp.UdpConnectionHandler$1", f = "UdpConnectionHandler.kt", l = {}, m = "invokeSuspend")
    public final class LoadServersTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

        public LoadServersTask(Continuation<? super LoadServersTask> completion) {
            super(2, (Continuation) completion);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            return (Continuation) new LoadServersTask((Continuation) completion);
        }

        @Override
        public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
            // The result of invokeSuspend is dropped and Unit returned; the body never suspends,
            // so it has finished by then.
            LoadServersTask loadServersTask = new LoadServersTask((Continuation) continuation);
            loadServersTask.invokeSuspend(Unit.INSTANCE);
            return Unit.INSTANCE;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultKt.throwOnFailure(result);
            SettingsStore storageManager = Registry.storageManager;
            if (storageManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                throw null;
            }
            // Profiles that ResolvedServer.resolve maps to null are skipped without notice and
            // never reach the handler's lists.
            Iterator<ServerProfile> it = storageManager.getServers().iterator();
            while (it.hasNext()) {
                ServerProfile next = it.next();
                ResolvedServer resolved = ResolvedServer.resolve(next);
                if (resolved != null) {
                    SettingsStore storageManager2 = Registry.storageManager;
                    if (storageManager2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                        throw null;
                    }
                    byte[] hashBytes = AndroidVersionUtils.intToBytes(storageManager2.getServerKey(next.id));
                    for (ServerModel serverModel : resolved.servers) {
                        // The cipher key is the stored secret repeated four times.
                        serverModel.setCipherKey(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(hashBytes, hashBytes), hashBytes), hashBytes));
                        UdpConnectionHandler.this.serverModels.add(serverModel);
                    }
                    // Each endpoint sits both in the flat serverModels list and in its server's
                    // servers list; run() reads the first, checkConnections the second.
                    UdpConnectionHandler.this.resolvedServers.add(resolved);
                }
            }
            // The service starts only if at least one loaded endpoint reports isEnabled() and no
            // receiver is registered; with no stored profiles nothing starts.
            boolean anyEnabled = false;
            for (ServerModel serverModel : UdpConnectionHandler.this.serverModels) {
                if (serverModel.isEnabled()) {
                    anyEnabled = true;
                    break;
                }
            }
            if (anyEnabled && !Application.receiverRegistered) {
                Context context = Application.Companion.getContext();
                ContextCompat.startForegroundService(context, new Intent(context, KeepAliveService.class));
            }
            return Unit.INSTANCE;
        }
    }

    @DebugMetadata(c = "ru.solnorix.vdv.network.handlers.udp.UdpConnectionHandler$onServerDisabled$1", f = "UdpConnectionHandler.kt", l = {}, m = "invokeSuspend")
    public final class DisableServerTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
        private final int serverId;

        public DisableServerTask(int serverId, Continuation<? super DisableServerTask> completion) {
            super(2, (Continuation) completion);
            this.serverId = serverId;
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            return (Continuation) new DisableServerTask(this.serverId, (Continuation) completion);
        }

        @Override
        public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
            DisableServerTask disableServerTask = new DisableServerTask(this.serverId, (Continuation) continuation);
            disableServerTask.invokeSuspend(Unit.INSTANCE);
            return Unit.INSTANCE;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ConnectionState disabled = ConnectionState.Disabled;
            ResultKt.throwOnFailure(result);
            ResolvedServer found = null;
            // Only the first entry with a matching id is changed; an unknown id skips the
            // in-memory update but still disables the server in storage.
            for (ResolvedServer resolvedServer : UdpConnectionHandler.this.resolvedServers) {
                if (resolvedServer.id == this.serverId) {
                    found = resolvedServer;
                    break;
                }
            }
            if (found != null) {
                found.active = false;
            }
            if (found != null) {
                ArrayList<ServerModel> servers = found.servers;
                if (servers != null) {
                    for (ServerModel serverModel : servers) {
                        serverModel.setState(disabled);
                    }
                }
            }
            SettingsStore storageManager = Registry.storageManager;
            if (storageManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                throw null;
            }
            // Stored only after the in-memory states have been set to Disabled.
            storageManager.disableServer(this.serverId);
            // Checks every endpoint of every server, not just this one; an empty serverModels list
            // counts as all disabled and also stops the service.
            boolean allDisabled = true;
            for (ServerModel serverModel : UdpConnectionHandler.this.serverModels) {
                if (serverModel.state != disabled) {
                    allDisabled = false;
                    break;
                }
            }
            if (allDisabled) {
                KeepAliveService keepAliveService = UdpConnectionHandler.this.keepAliveService;
                if (keepAliveService != null) {
                    keepAliveService.running = false;
                }
            }
            return Unit.INSTANCE;
        }
    }

    /**
     * All timeouts are in milliseconds and are compared with differences of Date().getTime()
     * values in checkConnections.
     */
    public UdpConnectionHandler() {
        tag = "UDPConnectionHandler";
        pingIntervalMs = 3000L;
        receiveTimeoutMs = 6000L;
        callTimeoutMs = 3000L;
        keepAliveResendMs = 20000L;
        inactivityTimeoutMs = 61000L;
        reconnectIntervalMs = 300000L;
        outgoingPackets = new ConcurrentLinkedQueue<>();
        // Loading runs on the inherited scope without blocking, so the lists may still be empty
        // when the constructor returns or run() starts.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadServersTask(null));
    }

    @Override
    public final void onCallAccepted(int serverId) {
        // Sets the service's stopRequested flag after the base class handles the accepted call;
        // onCallDismissed clears the same flag.
        super.onCallAccepted(serverId);
        KeepAliveService keepAliveService = this.keepAliveService;
        if (keepAliveService != null) {
            keepAliveService.stopRequested = true;
        }
    }

    @Override
    public final void onCallDismissed(int serverId) {
        super.onCallDismissed(serverId);
        KeepAliveService keepAliveService = this.keepAliveService;
        if (keepAliveService != null) {
            keepAliveService.stopRequested = false;
        }
    }

    @Override
    public final void onServerDisabled(int serverId) {
        // Moves the work onto the inherited coroutine scope; this call returns before the server
        // is actually disabled.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DisableServerTask(serverId, null));
    }

    @Override
    public final void onServerEnabled(int serverId) {
        // Same pattern as onServerDisabled, but EnableServerTask gets this handler passed in to
        // reach its lists and queue.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EnableServerTask(serverId, this, null));
    }

    /**
     * Moves every endpoint between states by its timestamps and is called on each run() pass. The
     * first check depends on the state: Ringing times out into Dismissed, Dismissed falls back to
     * Idle, and Connecting is flagged after receiveTimeoutMs and re-initialised after
     * reconnectIntervalMs. After that, the backoff, keep-alive and inactivity checks run for every
     * state. Then each server whose endpoints are all flagged is disabled if active and reported
     * Unreachable if pending.
     */
    public final void checkConnections() {
        ConnectionState connecting = ConnectionState.Connecting;
        // One timestamp serves the whole pass, so states changed earlier in the pass are judged
        // against the same time.
        long time = new Date().getTime();
        for (ResolvedServer resolvedServer : this.resolvedServers) {
            Iterator<ServerModel> it = resolvedServer.servers.iterator();
            while (it.hasNext()) {
                ServerModel next = it.next();
                ConnectionState state = next.state;
                if (state != ConnectionState.Connecting) {
                    if (state != ConnectionState.Dismissed) {
                        // Example: last activity 3500 ms ago exceeds callTimeoutMs of 3000, so the
                        // call ends; at exactly 3000 ms it does not.
                        if (state == ConnectionState.Ringing && time - next.getLastActivityTime() > this.callTimeoutMs) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Call timed out. ");
                            sb.append(time - next.getLastActivityTime());
                            Logger.debugOnly$default(Logger.INSTANCE, this.tag, sb.toString(), null, false, 12);
                            // The state changes before the UI and storage calls, so later passes
                            // no longer see this endpoint as Ringing.
                            next.setState(ConnectionState.Dismissed);
                            ServiceBridge serviceBridge = Registry.uiManager;
                            if (serviceBridge == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("uiManager");
                                throw null;
                            }
                            serviceBridge.notifyCallStopped(next.id, true);
                            Date date = new Date();
                            Locale locale = Locale.getDefault();
                            String formattedDate = new SimpleDateFormat("yyyy.MM.dd HH:mm", locale).format(date);
                            String alias = next.alias;
                            ServerModel.CallState callState = next.getCallState();
                            // Maps the call state to the stored outcome: ACCEPTED gives Accepted,
                            // OPENED gives DoorOpened, anything else gives Dismissed.
                            Outcome outcome = callState != ServerModel.CallState.ACCEPTED ? callState != ServerModel.CallState.OPENED ? Outcome.Dismissed : Outcome.DoorOpened : Outcome.Accepted;
                            byte[] photo = next.getPhoto();
                            // The visitor entry gets id 0, the endpoint alias, the formatted time,
                            // the outcome, the fixed text Unknown and the endpoint photo.
                            Visitor visitor = new Visitor(0, alias, formattedDate, outcome, "Unknown", photo);
                            SettingsStore storageManager = Registry.storageManager;
                            if (storageManager == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                                throw null;
                            }
                            storageManager.saveVisitor(visitor);
                        }
                    } else {
                        // Each timestamp is read under the model's read lock, which is released
                        // before the comparison.
                        next.readLock().lock();
                        long lastCallTime = next.lastCallTime;
                        next.readLock().unlock();
                        // A Dismissed endpoint returns to Idle once lastCallTime is more than 3000
                        // ms old, e.g. at 3001 ms.
                        if (time - lastCallTime > 3000L) {
                            next.setState(ConnectionState.Idle);
                        }
                    }
                } else {
                    next.readLock().lock();
                    long stateChangedAt = next.stateChangedAt;
                    next.readLock().unlock();
                    // With receiveTimeoutMs at 6000, an endpoint Connecting for 6001 ms is
                    // flagged; this flag is what the all-connected check below counts.
                    if (time - stateChangedAt > this.receiveTimeoutMs) {
                        next.setConnected(true);
                    }
                    next.readLock().lock();
                    long lastFailureTime = next.lastFailureTime;
                    next.readLock().unlock();
                    // Re-sends init at most once per reconnectIntervalMs per endpoint and only
                    // while canRetry() holds; a resolve error skips the queueing, but
                    // recordFailure still runs.
                    if (time - lastFailureTime > this.reconnectIntervalMs && next.canRetry()) {
                        VemInitMessage vemInitMessage = new VemInitMessage(next.clientAddress, next.localAddress, DeviceType.NONE);
                        try {
                            next.setAddress(new InetSocketAddress(next.hostname, next.port));
                            this.outgoingPackets.add(new DatagramPacket(vemInitMessage.frame, vemInitMessage.frame.length, next.getAddress()));
                        } catch (Exception unused) {
                        }
                        next.recordFailure();
                    }
                }
                // Applies to any state whenever isInCall() is true, not only to the Connecting
                // branch above.
                if (next.isInCall()) {
                    next.readLock().lock();
                    long backoffTime = next.backoffTime;
                    next.readLock().unlock();
                    if (time - backoffTime > this.pingIntervalMs) {
                        next.resetBackoff();
                    }
                }
                next.readLock().lock();
                long connectingSince = next.connectingSince;
                next.readLock().unlock();
                // Enum compareTo follows declaration order, so this covers only the states
                // declared after Connecting.
                if (time - connectingSince > this.keepAliveResendMs && next.state.compareTo(connecting) > 0) {
                    KeepAliveMessage keepAliveMessage = new KeepAliveMessage(next.clientAddress, next.localAddress, (byte) 3, (byte) 1);
                    try {
                        next.setAddress(new InetSocketAddress(next.hostname, next.port));
                        this.outgoingPackets.add(new DatagramPacket(keepAliveMessage.frame, keepAliveMessage.frame.length, next.getAddress()));
                        next.writeLock().lock();
                        // Reset only after the packet is queued; if resolving throws,
                        // connectingSince stays old and the next pass tries again.
                        next.connectingSince = new Date().getTime();
                        next.writeLock().unlock();
                    } catch (Exception unused2) {
                    }
                }
                next.readLock().lock();
                long openedSince = next.openedSince;
                next.readLock().unlock();
                // Example: openedSince 61001 ms ago sends the endpoint back to Connecting, where
                // the receive-timeout and retry checks take over on later passes.
                if (time - openedSince > this.inactivityTimeoutMs && next.state.compareTo(connecting) > 0) {
                    next.setState(connecting);
                }
            }
            // An empty servers list leaves allConnected true, so such an entry also goes through
            // the disable and report steps.
            boolean allConnected = true;
            for (ServerModel serverModel : resolvedServer.servers) {
                if (!serverModel.isConnected()) {
                    allConnected = false;
                    break;
                }
            }
            if (allConnected) {
                // Every endpoint of an active server is set Disabled and active is cleared, so
                // this runs once per activation.
                if (resolvedServer.isActive()) {
                    Iterator<ServerModel> it3 = resolvedServer.servers.iterator();
                    while (it3.hasNext()) {
                        it3.next().setState(ConnectionState.Disabled);
                    }
                    resolvedServer.active = false;
                }
                // Pending is cleared before the UI call, so Unreachable is reported once per
                // enable.
                if (resolvedServer.isPending()) {
                    resolvedServer.setPending(false);
                    ServiceBridge serviceBridge2 = Registry.uiManager;
                    if (serviceBridge2 != null) {
                        serviceBridge2.onConnectResult(resolvedServer.id, ConnectResult.Unreachable);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("uiManager");
                        throw null;
                    }
                }
            }
        }
    }

    @Override
    public final void run() {
        try {
            super.run();
            setName("UdpConnectionHandlerThread");
            StringBuilder sb = new StringBuilder();
            sb.append(this.tag);
            sb.append("#run");
            String runTag = sb.toString();
            // Inherited loop flag; once it is set false, the loop ends after the current pass.
            this.running = true;
            // One 256-byte buffer serves every receive; clear() before and flip() after make
            // limit() equal to the received length.
            ByteBuffer input = ByteBuffer.allocate(256);
            Logger.log$default(Logger.INSTANCE, runTag, "Started", Logger.Importance.HIGH, false, 8);
            boolean idle = true;
            while (this.running) {
                // While the channel is closed the loop only sleeps 25 ms and checks again, and
                // checkConnections does not run.
                if (!channel.isOpen()) {
                    Thread.sleep(25);
                } else {
                    try {
                        checkConnections();
                        // Reading is skipped while Application.receiverRegistered is set; timers
                        // and sending still run.
                        if (!Application.receiverRegistered) {
                            input.clear();
                            SocketAddress address = channel.receive(input);
                            input.flip();
                            // A null address means no datagram was returned, so the buffer
                            // contents are ignored.
                            if (address != null) {
                                int limit = input.limit();
                                byte[] data = new byte[limit];
                                input.get(data, 0, input.limit());
                                if (this.logPackets) {
                                    StringBuilder sb3 = new StringBuilder();
                                    sb3.append("Received packet: ");
                                    // Logs at most the first 41 bytes, indices 0 through min(40,
                                    // limit - 1); a 10-byte packet logs all 10.
                                    sb3.append(AndroidVersionUtils.hex(ArraysKt.sliceArray(data, new IntRange(0, Math.min(40, limit - 1)))));
                                    sb3.append(" from ");
                                    sb3.append(address);
                                    Logger.log$default(Logger.INSTANCE, runTag, sb3.toString(), null, false, 12);
                                }
                                // The sender is passed as the text after the last '/' of its
                                // toString(), the host-and-port part, or as the whole string when
                                // it has no slash.
                                getPacketProcessor().processPacket(data, StringsKt.substringAfterLast(address.toString(), '/', address.toString()));
                            }
                        }
                        // At most one queued datagram is sent per pass, so a burst of queued
                        // packets goes out over several passes.
                        DatagramPacket queued = this.outgoingPackets.poll();
                        if (queued != null) {
                            // Sends the packet's whole data array to its socket address; the
                            // packet's offset and length are not used.
                            channel.send(ByteBuffer.wrap(queued.getData()), queued.getSocketAddress());
                            if (this.logPackets) {
                                StringBuilder sb4 = new StringBuilder();
                                sb4.append("Sent packet: ");
                                byte[] data = queued.getData();
                                sb4.append(AndroidVersionUtils.hex(ArraysKt.sliceArray(data, new IntRange(0, Math.min(40, queued.getData().length - 1)))));
                                sb4.append(" to ");
                                sb4.append(queued.getSocketAddress());
                                Logger.log$default(Logger.INSTANCE, runTag, sb4.toString(), null, false, 12);
                            }
                        } else {
                            // Idle only while no call is ringing or talking.
                            idle = true;
                            if (!this.serverModels.isEmpty()) {
                                Iterator<ServerModel> it = this.serverModels.iterator();
                                while (it.hasNext()) {
                                    ConnectionState connectionState = it.next().state;
                                    if (connectionState == ConnectionState.Ringing || connectionState == ConnectionState.Talking) {
                                        idle = false;
                                        break;
                                    }
                                }
                            }
                            // The 25 ms sleep happens only when nothing was sent; while any
                            // endpoint is Ringing or Talking, the loop polls without pausing.
                            if (idle) {
                                Thread.sleep(25);
                            }
                        }
                    } catch (IOException e) {
                        // A network change closes the channel under this loop (ClosedChannelException).
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append("Exception caught: ");
                        sb5.append(ExceptionsKt.stackTraceToString(e));
                        // The exception is logged and the loop goes on with the next pass; only
                        // IOException is handled here, so other throwables leave run().
                        Logger.log$default(Logger.INSTANCE, runTag, sb5.toString(), Logger.Importance.HIGH, false, 8);
                    }
                }
            }
            Logger.log$default(Logger.INSTANCE, runTag, "Stopped", Logger.Importance.HIGH, false, 8);
            // When the loop ends, the keep-alive service is told to stop through its running flag.
            KeepAliveService keepAliveService = this.keepAliveService;
            if (keepAliveService != null) {
                keepAliveService.running = false;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final DeviceType deviceType() {
        // Returns DeviceType.NONE, the same type used in every VemInitMessage this class builds.
        return DeviceType.NONE;
    }

    @Override
    public final void sendPacket(DatagramPacket datagramPacket) {
        // Only queues the datagram; run() sends it on a later pass from its own thread.
        this.outgoingPackets.add(datagramPacket);
    }

    // Rethrows checked exceptions (such as from Thread.sleep) out of run() unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
