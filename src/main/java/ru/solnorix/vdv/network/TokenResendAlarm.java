package ru.solnorix.vdv.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.settings.Registry;

/**
 * Receiver of the one-shot exact alarm set by NetworkManager.scheduleFcmTokenResend: re-runs the
 * token resend, which also sets the next alarm.
 */
public final class TokenResendAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Registry.networkManager.connect();
    }
}
