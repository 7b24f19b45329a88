/*
 * Checks under Robolectric what the application's onCreate leaves behind and how its activity
 * callbacks track the foreground screen. The checked results are the Registry managers, the
 * connectivity receiver, four notification channels, the stored version and the crash handler.
 * Robolectric runs onCreate before each test body. Two tests call it again, and each of those
 * calls installs another network manager, so the test keeps them and tearDown stops each one. The
 * tracker fields are static on Application and outlive a single test, so the tracker test resets
 * the ones it counts on before it starts.
 */
package ru.solnorix.vdv;

import static intercom.standin.IntercomStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.dropRoomInvalidationServiceAnswer;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;


import app.calls.UIManagerImpl;
import app.calls.network.NetworkManager;
import app.data.settings.Registry;
import app.network.CrashHandler;
import app.storage.AppPreferences;
import app.storage.StorageManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.widget.WidgetProvider;

/** Application.onCreate as Android runs it from the manifest, and its activity tracker. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    /**
     * The value onCreate is expected to end up storing under the "VERSION" preference; the tests
     * compare it exactly.
     */
    private static final String VERSION = "1.0.1-dev10";
    /**
     * The instance Robolectric built from the manifest, cast to the app's own class so that its
     * static tracker fields and onCreate can be reached.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * Only the managers from extra onCreate calls go here; the one installed by Robolectric's own
     * start is not stopped by tearDown.
     */
    private final List<NetworkManager> extraManagers = new ArrayList<>();

    @Before
    public void setUp() {
        dropRoomInvalidationServiceAnswer();
    }

    @After
    public void tearDown() throws Exception {
        // For each collected manager, running is cleared on its connection manager before that
        // connection manager's channel is closed.
        for (NetworkManager manager : extraManagers) {
            manager.connectionManager.running = false;
            manager.connectionManager.channel.close();
        }
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Compares by identity with Application.connectivityReceiver, so another receiver of the same
     * class would not count as registered.
     */
    private boolean receiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() == Application.connectivityReceiver) return true;
        }
        return false;
    }

    @Test
    public void onCreateSetsUpManagersChannelsVersionAndCrashHandler() throws Exception {
        // onCreate publishes the application as the static context and fills Registry with the
        // concrete storage, UI and network managers.
        assertSame(app, Application.context);
        assertTrue(Registry.storageManager instanceof StorageManagerImpl);
        assertTrue(Registry.uiManager instanceof UIManagerImpl);
        assertTrue(Registry.networkManager instanceof NetworkManager);
        assertTrue(receiverRegistered());
        assertEquals(4, notifications().getNotificationChannels().size());
        // The version is written some time after onCreate returns, so the test polls for up to
        // 5000 ms instead of reading once.
        assertTrue(waitFor(5000, () -> VERSION.equals(AppPreferences.preferences.getString("VERSION", ""))));
        assertSame(CrashHandler.INSTANCE, Thread.getDefaultUncaughtExceptionHandler());
    }

    /** A start with the same stored version leaves the channels alone; another version recreates them. */
    @Test
    public void channelsAreCreatedAgainOnlyAfterAnUpdate() throws Exception {
        // Deleting every channel first means the count after each onCreate shows only what that
        // one call created.
        for (NotificationChannel channel : notifications().getNotificationChannels()) {
            notifications().deleteNotificationChannel(channel.getId());
        }
        // When the stored version equals the current one, onCreate must skip channel creation, so
        // the count stays 0.
        AppPreferences.preferences.edit().putString("VERSION", VERSION).commit();
        app.onCreate();
        // Each onCreate installs a fresh network manager; it is kept so that tearDown can shut it
        // down.
        extraManagers.add((NetworkManager) Registry.networkManager);
        assertEquals(0, notifications().getNotificationChannels().size());

        // An older stored value such as "1.0.0" counts as an update: all four channels come back,
        // and the preference is rewritten to the current version.
        AppPreferences.preferences.edit().putString("VERSION", "1.0.0").commit();
        app.onCreate();
        extraManagers.add((NetworkManager) Registry.networkManager);
        assertEquals(4, notifications().getNotificationChannels().size());
        assertTrue(waitFor(5000, () -> VERSION.equals(AppPreferences.preferences.getString("VERSION", ""))));
    }

    /** The tracker records the screen, tells the UI manager (which refreshes the widget) and keeps the receiver. */
    @Test
    public void activityTrackerSetsScreenAndReregistersTheConnectivityReceiver() {
        // A new process starts with no activities; this JVM's earlier tests left theirs alive.
        Application.activityCount = 0;
        Application.resumed = false;
        Application.currentScreen = Application.ForegroundScreen.NONE;
        Application.receiverUnregistered = false;
        // setup() runs create, start and resume, so the count becomes 1 and resumed is true; a
        // plain Activity is not one of the tracked screens, so currentScreen stays NONE.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, Application.activityCount);
        assertEquals(Application.ForegroundScreen.NONE, Application.currentScreen);
        assertTrue(Application.resumed);

        // Finishing before the lifecycle steps makes the destroy a real finish, and clearing the
        // broadcasts first leaves only those sent while stopping.
        first.get().finish();
        shadowOf(app).clearBroadcastIntents();
        // Stopping the only activity leaves the foreground and sends the widget update; destroying
        // it brings the count to 0 and unregisters the connectivity receiver.
        first.pause().stop().destroy();
        assertFalse(Application.resumed);
        assertTrue(widgetUpdated());
        assertEquals(0, Application.activityCount);
        assertFalse(receiverRegistered());

        // Opening MainActivity afterwards sets the screen to MAIN and registers the same receiver
        // instance again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Application.ForegroundScreen.MAIN, Application.currentScreen);
        assertTrue(receiverRegistered());
    }

    // Whether the UI manager left the foreground (it refreshes the widget then) since the last clear.
    private boolean widgetUpdated() {
        // ORs over every recorded broadcast, so a single intent that matches both the update
        // action and the WidgetProvider component is enough.
        boolean widgetUpdate = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            widgetUpdate |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                    && WidgetProvider.class.getName().equals(intent.getComponent().getClassName());
        }
        return widgetUpdate;
    }

    /**
     * Moving to another of the app's screens keeps it in front. The home button pauses and stops the
     * screen without finishing it: the app is in the background until it is back.
     */
    @Test
    public void onlyAStopWithNoScreenResumedLeavesTheForeground() {
        // Reset, because an activity left resumed by an earlier test would otherwise make the
        // tracker's state wrong.
        Application.resumed = false;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Application.ForegroundScreen.MAIN, Application.currentScreen);
        shadowOf(app).clearBroadcastIntents();
        // Pausing clears resumed and the screen at once, even though no other screen has been
        // resumed yet.
        main.pause();
        assertFalse(Application.resumed);
        assertEquals(Application.ForegroundScreen.NONE, Application.currentScreen);
        // The second activity resumes before main stops, as in a move within the app, so main's
        // stop finds a screen resumed and no widget update is sent.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        main.stop();
        assertFalse(widgetUpdated());

        // This time nothing is resumed when other stops, so the app leaves the foreground and the
        // widget update broadcast appears.
        other.pause().stop();
        assertTrue(widgetUpdated());
        // Coming back through restart and resume sets the screen to MAIN again.
        main.restart().resume();
        assertEquals(Application.ForegroundScreen.MAIN, Application.currentScreen);
    }
}
