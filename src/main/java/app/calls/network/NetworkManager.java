/*
 * Adapts a ConnectionHandler to the ProfileManager interface. At construction it picks an
 * FCM-based handler when Play Services are available and foreground use is not forced, otherwise a
 * UDP handler, and starts it. Most methods either forward a server id to the handler's callbacks
 * or find a ResolvedServer in the handler's resolvedServers by linear search, then read or change
 * the states of its ServerModel connections. The handler holds the state these methods share: its
 * server collections, its coroutine scope, and its audio sink and reader. Socket recreation and
 * credential changes run as coroutines on that scope, and FCM token resends are scheduled through
 * WorkManager plus an exact alarm.
 */
package app.calls.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.data.settings.ProfileManager;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.data.settings.Visitor;
import app.network.server.ConnectionHandler;
import app.network.server.CredentialsChangedJob;
import app.network.server.RecreateSocketAction;
import app.network.server.ResolvedServerIdMatcher;
import app.network.server.ServerModelIdMatcher;
import app.network.fcm.FcmConnectionHandler;
import app.connection.packets.ResolvedServer;
import app.connection.packets.ServerModel;
import app.network.udp.handler.UdpConnectionHandler;
import app.logging.Logger;
import app.audio.AudioSink;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;

import app.util.AndroidVersionUtils;

import ru.solnorix.vdv.Application;
import ru.solnorix.vdv.network.TokenResendAlarm;
import ru.solnorix.vdv.network.TokenResendWork;
import ru.solnorix.vdv.network.handlers.udp.KeepAliveService;

public final class NetworkManager implements ProfileManager {
    /**
     * Assigned once in the constructor and started there; every other method reads or mutates this
     * handler's collections and state.
     */
    public final ConnectionHandler connectionManager;

    public NetworkManager() {
        // Both conditions must hold for FCM: with Play Services present but forceUsingForeground
        // set, the UDP handler is used instead.
        boolean useFcm = AndroidVersionUtils.isPlayServicesAvailable(Application.Companion.getContext())
                && !Registry.INSTANCE.getStorageManager().getServiceSettings().forceUsingForeground;
        connectionManager = useFcm ? new FcmConnectionHandler() : new UdpConnectionHandler();
        // The handler is started before any profile method can be called, so its collections are
        // live from the first call.
        connectionManager.start();
    }

    @Override
    public List<ServerProfile> getProfiles() {
        Collection<ResolvedServer> servers = connectionManager.resolvedServers;
        // collectionSizeOrDefault returns the real size because servers is a Collection; the 10
        // only applies to non-collection iterables.
        ArrayList<ServerProfile> profiles = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(servers, 10));
        for (ResolvedServer server : servers) {
            // One profile per resolved server, in the collection's iteration order; the fourth
            // argument is always an empty string.
            profiles.add(new ServerProfile(server.id, server.alias, server.hostname, "", server.port,
                    server.login, server.password, server.phone, server.isActive(),
                    server.getWeight()));
        }
        return profiles;
    }

    public final void scheduleFcmTokenResend() {
        Logger.debugOnly("NetworkManagerImpl#scheduleFcmTokenResend", "FCM token resend scheduled", Logger.Importance.MEDIUM);
        // Periodic hourly work whose first run is delayed by 15 minutes.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(TokenResendWork.class, 1L, TimeUnit.HOURS)
                .setInitialDelay(15L, TimeUnit.MINUTES)
                .addTag("ACME_FCM_RESEND")
                .build();

        WorkManager workManager = WorkManager.getInstance(Application.Companion.getContext());
        // KEEP leaves an already enqueued unique work with this name untouched, so repeated calls
        // do not restart its schedule.
        workManager.enqueueUniquePeriodicWork("ACME_FCM_RESEND", ExistingPeriodicWorkPolicy.KEEP, request);

        Object systemService = Application.Companion.getContext().getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager the WorkManager job is still enqueued; only the alarm is
        // skipped.
        AlarmManager alarmManager = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;
        if (alarmManager == null) return;

        Intent alarmIntent = new Intent(Application.Companion.getContext(), TokenResendAlarm.class);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 100 for this
        // receiver, so each call replaces the previous alarm rather than adding one;
        // FLAG_IMMUTABLE is only added on Marshmallow or later.
        PendingIntent operation = PendingIntent.getBroadcast(Application.Companion.getContext(), 100, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | (AndroidVersionUtils.isMarshmallowOrLater() ? PendingIntent.FLAG_IMMUTABLE : 0));

        // setExactAndAllowWhileIdle lets the alarm fire during Doze on Marshmallow or later; older
        // versions use plain setExact. Either way it fires once, one hour from now.
        if (AndroidVersionUtils.isMarshmallowOrLater()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1), operation);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1), operation);
        }
    }

    public final void clearKeepAlive() {
        ConnectionHandler connectionHandler = connectionManager;
        // Only the UDP handler has a keep-alive service; with the FCM handler this method does
        // nothing.
        if (connectionHandler instanceof UdpConnectionHandler) {
            KeepAliveService keepAliveService = ((UdpConnectionHandler) connectionHandler).keepAliveService;
            if (keepAliveService != null) {
                // The service's network reference is cleared before the handler drops the service.
                keepAliveService.setNetworkRef(null);
            }
            ((UdpConnectionHandler) connectionHandler).keepAliveService = null;
        }
    }

    // Drops the profile's server and its connections, then starts the job for the profile.
    @Override
    public void updateServer(ServerProfile entity) {
        // Dismissing first ends any active call on this profile before its models are removed
        // below.
        connectionManager.onCallDismissed(entity.id);
        CollectionsKt.removeAll(connectionManager.serverModels, new ServerModelIdMatcher(entity));
        CollectionsKt.removeAll(connectionManager.resolvedServers, new ResolvedServerIdMatcher(entity));
        // launch returns at once, so the credentials job runs asynchronously after the old entries
        // are already gone.
        BuildersKt.launch(connectionManager.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CredentialsChangedJob(entity, connectionManager, null));
    }

    @Override
    public void reconnect() {
        // Socket recreation runs on the IO dispatcher; the loop below does not wait for it, so
        // enabled connections show Connecting while it is still running.
        BuildersKt.launch(connectionManager.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new RecreateSocketAction(connectionManager, null));

        for (ResolvedServer server : connectionManager.resolvedServers) {
            for (ServerModel model : server.servers) {
                if (model.isEnabled()) {
                    model.setState(ServerModel.ConnectionState.Connecting);
                }
            }
        }
    }

    @Override
    public void connect() {
        // Only the FCM handler is affected; with the UDP handler connect does nothing.
        if (connectionManager instanceof FcmConnectionHandler) {
            for (ResolvedServer server : connectionManager.resolvedServers) {
                for (ServerModel model : server.servers) {
                    if (model.isEnabled()) {
                        // A server is marked pending as soon as any one of its connections is
                        // enabled.
                        server.setPending(true);
                        // The state is set only when it differs, so already connecting models are
                        // not updated again.
                        if (model.state != ServerModel.ConnectionState.Connecting) {
                            model.setState(ServerModel.ConnectionState.Connecting);
                        }
                    }
                }
            }
            // Each connect call reschedules the token resend; the alarm is replaced but the
            // periodic work is kept.
            scheduleFcmTokenResend();
        }
    }

    @Override
    public void enableServer(int serverId) {
        connectionManager.onServerEnabled(serverId);
    }

    @Override
    public void processPacket(byte[] data, String from) {
        connectionManager.getPacketProcessor().processPacket(data, from);
    }

    @Override
    public void switchCallingServer(int oldProfileId, int newProfileId) {
        // Linear search keeps the first resolved server whose id matches; none matching leaves
        // oldProfile null and skips the dismissal step.
        ResolvedServer oldProfile = null;
        Iterator<ResolvedServer> iterator = connectionManager.resolvedServers.iterator();
        while (iterator.hasNext()) {
            ResolvedServer next = iterator.next();
            if (next.id == oldProfileId) {
                oldProfile = next;
                break;
            }
        }
        String tag = connectionManager.getLogTag() + "#switchCallingServer";
        if (oldProfile != null) {
            List<ServerModel> servers = oldProfile.servers;
            if (servers != null) {
                for (ServerModel model : servers) {
                    // Every connection of the old profile in the Talking state is dismissed, and
                    // each one produces its own UI notification and visitor record.
                    if (model.state == ServerModel.ConnectionState.Talking) {
                        Logger.debugOnly(tag, "Dismissing call by server switch", Logger.Importance.MEDIUM);
                        model.setState(ServerModel.ConnectionState.Dismissed);
                        // As on a dismissal, the ended call leaves the UI's calling servers.
                        Registry.INSTANCE.getUiManager().notifyCallStopped(oldProfileId, false);
                        // The shared audio sink is released and cleared, so for a second Talking
                        // connection it is already null and only the reader is stopped again.
                        AudioSink audioSink = connectionManager.audioThread;
                        if (audioSink != null) {
                            audioSink.release();
                        }
                        connectionManager.audioThread = null;
                        connectionManager.getAudioReader().stopReading();
                        Date today = new Date();
                        // The visit time is stored as year.month.day hours:minutes in the device's
                        // default locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
                        String date = sdf.format(today);
                        String address = model.alias;
                        ServerModel.CallState callState = model.getCallState();
                        byte[] photo = model.getPhoto();
                        // Outcome mapping: call state ACCEPTED gives Accepted, OPENED gives
                        // DoorOpened, and any other state gives Dismissed.
                        Registry.INSTANCE.getStorageManager().saveVisitor(new Visitor(0, address, date, callState != ServerModel.CallState.ACCEPTED ? callState != ServerModel.CallState.OPENED ? Visitor.Outcome.Dismissed : Visitor.Outcome.DoorOpened : Visitor.Outcome.Accepted, "Unknown", photo));
                    }
                }
            }
        }
        ResolvedServer newProfile = null;
        Iterator<ResolvedServer> iterator2 = connectionManager.resolvedServers.iterator();
        while (iterator2.hasNext()) {
            ResolvedServer next = iterator2.next();
            if (next.id == newProfileId) {
                newProfile = next;
                break;
            }
        }
        // The UI hears of the switch only when the new profile exists and has at least one
        // connection.
        if (newProfile != null && !newProfile.servers.isEmpty()) {
            Registry.INSTANCE.getUiManager().notifyServerSwitched(newProfileId);
        }
    }

    @Override
    public void openDoor(int serverId) {
        ResolvedServer resolvedServer = null;
        Iterator<ResolvedServer> iterator = connectionManager.resolvedServers.iterator();
        while (iterator.hasNext()) {
            ResolvedServer next = iterator.next();
            if (next.id == serverId) {
                resolvedServer = next;
                break;
            }
        }
        if (resolvedServer != null) {
            for (ServerModel model : resolvedServer.servers) {
                // Each connection is updated under its own write lock, so readers never see these
                // three fields half changed.
                model.writeLock().lock();
                model.inCall = true;
                // backoffTime is set to the current time in epoch milliseconds.
                model.backoffTime = new Date().getTime();
                // maxOf compares by enum declaration order, so callState never moves below OPENED,
                // and a state declared after OPENED stays as it is.
                model.callState = ComparisonsKt.maxOf(model.callState, ServerModel.CallState.OPENED);
                model.writeLock().unlock();
            }
        }
    }

    @Override
    public void dismissCall(int serverId) {
        connectionManager.onCallDismissed(serverId);
    }

    @Override
    public void disableServer(int serverId) {
        connectionManager.onServerDisabled(serverId);
    }

    @Override
    public void acceptCall(int serverId) {
        connectionManager.onCallAccepted(serverId);
    }

    // First: some connection is past Disabled; second: some connection is past Connecting.
    @Override
    public Pair<Boolean, Boolean> getConnectionState(int profileId) {
        ResolvedServer server = null;
        Iterator<ResolvedServer> iterator = connectionManager.resolvedServers.iterator();
        while (iterator.hasNext()) {
            ResolvedServer next = iterator.next();
            if (next.id == profileId) {
                server = next;
                break;
            }
        }
        // An unknown profile id reports (false, false), the same as a profile whose connections
        // are all disabled.
        if (server == null) {
            return new Pair<>(Boolean.FALSE, Boolean.FALSE);
        }
        boolean anyEnabled = false;
        for (ServerModel model : server.servers) {
            // compareTo on enums uses declaration order, so any state declared after Disabled
            // counts as enabled.
            if (model.state.compareTo(ServerModel.ConnectionState.Disabled) > 0) {
                anyEnabled = true;
                break;
            }
        }
        boolean anyConnected = false;
        for (ServerModel model : server.servers) {
            // Likewise, any state declared after Connecting counts as connected; the loop stops at
            // the first such connection.
            if (model.state.compareTo(ServerModel.ConnectionState.Connecting) > 0) {
                anyConnected = true;
                break;
            }
        }
        return new Pair<>(anyEnabled, anyConnected);
    }
}
