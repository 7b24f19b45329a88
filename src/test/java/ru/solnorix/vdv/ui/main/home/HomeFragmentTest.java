/*
 * Exercises the home feed and the server status bar of MainActivity against the real storage and
 * Registry.uiManager. saveMessage and saveServer write straight into Registry.storageManager, the
 * way incoming data would arrive. The tests then poll the views with waitUntil until the change
 * shows. Connection results are pushed through uiManager.onConnectResult to check how the server
 * switches, their thumb colours and the toasts react. saveMessage is public so the bookmarks test
 * can store messages the same way.
 */
package ru.solnorix.vdv.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.solnorix.vdv.ui.main.MainTestSupport.count;
import static ru.solnorix.vdv.ui.main.MainTestSupport.currentFragment;
import static ru.solnorix.vdv.ui.main.MainTestSupport.idle;
import static ru.solnorix.vdv.ui.main.MainTestSupport.launch;
import static ru.solnorix.vdv.ui.main.MainTestSupport.nav;
import static ru.solnorix.vdv.ui.main.MainTestSupport.openTab;
import static ru.solnorix.vdv.ui.main.MainTestSupport.row;
import static ru.solnorix.vdv.ui.main.MainTestSupport.swipe;
import static ru.solnorix.vdv.ui.main.MainTestSupport.waitUntil;

import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import app.data.settings.ConnectResult;
import app.data.settings.Message;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.home.HomeViewModel;
import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.custom_views.MessageView;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.MainTestSupport;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends MainTestSupport {

    public static void saveMessage(int id, String date, String text, boolean bookmarked) {
        // The text is stored Base64-encoded without line breaks, and rows decode it back. That is
        // why getMessage on a row returns the original text.
        String encoded = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The sender address is built from the id, and the type is always text.
        Registry.storageManager.saveMessage(new Message(id, "10.0.0." + id, date, encoded, Message.MessageType.Text, bookmarked));
    }

    static void saveServer(int id, String alias) {
        // Every server gets the same connection fields; only the id and alias vary. The empty
        // alias lets a test check the default name shown for a server.
        Registry.storageManager.addServer(new ServerProfile(id, alias, "127.0.0.1", "", 1, "1-2-3-4-5", "secret", "", false, (short) 0));
    }

    private static RecyclerView messages(MainActivity activity) {
        return activity.findViewById(R.id.rvMessages);
    }

    private static MessageView messageRow(MainActivity activity, int position) {
        return (MessageView) row(messages(activity), position);
    }

    @Test
    public void feedShowsNewestFirstAndBookmarksReachTheBookmarksTab() {
        MainActivity activity = launch();
        // The loading panel disappears once the first storage result is shown, so a count of zero
        // after that means an empty feed rather than an unloaded one.
        waitUntil("empty feed loaded", () -> activity.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        assertEquals(0, count(messages(activity)));

        saveMessage(1, "2026.01.01 10:00", "first", false);
        // Each save is awaited before the next, so the second message arrives as an update to a
        // feed that already holds one.
        waitUntil("one message", () -> count(messages(activity)) == 1);
        saveMessage(2, "2026.01.02 10:00", "second", false);
        waitUntil("two messages", () -> count(messages(activity)) == 2);
        // "second" has the later date and sits on top, so the feed is ordered newest first.
        assertEquals("second", messageRow(activity, 0).getMessage());
        assertEquals("first", messageRow(activity, 1).getMessage());

        // Bookmarking the older row from the feed is enough for it to be the single row in the
        // bookmarks tab.
        messageRow(activity, 1).bookmarkedCheckBox.performClick();
        RecyclerView bookmarks = openTab(activity, R.id.nav_bookmarks).requireView().findViewById(R.id.rvBookmarks);
        waitUntil("bookmark listed", () -> count(bookmarks) == 1);
        assertEquals("first", ((MessageView) row(bookmarks, 0)).getMessage());
    }

    @Test
    public void swipeAsksBeforeDeletingAndCancelRestoresTheRow() throws Exception {
        MainActivity activity = launch();
        saveMessage(1, "2026.01.01 10:00", "keep me", false);
        waitUntil("message", () -> count(messages(activity)) == 1);
        // A one-element array lets the anonymous observer write the value. -1 means no change
        // notification has come yet.
        int[] changed = {-1};
        messages(activity).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed[0] = positionStart;
            }
        });

        // swipe hands the ItemTouchHelper callback a finished left swipe. The fragment must then
        // ask in a dialog instead of deleting at once.
        swipe(messages(activity), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btCancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Cancel must notify a change at position 0 so the swiped-away row is redrawn in place,
        // while the item count stays at one.
        assertEquals(0, changed[0]);
        assertEquals(1, count(messages(activity)));

        swipe(messages(activity), 0);
        dialog = ShadowDialog.getLatestDialog();
        // OK confirms the deletion, which goes through storage, so the empty feed is awaited
        // rather than asserted at once.
        dialog.findViewById(R.id.btOk).performClick();
        waitUntil("message deleted", () -> count(messages(activity)) == 0);
    }

    @Test
    public void scrollUpButtonCountsNewMessages() {
        MainActivity activity = launch();
        // Thirty messages one minute apart, so message 30 is the newest and sits at position 0.
        for (int i = 1; i <= 30; i++) {
            saveMessage(i, String.format("2026.01.01 10:%02d", i), "message " + i, false);
        }
        RecyclerView list = messages(activity);
        Button up = activity.findViewById(R.id.btUp);
        waitUntil("messages", () -> count(list) == 30);
        list.scrollToPosition(0);
        idle();
        // At the top of the list the scroll-up button stays hidden.
        assertEquals(View.GONE, up.getVisibility());

        list.scrollToPosition(20);
        idle();
        // Twenty rows down from the top, the button becomes visible.
        assertEquals(View.VISIBLE, up.getVisibility());
        // A message arriving while the user is scrolled down is counted. The button text becomes
        // the scroll_up label, a line break, and newMessages formatted with 1.
        saveMessage(31, "2026.01.01 10:31", "late", false);
        waitUntil("new message counted", () -> up.getText().toString()
                .equals(activity.getString(R.string.scroll_up) + "\n" + activity.getString(R.string.newMessages, 1)));

        // The click scrolls back to the top, hides the button and resets the counter, so the text
        // returns to the plain label.
        up.performClick();
        waitUntil("back on top", () -> up.getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.scroll_up), up.getText().toString());
    }

    @Test
    public void statusBarNamesStoredServersAndSwitchesEnableThem() {
        // One at a time, as the connection screen saves them.
        saveServer(0, "Gate");
        // Both servers are stored before launch, so the activity builds the status bar from them
        // as it starts.
        waitUntil("server stored", () -> Registry.storageManager.getServer(0) != null);
        saveServer(1, "");
        waitUntil("server stored", () -> Registry.storageManager.getServer(1) != null);
        MainActivity activity = launch();
        LinearLayout bar = activity.findViewById(R.id.statusBarServers);
        // Server 0 shows its alias. Server 1 has an empty alias, so it shows the server2 string
        // instead. With two servers there is no third slot view, and the add-first-server prompt
        // is hidden.
        assertEquals("Gate", ((TextView) activity.findViewById(R.id.tvServer1)).getText().toString());
        assertEquals(activity.getString(R.string.server2), ((TextView) activity.findViewById(R.id.tvServer2)).getText().toString());
        assertNull(bar.findViewById(R.id.server3));
        assertEquals(View.GONE, activity.findViewById(R.id.llAddFirstServer).getVisibility());

        // A result for a server the user did not switch on is ignored.
        Registry.uiManager.onConnectResult(1, ConnectResult.Unreachable);
        idle();
        // No toast means the result for the switched-off server 1 was dropped.
        assertNull(ShadowToast.getLatestToast());

        SwitchCompat second = activity.findViewById(R.id.switchServer2);
        // Switching on turns the thumb to the connecting colour at once, before any result
        // arrives. The enabled flag is also written to storage.
        second.performClick();
        assertEquals(ContextCompat.getColorStateList(activity, R.color.server_switch_thumb_connecting), second.getThumbTintList());
        waitUntil("server enabled", () -> Registry.storageManager.getServer(1).enabled);

        // Wrong credentials show their toast, uncheck the switch and write enabled back as false.
        Registry.uiManager.onConnectResult(1, ConnectResult.WrongCredentials);
        idle();
        assertEquals(activity.getString(R.string.invalid_credentials), ShadowToast.getTextOfLatestToast());
        assertFalse(second.isChecked());
        waitUntil("server disabled", () -> !Registry.storageManager.getServer(1).enabled);

        SwitchCompat first = activity.findViewById(R.id.switchServer1);
        first.performClick();
        // Success keeps the switch checked with the connected colour.
        Registry.uiManager.onConnectResult(0, ConnectResult.Success);
        idle();
        assertTrue(first.isChecked());
        assertEquals(ContextCompat.getColorStateList(activity, R.color.server_switch_thumb_connected), first.getThumbTintList());
        // Unreachable now raises a toast and unchecks the switch, because server 0 was switched
        // on, unlike server 1 above.
        Registry.uiManager.onConnectResult(0, ConnectResult.Unreachable);
        idle();
        assertEquals(activity.getString(R.string.connection_failed_message), ShadowToast.getTextOfLatestToast());
        assertFalse(first.isChecked());
    }

    @Test
    public void withNoValidServerThePromptOpensConnectionSettings() {
        MainActivity activity = launch();
        View prompt = activity.findViewById(R.id.llAddFirstServer);
        // Storage is empty here, so there are no server slots and the prompt is shown instead.
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertNull(activity.findViewById(R.id.server1));
        prompt.findViewById(R.id.btAddFirstServer).performClick();
        idle();
        // The prompt's button navigates to the connection settings screen.
        assertEquals(R.id.nav_connection_settings, nav(activity).getCurrentDestination().getId());
    }

    /** Back from another tab, the feed's new view has the only collector of connection results. */
    @Test
    public void backFromAnotherTabLeavesOneResultCollector() {
        MainActivity activity = launch();
        HomeFragment home = (HomeFragment) currentFragment(activity);
        openTab(activity, R.id.nav_visitors);
        // Going back to the home tab restores the same HomeFragment instance with a new view.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertSame(home, currentFragment(activity));
        HomeViewModel model = new ViewModelProvider(home).get(HomeViewModel.class);
        // A subscription count of exactly 1 shows that the collector of the old view was
        // cancelled. Otherwise two collectors would each handle every connection result.
        assertEquals(1, (int) model.events.getSubscriptionCount().getValue());
    }
}
