package ru.solnorix.vdv.network.handlers.udp;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import app.calls.NotificationsHelper;
import app.calls.network.NetworkManager;
import app.data.settings.ProfileManager;
import app.data.settings.Registry;
import app.network.udp.handler.UdpConnectionHandler;

/**
 * Foreground service that keeps the app running while UDP servers are enabled. It registers itself
 * with the UDP handler, which clears {@link #running} once the last server is disabled or its
 * thread stops; the service then leaves the foreground and stops.
 */
public final class KeepAliveService extends Service {
    public static final int NOTIFICATION_ID = 400;

    public volatile boolean running;
    // Set by the handler while a call is accepted, cleared when it is dismissed.
    public volatile boolean stopRequested;
    public volatile UdpConnectionHandler networkRef;

    public void setNetworkRef(UdpConnectionHandler handler) {
        networkRef = handler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceCompat.startForeground(this, NOTIFICATION_ID, NotificationsHelper.INSTANCE.buildServiceNotification(this),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        ProfileManager manager = Registry.networkManager;
        if (manager instanceof NetworkManager && ((NetworkManager) manager).connectionManager instanceof UdpConnectionHandler) {
            UdpConnectionHandler handler = (UdpConnectionHandler) ((NetworkManager) manager).connectionManager;
            handler.keepAliveService = this;
            setNetworkRef(handler);
        }
        if (!running) {
            running = true;
            new Thread(this::waitForStop, "KeepAliveServiceThread").start();
        }
        return START_STICKY;
    }

    private void waitForStop() {
        while (running) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        running = false;
        UdpConnectionHandler handler = networkRef;
        if (handler != null && handler.keepAliveService == this) {
            handler.keepAliveService = null;
        }
        setNetworkRef(null);
        super.onDestroy();
    }
}
