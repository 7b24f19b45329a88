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
import app.logging.Logger2;
import app.network.server.ConnectionHandler;
import app.connection.packets.ResolvedServer;
import app.connection.packets.ServerModel;
import app.connection.packets.ServerModel.ConnectionState;
import app.protocol.Packet.DeviceType;
import app.protocol.VemAddress;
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
    public final String logTag2;
    public final long pingIntervalMs;
    public final long receiveTimeoutMs;
    public final long callTimeoutMs;
    public final long keepAliveResendMs;
    public final long inactivityTimeoutMs;
    public final long reconnectIntervalMs;

    public final ConcurrentLinkedQueue<DatagramPacket> outgoingPackets;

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
            Iterator<ServerProfile> it = storageManager.getServers().iterator();
            while (it.hasNext()) {
                ServerProfile next = it.next();
                ResolvedServer resolve = ResolvedServer.resolve(next);
                if (resolve != null) {
                    SettingsStore storageManager2 = Registry.storageManager;
                    if (storageManager2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                        throw null;
                    }
                    byte[] hashBytes = AndroidVersionUtils.intToBytes(storageManager2.getServerKey(next.id));
                    for (ServerModel serverModel : resolve.servers) {
                        // The cipher key is the stored secret repeated four times.
                        serverModel.setCipherKey(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(hashBytes, hashBytes), hashBytes), hashBytes));
                        UdpConnectionHandler.this.serverModels.add(serverModel);
                    }
                    UdpConnectionHandler.this.resolvedServers.add(resolve);
                }
            }
            boolean anyEnabled = false;
            for (ServerModel serverModel : UdpConnectionHandler.this.serverModels) {
                if (serverModel.isEnabled()) {
                    anyEnabled = true;
                    break;
                }
            }
            if (anyEnabled && !Application.receiverRegistered) {
                Context context = Application.Companion.getContext();
                Context context2 = Application.Companion.getContext();
                ContextCompat.startForegroundService(context, new Intent(context2, KeepAliveService.class));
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
            storageManager.disableServer(this.serverId);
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

    public UdpConnectionHandler() {
        logTag2 = "UDPConnectionHandler";
        pingIntervalMs = 3000L;
        receiveTimeoutMs = 6000L;
        callTimeoutMs = 3000L;
        keepAliveResendMs = 20000L;
        inactivityTimeoutMs = 61000L;
        reconnectIntervalMs = 300000L;
        outgoingPackets = new ConcurrentLinkedQueue<>();
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadServersTask(null));
    }

    @Override
    public final void onCallAccepted(int serverId) {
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
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DisableServerTask(serverId, null));
    }

    @Override
    public final void onServerEnabled(int serverId) {
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EnableServerTask(serverId, this, null));
    }

    public final void checkConnections() {
        ConnectionState connectionState = ConnectionState.Connecting;
        long time = new Date().getTime();
        for (ResolvedServer resolvedServer : this.resolvedServers) {
            Iterator<ServerModel> it = resolvedServer.servers.iterator();
            while (it.hasNext()) {
                ServerModel next = it.next();
                int ordinal = next.state.ordinal();
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        if (ordinal == 4 && time - next.getLastActivityTime() > this.callTimeoutMs) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Call timed out. ");
                            sb.append(time - next.getLastActivityTime());
                            Logger2.debugOnly$default(Logger2.INSTANCE, this.logTag2, sb.toString(), null, false, 12);
                            next.setState(ConnectionState.Dismissed);
                            ServiceBridge serviceBridge = Registry.uiManager;
                            if (serviceBridge == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("uiManager");
                                throw null;
                            }
                            serviceBridge.setMuteState(next.id, true);
                            Date date = new Date();
                            Locale locale = Locale.getDefault();
                            String format = new SimpleDateFormat("yyyy.MM.dd HH:mm", locale).format(date);
                            String str = next.alias;
                            int ordinal2 = next.getCallState().ordinal();
                            Outcome outcome = ordinal2 != 2 ? ordinal2 != 3 ? Outcome.Dismissed : Outcome.DoorOpened : Outcome.Accepted;
                            byte[] photo = next.getPhoto();
                            Visitor visitor = new Visitor(0, str, format, outcome, "Unknown", photo);
                            SettingsStore storageManager = Registry.storageManager;
                            if (storageManager == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                                throw null;
                            }
                            storageManager.applyFilter(visitor);
                        }
                    } else {
                        next.readLock().lock();
                        long j = next.lastCallTime;
                        next.readLock().unlock();
                        if (time - j > 3000L) {
                            next.setState(ConnectionState.Idle);
                        }
                    }
                } else {
                    next.readLock().lock();
                    long j2 = next.stateChangedAt;
                    next.readLock().unlock();
                    if (time - j2 > this.receiveTimeoutMs) {
                        next.setConnected(true);
                    }
                    next.readLock().lock();
                    long j3 = next.lastFailureTime;
                    next.readLock().unlock();
                    if (time - j3 > this.reconnectIntervalMs && next.canRetry()) {
                        VemAddress vemAddress = next.clientAddress;
                        VemAddress vemAddress2 = next.localAddress;
                        VemInitMessage vemInitMessage = new VemInitMessage(vemAddress, vemAddress2, DeviceType.NONE);
                        try {
                            String str2 = next.hostname;
                            int i = next.port;
                            next.setAddress(new InetSocketAddress(str2, i));
                            this.outgoingPackets.add(new DatagramPacket(vemInitMessage.frame, vemInitMessage.frame.length, next.getAddress()));
                        } catch (Exception unused) {
                        }
                        next.recordFailure();
                    }
                }
                if (next.isInCall()) {
                    next.readLock().lock();
                    long j4 = next.backoffTime;
                    next.readLock().unlock();
                    if (time - j4 > this.pingIntervalMs) {
                        next.resetBackoff();
                    }
                }
                next.readLock().lock();
                long j5 = next.connectingSince;
                next.readLock().unlock();
                if (time - j5 > this.keepAliveResendMs && next.state.compareTo(connectionState) > 0) {
                    VemAddress vemAddress3 = next.clientAddress;
                    VemAddress vemAddress4 = next.localAddress;
                    KeepAliveMessage keepAliveMessage = new KeepAliveMessage(vemAddress3, vemAddress4, (byte) 3, (byte) 1);
                    try {
                        String str3 = next.hostname;
                        int i2 = next.port;
                        next.setAddress(new InetSocketAddress(str3, i2));
                        this.outgoingPackets.add(new DatagramPacket(keepAliveMessage.frame, keepAliveMessage.frame.length, next.getAddress()));
                        next.writeLock().lock();
                        next.connectingSince = new Date().getTime();
                        next.writeLock().unlock();
                    } catch (Exception unused2) {
                    }
                }
                next.readLock().lock();
                long j6 = next.openedSince;
                next.readLock().unlock();
                if (time - j6 > this.inactivityTimeoutMs && next.state.compareTo(connectionState) > 0) {
                    next.setState(connectionState);
                }
            }
            boolean z = true;
            for (ServerModel serverModel : resolvedServer.servers) {
                if (!serverModel.isConnected()) {
                    z = false;
                    break;
                }
            }
            if (z) {
                if (resolvedServer.isActive()) {
                    Iterator<ServerModel> it3 = resolvedServer.servers.iterator();
                    while (it3.hasNext()) {
                        it3.next().setState(ConnectionState.Disabled);
                    }
                    resolvedServer.active = false;
                }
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
            sb.append(this.logTag2);
            sb.append("#run");
            String sb2 = sb.toString();
            this.running = true;
            ByteBuffer allocate = ByteBuffer.allocate(256);
            Logger2.log$default(Logger2.INSTANCE, sb2, "Started", Logger2.Importance.HIGH, false, 8);
            boolean z = true;
            while (this.running) {
                if (!channel.isOpen()) {
                    Thread.sleep(25);
                } else {
                    try {
                        checkConnections();
                        if (!Application.receiverRegistered) {
                            allocate.clear();
                            SocketAddress receive = channel.receive(allocate);
                            allocate.flip();
                            if (receive != null) {
                                int limit = allocate.limit();
                                byte[] copyOf = new byte[limit];
                                allocate.get(copyOf, 0, allocate.limit());
                                if (this.logPackets) {
                                    StringBuilder sb3 = new StringBuilder();
                                    sb3.append("Received packet: ");
                                    sb3.append(AndroidVersionUtils.hex(ArraysKt.sliceArray(copyOf, new IntRange(0, Math.min(40, limit - 1)))));
                                    sb3.append(" from ");
                                    sb3.append(receive);
                                    Logger2.log$default(Logger2.INSTANCE, sb2, sb3.toString(), null, false, 12);
                                }
                                getPacketProcessor().processPacket(copyOf, StringsKt.substringAfterLast(receive.toString(), '/', receive.toString()));
                            }
                        }
                        DatagramPacket poll = this.outgoingPackets.poll();
                        if (poll != null) {
                            channel.send(ByteBuffer.wrap(poll.getData()), poll.getSocketAddress());
                            if (this.logPackets) {
                                StringBuilder sb4 = new StringBuilder();
                                sb4.append("Sent packet: ");
                                byte[] data = poll.getData();
                                sb4.append(AndroidVersionUtils.hex(ArraysKt.sliceArray(data, new IntRange(0, Math.min(40, poll.getData().length - 1)))));
                                sb4.append(" to ");
                                sb4.append(poll.getSocketAddress());
                                Logger2.log$default(Logger2.INSTANCE, sb2, sb4.toString(), null, false, 12);
                            }
                        } else {
                            // Idle only while no call is ringing or talking.
                            ConcurrentLinkedQueue<ServerModel> concurrentLinkedQueue = this.serverModels;
                            z = true;
                            if (!concurrentLinkedQueue.isEmpty()) {
                                Iterator<ServerModel> it = concurrentLinkedQueue.iterator();
                                while (it.hasNext()) {
                                    ConnectionState connectionState = it.next().state;
                                    if (connectionState == ConnectionState.Ringing || connectionState == ConnectionState.Talking) {
                                        z = false;
                                        break;
                                    }
                                }
                            }
                            if (z) {
                                Thread.sleep(25);
                            }
                        }
                    } catch (IOException e) {
                        // A network change closes the channel under this loop (ClosedChannelException).
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append("Exception caught: ");
                        sb5.append(ExceptionsKt.stackTraceToString(e));
                        Logger2.log$default(Logger2.INSTANCE, sb2, sb5.toString(), Logger2.Importance.HIGH, false, 8);
                    }
                }
            }
            Logger2.log$default(Logger2.INSTANCE, sb2, "Stopped", Logger2.Importance.HIGH, false, 8);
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
        return DeviceType.NONE;
    }

    @Override
    public final void sendPacket(DatagramPacket datagramPacket) {
        this.outgoingPackets.add(datagramPacket);
    }

    // Rethrows checked exceptions (such as from Thread.sleep) out of run() unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
