package ru.solnorix.vdv.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.data.settings.Registry;

/**
 * Hourly periodic work queued by NetworkManager.scheduleFcmTokenResend: re-runs the token resend
 * through the network manager.
 */
public final class TokenResendWork extends Worker {

    public TokenResendWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Registry.networkManager.connect();
        return Result.success();
    }
}
