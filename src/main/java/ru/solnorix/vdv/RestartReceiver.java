/*
 * Reconnects the network manager on a broadcast when auto-start is allowed for this device and the
 * settings do not force foreground mode, then logs the event.
 */
package ru.solnorix.vdv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.settings.Registry;
import app.data.settings.ServiceSettings;
import app.logging.Logger;

import app.util.AndroidVersionUtils;

public final class RestartReceiver extends BroadcastReceiver {

    public final String tag = "AutoStartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context returns before the settings are read or anything is logged.
        if (context == null) {
            return;
        }

        final ServiceSettings serviceSettings = Registry.storageManager.getServiceSettings();
        if (AndroidVersionUtils.shouldAutoStart(context) && !serviceSettings.forceUsingForeground) {
            Registry.networkManager.connect();
        }

        Logger.logWithDefaults(Logger.INSTANCE, tag, "Device reboot or application updated", null, true, 4);
    }
}
