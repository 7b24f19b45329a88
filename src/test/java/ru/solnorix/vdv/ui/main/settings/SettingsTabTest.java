/*
 * Tests the Settings tab itself and provides the navigation helpers the other settings tests
 * import statically. openSettings and click drive the UI and drain the main looper. answer stands
 * in for the system: it finds a pending for-result intent by action or class name and delivers a
 * result to it. The tests check that the checkboxes and language label read from and write to the
 * settings store. They also check that a picked ringtone is stored with its title shown, and that
 * the log is handed to the copy service for a created document and can then be deleted.
 */
package ru.solnorix.vdv.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.idle;
import static ru.solnorix.vdv.ui.main.MainTestSupport.launch;
import static ru.solnorix.vdv.ui.main.MainTestSupport.openTab;
import static ru.solnorix.vdv.ui.main.MainTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.data.settings.Language;
import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.custom_views.SettingItemView;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.MainTestSupport;
import ru.solnorix.vdv.utils.FsHelper;

/** The Settings tab as MainActivity's bottom navigation opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest extends MainTestSupport {

    /**
     * Package-visible so the developer and screens tests reuse it. The cast fails at once if the
     * settings tab shows any other fragment.
     */
    static SettingsFragment openSettings(MainActivity activity) {
        // The device's media: every ringtone it is asked for can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return (SettingsFragment) openTab(activity, R.id.nav_settings);
    }

    /**
     * Clicks a view inside the fragment and drains the main looper, so any fragment or dialog the
     * click raises exists when this returns.
     */
    static void click(Fragment fragment, int id) {
        fragment.requireView().findViewById(id).performClick();
        idle();
    }

    /**
     * Reads the content text of a SettingItemView row, such as the chosen language or the ringtone
     * title.
     */
    static String content(View root, int id) {
        return ((SettingItemView) root.findViewById(id)).contentText.getText().toString();
    }

    /** Hands the result of the activity the fragment started last back to it, as the system does. */
    static void answer(Activity activity, String action, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult next;
        // Started intents are taken in order, and each one that doesn't match is dropped, so a
        // later answer cannot see it.
        while ((next = shadow.getNextStartedActivityForResult()) != null) {
            Intent request = next.intent;
            // An explicit intent may carry no action, so its component class name is used as the
            // key instead.
            String name = request.getAction() != null ? request.getAction() : request.getComponent().getClassName();
            if (action.equals(name)) {
                shadow.receiveResult(request, resultCode, data);
                idle();
                return;
            }
        }
        // Running out of started intents without a match fails the test rather than returning
        // quietly.
        throw new AssertionError("nothing started for " + action);
    }

    @Test
    public void checkBoxesAndLanguageLabelFollowTheStore() {
        SettingsStore store = Registry.storageManager;
        // The two checkboxes are set to opposite values, so a form that ignored the store would
        // show at least one of them wrong.
        store.setNotificationsEnabled(true);
        store.setWHRelationChangeAllowed(false);
        store.setLanguage(Language.Russian);
        // All three writes are awaited before launching, so the screen reads settled values.
        waitUntil("stored", () -> store.isNotificationsEnabled() && !store.isWHRelationChangeAllowed()
                && store.getLanguage() == Language.Russian);

        MainActivity activity = launch();
        View root = openSettings(activity).requireView();
        CheckBox notifications = root.findViewById(R.id.cbNotifications);
        CheckBox whRelation = root.findViewById(R.id.cbAllowChangingWHRelation);
        assertTrue(notifications.isChecked());
        assertFalse(whRelation.isChecked());
        assertEquals(activity.getString(R.string.languageRussian), content(root, R.id.itemLanguage));

        notifications.performClick();
        whRelation.performClick();
        waitUntil("toggles stored", () -> !store.isNotificationsEnabled() && store.isWHRelationChangeAllowed());
        // Reopening shows the stored values.
        root = openSettings(launch()).requireView();
        assertFalse(((CheckBox) root.findViewById(R.id.cbNotifications)).isChecked());
        assertTrue(((CheckBox) root.findViewById(R.id.cbAllowChangingWHRelation)).isChecked());
    }

    @Test
    public void ringtonePickerStoresUriAndTitle() {
        MainActivity activity = launch();
        SettingsFragment fragment = openSettings(activity);
        click(fragment, R.id.itemRingtone);
        // The default notification URI stands in for the user's pick, which lets RingtoneManager
        // give the title the row is expected to show.
        Uri picked = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent data = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked);
        answer(activity, RingtoneManager.ACTION_RINGTONE_PICKER, Activity.RESULT_OK, data);

        waitUntil("ringtone stored", () -> picked.toString().equals(Registry.storageManager.getRingtoneUri()));
        String title = RingtoneManager.getRingtone(activity, picked).getTitle(activity);
        // The row shows the ringtone's title, not its URI.
        assertEquals(title, content(fragment.requireView(), R.id.itemRingtone));
    }

    @Test
    public void logIsExportedToThePickedDocumentAndCleared() throws Exception {
        MainActivity activity = launch();
        File log = new File(FsHelper.getLogFilePath(activity));
        // A line is written so the log file exists to be exported and then deleted.
        Files.write(log.toPath(), "log line\n".getBytes(StandardCharsets.UTF_8));
        Uri target = Uri.parse("content://documents/exported.txt");

        SettingsFragment fragment = openSettings(activity);
        click(fragment, R.id.btExtractLog);
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, new Intent().setData(target));
        // ReceiversTest runs the copy itself.
        Intent service;
        // Skips any other started services until the file-copy one appears. A null means none was
        // started, which the assertion below catches.
        do {
            service = shadowOf(activity).getNextStartedService();
        } while (service != null && !service.getComponent().getClassName().endsWith("ExtractFileService"));
        assertNotNull(service);
        assertEquals(Uri.fromFile(log), service.getParcelableExtra("INPUT"));
        assertEquals(target, service.getParcelableExtra("OUTPUT"));

        // Clear must remove the log file itself, not only empty it.
        click(fragment, R.id.btClearLog);
        assertFalse(log.exists());
    }
}
