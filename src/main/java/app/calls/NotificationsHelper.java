/*
 * Builds and posts the app's system notifications: a persistent service notification, an
 * incoming-call notification with accept and dismiss actions, and an error notification with
 * vibration and lights. Each builder first calls its matching create*Channel method, so that when
 * isAtLeastOreo() returns true the channel id the builder names already exists; builder and
 * channel use the same string id. Posting uses fixed ids, 300 for calls and 100 for errors, so a
 * later post replaces the earlier notification of that kind. The call path checks
 * areNotificationsEnabled before posting and wakes the screen when it is off.
 */
package app.calls;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.logging.Logger;
import app.util.AndroidVersionUtils;
import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.Application;
import ru.solnorix.vdv.ui.audio_call.AudioCallActivity;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.manager.NotificationActionReceiver;

public final class NotificationsHelper {
    /**
     * Static-only helper; this instance holds no state, and every method is called through the
     * class.
     */
    public static final NotificationsHelper INSTANCE = new NotificationsHelper();

    /**
     * Returns true unless the platform reports notifications as blocked. It uses
     * NotificationManagerCompat on API 24 and later, and the app-op check below on older
     * platforms.
     */
    public static boolean areNotificationsEnabled() {
        boolean areNotificationsEnabled;
        Application.AppHelper appHelper = Application.companion;
        Context context = appHelper.getContext();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        Intrinsics.checkNotNullExpressionValue(notificationManagerCompat, "from(Application.applicationContext)");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        } else {
            // Older platforms: query the notification app-op through reflection
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String packageName = context.getApplicationContext().getPackageName();
            int uid = applicationInfo.uid;
            try {
                Class<?> cls = Class.forName(AppOpsManager.class.getName());
                // Looks up checkOpNoThrow(int op, int uid, String package) and the
                // OP_POST_NOTIFICATION constant; the field is static, so the argument passed to
                // get is ignored.
                Method method = cls.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field declaredField = cls.getDeclaredField("OP_POST_NOTIFICATION");
                int op = ((Integer) declaredField.get(Integer.class)).intValue();
                // Any mode other than MODE_ALLOWED, such as ignored or errored, counts as
                // notifications being off.
                if (((Integer) method.invoke(appOpsManager, Integer.valueOf(op), Integer.valueOf(uid), packageName)).intValue() != AppOpsManager.MODE_ALLOWED) {
                    return false;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException ignored) {
            }
            areNotificationsEnabled = true;
        }
        return areNotificationsEnabled;
    }

    /**
     * Builds, without posting, the quiet notification for the service channel; tapping it opens
     * MainActivity.
     */
    public static Notification buildServiceNotification(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        createServiceChannel(context);
        // Request code 400 keeps this PendingIntent separate from the error notification's
        // MainActivity intent, which has the same target but uses code 100.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 400, new Intent(context, MainActivity.class), AndroidVersionUtils.isMarshmallowOrLater() ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ru.solnorix.myvizit.notifications.service");
        builder.setContentTitle(context.getString(R.string.notification_channel_service));
        builder.setSmallIcon(R.drawable.icon_notification);
        builder.setContentIntent(contentIntent);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "Builder(context, SERVICE\u2026ONE)\n            .build()");
        return notification;
    }

    /**
     * Posts the incoming-call notification for serverId. Returns true only when notifications are
     * enabled and a NotificationManager was obtained. When accepted is true, the accept button is
     * left out.
     */
    public static boolean showAudioCallNotification(int serverId, String serverAlias, boolean accepted) {
        Object systemService;
        Logger.Importance importance = Logger.Importance.MEDIUM;
        Intrinsics.checkNotNullParameter(serverAlias, "serverAlias");
        Application.AppHelper appHelper = Application.companion;
        createAudioChannel(appHelper.getContext());
        PowerManager powerManager = (PowerManager) appHelper.getContext().getSystemService(Context.POWER_SERVICE);
        // Acts only when the screen is not interactive: the wake lock is taken with a 5000 ms
        // timeout, so it is released by itself without a release call.
        if (powerManager != null && !powerManager.isInteractive()) {
            powerManager.newWakeLock(268435482, ":ScreenOnWakeLock").acquire(5000L);
        }
        // Each action gets its own copy of this Intent. Request codes 0 and 1 keep the accept and
        // dismiss broadcasts as separate PendingIntents; FLAG_UPDATE_CURRENT (0x8000000) puts this
        // call's SERVER_ID into a PendingIntent kept from an earlier call.
        Intent intent = new Intent(appHelper.getContext(), NotificationActionReceiver.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appHelper.getContext(), "ru.solnorix.myvizit.notifications.audio");
        builder.setContentTitle(appHelper.getContext().getString(R.string.notification_incoming_call));
        builder.setContentText(serverAlias);
        builder.setSmallIcon(R.drawable.icon_in_call);
        Intrinsics.checkNotNullExpressionValue(builder, "Builder(\n            App\u2026(R.drawable.icon_in_call)");
        // Stays null unless the system service is a NotificationManager, which is what leads to
        // the null branches below.
        Object managerService = null;
        if (!accepted) {
            // The action label is set only when isAtLeastNougat() returns true; otherwise it is null.
            builder.addAction(R.drawable.icon_in_call, AndroidVersionUtils.isAtLeastNougat() ? appHelper.getContext().getString(R.string.acceptCall) : null, PendingIntent.getBroadcast(appHelper.getContext(), 0, new Intent(intent).putExtra("ACTION", "ACCEPT_CALL").putExtra("SERVER_ID", serverId), (AndroidVersionUtils.isMarshmallowOrLater() ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT));
            Intrinsics.checkNotNullExpressionValue(builder, "builder.addAction(\n     \u2026          )\n            )");
        }
        // Dismiss is added in both cases, so the notification always carries this action.
        builder.addAction(R.drawable.icon_missed_call, AndroidVersionUtils.isAtLeastNougat() ? appHelper.getContext().getString(R.string.dismissCall) : null, PendingIntent.getBroadcast(appHelper.getContext(), 1, new Intent(intent).putExtra("ACTION", "DISMISS_CALL").putExtra("SERVER_ID", serverId), (AndroidVersionUtils.isMarshmallowOrLater() ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT));
        Intrinsics.checkNotNullExpressionValue(builder, "builder.addAction(\n     \u20260\n            )\n        )");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Priority, visibility and category apply on platforms without channels; with channels,
        // the audio channel's high importance and public lock-screen visibility decide instead.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setTicker("Incoming call");
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        Intent callIntent = new Intent(appHelper.getContext(), AudioCallActivity.class);
        int immutableFlag = PendingIntent.FLAG_IMMUTABLE;
        // immutableFlag is added only when isMarshmallowOrLater() returns true. The other PendingIntents in this
        // class follow the same rule.
        builder.setContentIntent(PendingIntent.getActivity(appHelper.getContext(), 3, callIntent, !AndroidVersionUtils.isMarshmallowOrLater() ? 0 : immutableFlag));
        // Ongoing, so the user can't swipe it away; it stays until it is cancelled under id 300 or
        // replaced.
        builder.setOngoing(true);
        boolean shown = false;
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "builder\n            .set\u2026rue)\n            .build()");
        if (areNotificationsEnabled()) {
            systemService = appHelper.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (systemService instanceof NotificationManager) {
                managerService = systemService;
            }
            NotificationManager notificationManager = (NotificationManager) managerService;
            if (notificationManager != null) {
                // With the fixed id 300, a second incoming call replaces the first notification
                // instead of stacking.
                notificationManager.notify(300, notification);
            } else {
                Logger.INSTANCE.log("NotificationsHelper#showAudioCallNotification", "Can't show audio call notification - notification manager is null", importance, true);
            }
            if (notificationManager != null) {
                shown = true;
            }
            return shown;
        } else {
            Logger.INSTANCE.log("NotificationsHelper#showAudioCallNotification", "Can't show audio call notification - notifications are disabled", importance, true);
            return false;
        }
    }

    /**
     * Posts an error notification with the given title and message that opens MainActivity when
     * tapped. No enabled check is made, and nothing is posted when no NotificationManager is
     * available.
     */
    public static void showErrorNotification(Context context, String title, String message) {
        long duration;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        createErrorChannel(context);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 100, new Intent(context, MainActivity.class), (AndroidVersionUtils.isMarshmallowOrLater() ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ru.solnorix.myvizit.notifications.errors");
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_error);
        // Fills the vibration pattern by index with 0, 500, 250, 500, 250. The first entry is the
        // delay before vibrating, then on and off periods alternate, which gives two 500 ms pulses
        // separated by 250 ms pauses.
        long[] pattern = new long[5];
        for (int i = 0; i < 5; i++) {
            if (i != 0) {
                if (i == 1) {
                    duration = 500;
                } else if (i == 2) {
                    duration = 250;
                } else if (i != 3) {
                    duration = i != 4 ? 0 : 250;
                } else {
                    duration = 500;
                }
            } else {
                duration = 0;
            }
            pattern[i] = duration;
        }
        builder.setVibrate(pattern);
        builder.setCategory(NotificationCompat.CATEGORY_ERROR);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(contentIntent);
        // Red light, on for 1000 ms and off for 1000 ms, where the device has a notification
        // light.
        builder.setLights(Color.RED, 1000, 1000);
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "Builder(\n            con\u2026000)\n            .build()");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // With the fixed id 100, each new error replaces the previous one.
            notificationManager.notify(100, notification);
        }
    }

    /**
     * Creates the high-importance channel used by incoming-call notifications, and does nothing
     * when isAtLeastOreo() returns false.
     */
    public static void createAudioChannel(Context context) {
        Object systemService;
        if (AndroidVersionUtils.isAtLeastOreo()) {
            // The channel itself is silent and does not vibrate.
            NotificationChannel channel = new NotificationChannel("ru.solnorix.myvizit.notifications.audio", context.getString(R.string.notification_channel_audio), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.enableVibration(false);
            // The full content shows on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The guarded cast means a missing or different service just skips channel creation.
            NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Creates the default-importance channel that buildServiceNotification names.
     */
    public static void createServiceChannel(Context context) {
        Object systemService;
        if (AndroidVersionUtils.isAtLeastOreo()) {
            // Without sound or badge, the ongoing service
            // notification stays unobtrusive.
            NotificationChannel channel = new NotificationChannel("ru.solnorix.myvizit.notifications.service", context.getString(R.string.notification_channel_service), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Creates the high-importance error channel, shown in full on the lock screen; unlike the
     * audio channel, it leaves the sound at its default.
     */
    public static void createErrorChannel(Context context) {
        if (AndroidVersionUtils.isAtLeastOreo()) {
            NotificationChannel notificationChannel = new NotificationChannel("ru.solnorix.myvizit.notifications.errors", context.getString(R.string.notification_channel_error), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Creates a high-importance messages channel with vibration, lights and public lock-screen
     * visibility turned on.
     */
    public static void createMessagesChannel(Context context) {
        if (AndroidVersionUtils.isAtLeastOreo()) {
            NotificationChannel channel = new NotificationChannel("ru.solnorix.myvizit.notifications.messages", context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.enableLights(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
