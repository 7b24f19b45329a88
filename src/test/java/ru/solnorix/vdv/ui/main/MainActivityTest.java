/*
 * Launches MainActivity through the shared support class and checks the applied theme, tab
 * switching, the two startup dialogs and the runtime permission request. Theme and dialog flags
 * are written through Registry.storageManager and then polled with waitUntil before they are
 * relied on. Each launch reads the stored values, so a test stores a value first and launches
 * afterwards. Dialogs are found through ShadowAlertDialog, which keeps the latest dialog shown.
 */
package ru.solnorix.vdv.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.currentFragment;
import static ru.solnorix.vdv.ui.main.MainTestSupport.idle;
import static ru.solnorix.vdv.ui.main.MainTestSupport.launch;
import static ru.solnorix.vdv.ui.main.MainTestSupport.nav;
import static ru.solnorix.vdv.ui.main.MainTestSupport.openTab;
import static ru.solnorix.vdv.ui.main.MainTestSupport.waitUntil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.util.TypedValue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;

import app.data.settings.Registry;
import app.data.settings.Theme;
import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.bookmarks.BookmarksFragment;
import ru.solnorix.vdv.ui.main.dialogs.DialogsFragment;
import ru.solnorix.vdv.ui.main.home.HomeFragment;
import ru.solnorix.vdv.ui.main.settings.SettingsFragment;
import ru.solnorix.vdv.ui.main.visitors.VisitorsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainTestSupport {

    /**
     * Resolves generalTextColor through the activity's theme, failing if the theme does not define
     * it, and returns the packed ARGB value held in data.
     */
    private static int generalTextColor(MainActivity activity) {
        TypedValue value = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(R.attr.generalTextColor, value, true));
        return value.data;
    }

    @Test
    public void opensOnHomeWithTheStoredTheme() {
        // Each row pairs a stored theme with the text colour its style must resolve to; with no
        // night qualifier, None resolves the same as Light.
        Object[][] themes = {
                {Theme.Light, 0xFF202020}, {Theme.Grey, 0xFF303030}, {Theme.DarkerGrey, 0xFFE0E0E0},
                {Theme.Dark, 0xFFFFFFFF}, {Theme.None, 0xFF202020} // None follows the (day) night mode
        };
        for (Object[] entry : themes) {
            Theme theme = (Theme) entry[0];
            Registry.storageManager.setTheme(theme);
            // Launching before the value is stored could make the activity read the previous
            // theme.
            waitUntil("theme stored", () -> Registry.storageManager.getTheme() == theme);
            MainActivity activity = launch();
            // The theme name is the assertion message, so a failure names the row that broke.
            assertEquals(theme.name(), (int) entry[1], generalTextColor(activity));
            assertNotNull(activity.findViewById(R.id.nav_view));
            assertEquals(R.id.nav_main, nav(activity).getCurrentDestination().getId());
            assertTrue(currentFragment(activity) instanceof HomeFragment);
        }
        // The loop ended with None stored, so under the +night qualifier the launch must resolve
        // the dark-mode white text.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(0xFFFFFFFF, generalTextColor(launch()));
    }

    @Test
    public void tabsSwitchDestinationsAndReselectDoesNothing() {
        MainActivity activity = launch();
        assertTrue(openTab(activity, R.id.nav_visitors) instanceof VisitorsFragment);
        assertTrue(openTab(activity, R.id.nav_bookmarks) instanceof BookmarksFragment);
        assertTrue(openTab(activity, R.id.nav_saved_dialogs) instanceof DialogsFragment);
        // The device's media: the default ringtone that Settings shows can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(openTab(activity, R.id.nav_settings) instanceof SettingsFragment);
        assertTrue(openTab(activity, R.id.nav_main) instanceof HomeFragment);

        openTab(activity, R.id.nav_visitors);
        // Selecting the visitors tab a second time must leave both the back-stack depth and the
        // fragment instance unchanged.
        int depth = nav(activity).getCurrentBackStack().getValue().size();
        Object shown = currentFragment(activity);
        openTab(activity, R.id.nav_visitors);
        assertEquals(depth, nav(activity).getCurrentBackStack().getValue().size());
        assertTrue(shown == currentFragment(activity));
    }

    @Test
    public void xiaomiDialogNeverStoresTheFlag() {
        // With this system property set and the app op set to ignored for this uid and package,
        // the launch shows the dialog that offers the "never" button.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppOpsManager appOps = Shadow.extract(context.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(10020, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);

        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog.findViewById(R.id.btNever));
        assertTrue(dialog.isShowing());
        // Pressing "never" closes the dialog and clears the stored flag; the flag is polled
        // because it is written after the click returns.
        dialog.findViewById(R.id.btNever).performClick();
        idle();
        assertFalse(dialog.isShowing());
        waitUntil("flag stored", () -> !Registry.storageManager.isShowXiaomiDialog());

        // Once stored, the next start shows no dialog.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notificationsDialogOpensAppSettingsOrIsSilenced() {
        Context context = RuntimeEnvironment.getApplication();
        // With notifications disabled for the app, launch shows the notifications dialog.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);

        MainActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog.findViewById(R.id.btYes));
        dialog.findViewById(R.id.btYes).performClick();
        Intent started;
        // Other starts may be queued before the settings one, so the loop skips them until the
        // app-details action is found or the queue is empty.
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction()));
        assertNotNull(started);
        // The settings screen is opened for this app, using a "package:" URI built from its
        // package name.
        assertEquals("package:" + context.getPackageName(), started.getDataString());
        assertFalse(dialog.isShowing());

        // "Later" only closes it; it is back on the next start, until "never" is pressed.
        launch();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btLater).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // "Later" keeps the flag set, which is why the next launch shows the dialog again.
        assertTrue(Registry.storageManager.isShowNotificationsDialog());
        launch();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btNever).performClick();
        waitUntil("flag stored", () -> !Registry.storageManager.isShowNotificationsDialog());
    }

    /** Once the user has granted the runtime permissions, later starts ask for nothing. */
    @Test
    public void grantedPermissionsAreNotAskedForAgain() {
        // The first launch asks for RECORD_AUDIO first; once all four permissions are granted, a
        // launch requests nothing at all.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(launch()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.SET_ALARM, Manifest.permission.VIBRATE);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }
}
