/*
 * Handles the status broadcast of a PackageInstaller session: when the installer needs the user's
 * confirmation it opens the confirmation screen it supplied, on success it starts MainActivity,
 * and for any other status it logs the installer's message and shows an error notification titled
 * with the update string.
 */
package ru.solnorix.vdv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.calls.NotificationsHelper;
import app.logging.Logger;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.MainActivity;

public final class InstallReceiver extends BroadcastReceiver {

    public final String tag = "InstallReceiver";

    // this callback will catch the instructions
    // for installation
    @Override
    public void onReceive(Context context, Intent intent) {
        // The same HIGH importance is used for the log in each of the three branches.
        Logger.Importance importance = Logger.Importance.HIGH;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        // A missing status extra also falls into the STATUS_PENDING_USER_ACTION case.
        switch (intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_PENDING_USER_ACTION)) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent userActionIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // Activity, and starting an activity from such a context without it throws.
                Intent activityIntent = userActionIntent != null
                        ? userActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        : null;
                // Without the confirmation intent there is nothing to start (startActivity(null) throws).
                if (activityIntent != null) {
                    context.startActivity(activityIntent);
                }
                Logger.debugOnlyWithDefaults(Logger.INSTANCE, tag, "PENDING_ACTION", importance, false, 8);
                break;
            case PackageInstaller.STATUS_SUCCESS:
                Logger.debugOnlyWithDefaults(Logger.INSTANCE, tag, "SUCCESS", importance, false, 8);
                // Started in a new task for the same reason, since the receiver has no activity of
                // its own.
                context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            // Covers every failure status, such as an aborted or invalid install, and any status
            // not matched above.
            default:
                String errorMessage = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                // If the installer sent no status message, checkNotNull throws here, before the
                // log and the notification.
                Intrinsics.checkNotNull(errorMessage);
                Logger.INSTANCE.log(tag, errorMessage, importance, true);
                NotificationsHelper notifier = NotificationsHelper.INSTANCE;
                String title = context.getString(R.string.update);
                Intrinsics.checkNotNullExpressionValue(title, "context.getString(R.string.update)");
                String message = context.getString(R.string.updateFailedMessage);
                Intrinsics.checkNotNullExpressionValue(message, "context.getString(R.string.updateFailedMessage)");
                notifier.showErrorNotification(context, title, message);
        }
    }
}
