/*
 * Exercises the language, theme, database, contacts and about screens that the Settings tab opens,
 * inside a Robolectric MainActivity. The language and theme tests keep the ActivityController so
 * they can follow the activity across recreation. They also read the bottom-navigation tab label
 * to see which language the views actually use. The database test seeds a message, a visitor and a
 * recording file, then confirms each delete dialog and watches the other tabs' lists empty. Tests
 * that switch language restore the default Locale in finally.
 */
package ru.solnorix.vdv.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.count;
import static ru.solnorix.vdv.ui.main.MainTestSupport.currentFragment;
import static ru.solnorix.vdv.ui.main.MainTestSupport.idle;
import static ru.solnorix.vdv.ui.main.MainTestSupport.launch;
import static ru.solnorix.vdv.ui.main.MainTestSupport.openTab;
import static ru.solnorix.vdv.ui.main.MainTestSupport.waitUntil;
import static ru.solnorix.vdv.ui.main.settings.SettingsTabTest.click;
import static ru.solnorix.vdv.ui.main.settings.SettingsTabTest.openSettings;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Locale;

import app.data.settings.Language;
import app.data.settings.Message;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.data.settings.Theme;
import app.data.settings.Visitor;
import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.MainTestSupport;
import ru.solnorix.vdv.utils.FsHelper;

/** Language, themes, database, contacts and about, each opened from the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends MainTestSupport {

    /**
     * Clicks the given Settings entry and returns whatever fragment that navigation left on top.
     */
    private static Fragment open(MainActivity activity, int item) {
        click(openSettings(activity), item);
        return currentFragment(activity);
    }

    /**
     * Unlike launch, this hands back the controller. The recreation waits compare controller.get()
     * with the activity they started on to see a new instance.
     */
    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** The label an unselected tab shows, or null if it shows none. */
    private static String tabLabel(MainActivity activity, int item) {
        // The Material navigation item keeps its text in this library-defined child view. Looking
        // it up inside the item view picks that one tab's label.
        TextView label = activity.findViewById(item).findViewById(com.google.android.material.R.id.navigation_bar_item_small_label_view);
        return label.isShown() ? label.getText().toString() : null;
    }

    @Test
    public void languageIsStoredAndTheActivityRecreatedWithIt() {
        // The default Locale is put back in finally, so a failure partway through still restores
        // it for later tests.
        Locale before = Locale.getDefault();
        try {
            ActivityController<MainActivity> controller = start();
            MainActivity activity = controller.get();
            View root = open(activity, R.id.itemLanguage).requireView();
            // Nothing stored yet: the device language (English here) is the checked one.
            assertTrue(((RadioButton) root.findViewById(R.id.rbEnglish)).isChecked());
            root.findViewById(R.id.rbRussian).performClick();
            waitUntil("language stored", () -> Registry.storageManager.getLanguage() == Language.Russian);
            // Storing the language and recreating the activity are awaited separately, since each
            // finishes after the click.
            waitUntil("recreated", () -> controller.get() != activity);
            assertEquals("ru", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
            // The visitors tab showing its Russian label proves the new resources reached the
            // views, not only the configuration.
            assertEquals("Посетители", tabLabel(controller.get(), R.id.nav_visitors));
            // Reopened, the stored language is the checked one.
            root = open(controller.get(), R.id.itemLanguage).requireView();
            assertTrue(((RadioButton) root.findViewById(R.id.rbRussian)).isChecked());
            root.findViewById(R.id.rbEnglish).performClick();
            // Only the label is awaited here, and its change back to English also shows a second
            // recreation took effect.
            waitUntil("English again", () -> "Visitors".equals(tabLabel(controller.get(), R.id.nav_visitors)));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void deviceLanguageChosenAfterEnglishIsTheDevicesOwn() {
        // The qualifiers make the device Russian. English is chosen first so that picking Device
        // afterwards has a visible effect: the labels must turn back to Russian.
        Locale before = Locale.getDefault();
        try {
            ActivityController<MainActivity> controller = start();
            open(controller.get(), R.id.itemLanguage).requireView().findViewById(R.id.rbEnglish).performClick();
            waitUntil("English", () -> "Visitors".equals(tabLabel(controller.get(), R.id.nav_visitors)));
            open(controller.get(), R.id.itemLanguage).requireView().findViewById(R.id.rbDevice).performClick();
            waitUntil("device language stored", () -> Registry.storageManager.getLanguage() == Language.Device);
            waitUntil("device language shown", () -> "Посетители".equals(tabLabel(controller.get(), R.id.nav_visitors)));
            assertEquals("ru", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void themeIsStoredAndTheActivityRecreatedWithIt() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        View root = open(activity, R.id.itemThemes).requireView();
        // With no theme stored, the None button is the checked one.
        assertTrue(((RadioButton) root.findViewById(R.id.rbNone)).isChecked());
        root.findViewById(R.id.rbDark).performClick();
        waitUntil("theme stored", () -> Registry.storageManager.getTheme() == Theme.Dark);
        waitUntil("recreated", () -> controller.get() != activity);
        root = open(controller.get(), R.id.itemThemes).requireView();
        assertTrue(((RadioButton) root.findViewById(R.id.rbDark)).isChecked());

        // The darker grey swatch is a separate view from the radio buttons. Clicking it on the
        // reopened screen must store its own theme value.
        root.findViewById(R.id.themeDarkerGrey).performClick();
        waitUntil("theme stored", () -> Registry.storageManager.getTheme() == Theme.DarkerGrey);
    }

    /**
     * Opens the database screen, presses one delete button and confirms the dialog it raises. The
     * dialog is asserted to be showing, so a button that deletes without asking fails here.
     */
    private static void confirm(MainActivity activity, int button) {
        View root = open(activity, R.id.itemDatabase).requireView();
        root.findViewById(button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btOk).performClick();
        idle();
    }

    @Test
    public void databaseDeletesMessagesVisitorsAndRecordingsAfterConfirmation() throws Exception {
        MainActivity activity = launch();
        // Both records are saved through the store before their tabs are opened, so each list
        // shows them on first display.
        Registry.storageManager.saveMessage(new Message(1, "10.0.0.1", "2026.01.01 10:00", "aGk=", Message.MessageType.Text, false));
        Registry.storageManager.saveVisitor(new Visitor(0, "10.0.0.7", "2026.01.01 10:00", Visitor.Outcome.DoorOpened, "Bob", null));
        // The recording goes into the records directory, which the delete-dialogs action is
        // expected to clear.
        File records = new File(FsHelper.getRecordsDirPath(activity));
        records.mkdirs();
        File recording = new File(records, "dialog.wav");
        recording.createNewFile();

        // Cancel closes the dialog and keeps the messages.
        open(activity, R.id.itemDatabase).requireView().findViewById(R.id.btDeleteAllMessages).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btCancel).performClick();
        idle();
        // Cancel must leave the message in place, so the feed still lists one row.
        RecyclerView messages = openTab(activity, R.id.nav_main).requireView().findViewById(R.id.rvMessages);
        waitUntil("message shown", () -> count(messages) == 1);

        confirm(activity, R.id.btDeleteAllMessages);
        // The tab is reopened and its list looked up again rather than reusing the earlier
        // RecyclerView reference.
        RecyclerView feed = openTab(activity, R.id.nav_main).requireView().findViewById(R.id.rvMessages);
        waitUntil("messages deleted", () -> count(feed) == 0);

        RecyclerView visitors = openTab(activity, R.id.nav_visitors).requireView().findViewById(R.id.rvVisitors);
        waitUntil("visitor shown", () -> count(visitors) == 1);
        confirm(activity, R.id.btDeleteAllVisitors);
        RecyclerView list = openTab(activity, R.id.nav_visitors).requireView().findViewById(R.id.rvVisitors);
        waitUntil("visitors deleted", () -> count(list) == 0);

        // Deleting dialogs is checked by the recording file being gone right after confirm drains
        // the looper.
        confirm(activity, R.id.btDeleteAllDialogs);
        assertFalse(recording.exists());
    }

    @Test
    public void contactsShowServersWithAPhoneAndDialOnTap() {
        // Three servers: a full one, one whose phone is a single space, and one with an empty
        // alias. The second shows that a whitespace-only phone counts as blank.
        String[][] servers = {{"Gate", "+70001112233"}, {"Yard", " "}, {"", "+70009998877"}};
        for (int i = 0; i < servers.length; i++) {
            // Copied into an effectively final local for the lambda. Ids start at 0, while the
            // screen numbers servers from 1.
            int id = i;
            Registry.storageManager.addServer(new ServerProfile(id, servers[i][0], "127.0.0.1", "", 13337,
                    "1-2-3-4-" + id, "abcdefgh", servers[i][1], false, (short) 0));
            // Each add is awaited before the next, so all three are stored before the activity
            // reads them.
            waitUntil("server stored", () -> Registry.storageManager.getServer(id) != null);
        }

        MainActivity activity = launch();
        View root = open(activity, R.id.itemContacts).requireView();
        TextView phone1 = root.findViewById(R.id.tvPhone1);
        assertEquals("Gate", ((TextView) root.findViewById(R.id.tvAlias1)).getText().toString());
        assertEquals("+70001112233", phone1.getText().toString());
        // A blank phone hides its row; a blank alias shows the server number.
        assertEquals(View.GONE, root.findViewById(R.id.tvAlias2).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tvPhone2).getVisibility());
        // The third server, id 2, has no alias and is labelled with the server string followed by
        // 3.
        assertEquals(activity.getString(R.string.server) + " 3", ((TextView) root.findViewById(R.id.tvAlias3)).getText().toString());

        phone1.performClick();
        // Tapping the phone must start a dial intent, not a direct call, with the number as a tel
        // URI.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70001112233", dial.getDataString());
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = launch();
        View root = open(activity, R.id.itemAbout).requireView();
        // The expected text is formatted through the same string resource the screen uses, so only
        // the version value is under test.
        assertEquals(activity.getString(R.string.tvAppVersion, "1.0.1-dev10"),
                ((TextView) root.findViewById(R.id.tvAppVersion)).getText().toString());
    }
}
