/*
 * Sets up process-wide state when the process starts, then follows activities to know which screen
 * is in front and whether the app is in the background. onCreate fills Registry with the storage,
 * UI and network managers, stores the application context statically, registers the lifecycle
 * tracker and the connectivity receiver, and creates notification channels when the stored version
 * is not the built one. The tracker's callbacks share the static flags below: created/destroyed
 * counts decide when the connectivity receiver is dropped or registered again, and
 * paused/resumed/stopped set the current screen and the UI manager's foreground and background
 * calls.
 */
package ru.solnorix.vdv;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.network.CrashHandler;
import app.network.NetworkChangeReceiver;
import app.data.settings.Registry;
import app.calls.network.NetworkManager;
import app.storage.AppPreferences;
import app.storage.StorageManagerImpl;
import app.calls.NotificationsHelper;
import app.calls.UIManagerImpl;
import app.logging.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.audio_call.AudioCallActivity;
import ru.solnorix.vdv.ui.main.MainActivity;

public final class Application extends android.app.Application {

    public final String logTag = "Application";

    public enum ForegroundScreen { MAIN, CALL, NONE }

    public static final class AppHelper {

        public AppHelper(DefaultConstructorMarker marker) {}

        /**
         * Unregisters the connectivity receiver only when no activity is left and
         * receiverRegistered is false; unregistering twice throws IllegalArgumentException, which
         * is ignored.
         * Registers it again when the next activity is created.
         */
        public static final void adjustActivityCount(AppHelper helper, int count) {
            // Example: with receiverRegistered false, the last activity is destroyed, so count
            // goes from 1 to 0 and the receiver is removed; the next onActivityCreated passes 1
            // and takes the else branch.
            if (count == 0 && !receiverRegistered) {
                try {
                    helper.getContext().unregisterReceiver(connectivityReceiver);
                } catch (IllegalArgumentException ex) {
                    // receiver is already unregistered
                }
                // Set even when unregisterReceiver threw, so the next created activity still
                // registers the receiver.
                receiverUnregistered = true;
            } else if (count > 0 && receiverUnregistered) {
                // The first activity after the last one went registers the receiver again.
                helper.getContext().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                receiverUnregistered = false;
            }
            // Stored after the receiver calls; a negative count, such as 0 - 1 = -1 from a destroy
            // with no counted activities, is clamped to 0.
            activityCount = count < 0 ? 0 : count;
        }

        public final void setScreen(ForegroundScreen foregroundScreen) {
            currentScreen = foregroundScreen;
        }

        public final Context getContext() {
            // context is filled only in onCreate; reading it earlier throws Kotlin's
            // UninitializedPropertyAccessException instead of returning null.
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
            }
            return context;
        }

        public final Context getAppContext() {
            return getContext();
        }
    }

    public void onCreate() {
        super.onCreate();

        String TAG = logTag + "#onCreate";
        Logger logger = Logger.INSTANCE;
        Logger.logWithDefaults(logger, TAG, "Entered application onCreate", null, false, 12);

        // The context is stored before the lifecycle callbacks are registered, because
        // adjustActivityCount reaches it through getContext when an activity is created.
        Context context = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(context, "applicationContext");
        Application.context = context;
        // The managers go into Registry before the tracker is registered, since its callbacks call
        // Registry.uiManager.
        StorageManagerImpl storageManager = new StorageManagerImpl();
        Registry.storageManager = storageManager;
        Registry.uiManager = new UIManagerImpl();
        Registry.networkManager = new NetworkManager();
        registerActivityLifecycleCallbacks(activityTracker);
        // Registered directly, leaving receiverUnregistered false; adjustActivityCount may remove
        // it later.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        SharedPreferences preferences = AppPreferences.preferences;
        // A null preferences object and a missing VERSION key both give an empty string, which is
        // handled as a fresh install.
        String currentVersion = preferences != null ? preferences.getString("VERSION", "") : null;
        if (currentVersion == null) {
            currentVersion = "";
        }

        // Both branches create the same four notification channels and store the built version,
        // differing only in the log text; when the stored version already matches, neither runs.
        if (currentVersion.length() == 0) {
            NotificationsHelper notifier = NotificationsHelper.INSTANCE;
            Intrinsics.checkNotNullParameter(this, "context");
            notifier.createErrorChannel(this);
            notifier.createMessagesChannel(this);
            notifier.createAudioChannel(this);
            notifier.createServiceChannel(this);
            storageManager.setVersion("1.0.1-dev10");
            Logger.logWithDefaults(logger, TAG, "Application installed with version: 1.0.1-dev10", null, false, 12);
        } else if (!Intrinsics.areEqual(currentVersion, "1.0.1-dev10")) {
            NotificationsHelper notifier = NotificationsHelper.INSTANCE;
            Intrinsics.checkNotNullParameter(this, "context");
            notifier.createErrorChannel(this);
            notifier.createMessagesChannel(this);
            notifier.createAudioChannel(this);
            notifier.createServiceChannel(this);
            storageManager.setVersion("1.0.1-dev10");
            Logger.logWithDefaults(logger, TAG, "Application's been updated to version: 1.0.1-dev10", null, false, 12);
        }

        getApplicationContext().getMainLooper().getThread().setName("MainThread");
        // CrashHandler receives uncaught exceptions from threads that have no handler of their
        // own.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.INSTANCE);
        Logger.logWithDefaults(logger, TAG, "Exiting application onCreate", null, false, 12);
    }

    /**
     * Both names refer to the same AppHelper instance.
     */
    public static final AppHelper companion = new AppHelper(null);
    public static final AppHelper Companion = companion;
    public static int activityCount;
    public static Context context;
    /**
     * Changed only through setScreen: NONE after any pause, MAIN or CALL when those activities
     * resume.
     */
    public static ForegroundScreen currentScreen = ForegroundScreen.NONE;
    /**
     * A single shared instance, so the object registered in onCreate is the one
     * adjustActivityCount removes or registers again.
     */
    public static final NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();
    public static boolean receiverRegistered;
    public static boolean receiverUnregistered;
    public static boolean resumed;
    // Set when the app leaves the front, and at start; the next resumed activity brings it back.
    public static boolean inBackground = true;
    /**
     * Example, MainActivity opening AudioCallActivity: Main pauses (resumed false, screen NONE),
     * Call resumes (screen CALL, resumed true, no foreground call since inBackground is false),
     * then Main stops and returns early because resumed is true. Pressing Home instead: pause,
     * then stop with resumed false, so inBackground turns true and enteredBackground runs.
     */
    public final ActivityLifecycleCallbacks activityTracker = new ActivityLifecycleCallbacks() {
        public void onActivityPaused(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");

            // Any pause clears the foreground screen; the next resumed activity sets it again. The app
            // leaves the front only when the activity stops with none resumed in its place.
            String TAG = logTag + "#onActivityPaused";

            Application.resumed = false;
            companion.setScreen(ForegroundScreen.NONE);
            Logger.logWithDefaults(Logger.INSTANCE, TAG, activity.getLocalClassName() + " paused", null, false, 12);
        }

        public void onActivityResumed(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");

            // Once set, further resumes are ignored until an activity pauses.
            if (Application.resumed) return;

            String TAG = logTag + "#onAcitvityResumed";

            // Any other activity leaves the screen as NONE but still counts as resumed.
            companion.setScreen(activity instanceof MainActivity ? ForegroundScreen.MAIN
                    : activity instanceof AudioCallActivity ? ForegroundScreen.CALL : ForegroundScreen.NONE);
            Application.resumed = true;
            Logger.logWithDefaults(Logger.INSTANCE, TAG, activity.getLocalClassName() + " resumed", null, false, 12);

            // Moving between the app's own screens is not coming back to it.
            if (!inBackground) return;
            inBackground = false;
            // Called once per return to the front, paired with enteredBackground in
            // onActivityStopped.
            Registry.uiManager.enteredForeground();
        }

        public void onActivityCreated(Activity activity, Bundle bundle) {
            Intrinsics.checkNotNullParameter(activity, "activity");

            AppHelper.adjustActivityCount(companion, activityCount + 1);
        }

        public void onActivityDestroyed(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");

            AppHelper.adjustActivityCount(companion, activityCount - 1);
        }

        public void onActivityStopped(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");

            // Stopped with none of the app's activities resumed in its place (the Home key): the app
            // has left the front.
            if (Application.resumed) return;
            inBackground = true;
            Registry.uiManager.enteredBackground();
        }
        public void onActivityStarted(Activity activity) {Intrinsics.checkNotNullParameter(activity, "activity");}
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(bundle, "outState");
        }
    };
}
