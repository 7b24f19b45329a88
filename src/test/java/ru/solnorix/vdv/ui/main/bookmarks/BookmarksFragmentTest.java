/*
 * Checks that the bookmarks tab of a launched MainActivity lists only bookmarked messages from the
 * real storage, newest first. It also checks that unchecking a row's bookmark box drops the row
 * from this tab while the home feed keeps the message. Messages are written through
 * HomeFragmentTest.saveMessage, and each one is awaited in storage before the next is sent. Every
 * check then polls through waitUntil, which idles the main looper between tries, so assertions run
 * only after background writes and Room queries have reached the adapter.
 */
package ru.solnorix.vdv.ui.main.bookmarks;

import static org.junit.Assert.assertEquals;
import static ru.solnorix.vdv.ui.main.MainTestSupport.count;
import static ru.solnorix.vdv.ui.main.MainTestSupport.launch;
import static ru.solnorix.vdv.ui.main.MainTestSupport.openTab;
import static ru.solnorix.vdv.ui.main.MainTestSupport.row;
import static ru.solnorix.vdv.ui.main.MainTestSupport.waitUntil;

import android.view.View;

import app.data.settings.Message;
import app.data.settings.Registry;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.custom_views.MessageView;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.MainTestSupport;
import ru.solnorix.vdv.ui.main.home.HomeFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class BookmarksFragmentTest extends MainTestSupport {

    /** Saves one message and waits until the store holds it, as messages arrive one after another. */
    private static void receive(int id, String date, String text, boolean bookmarked) {
        HomeFragmentTest.saveMessage(id, date, text, bookmarked);
        waitUntil("message " + id + " stored", () -> {
            try {
                // runBlocking takes the first emission of the storage's messages flow, which is
                // the current snapshot. The raw Continuation cast lets Java hand the lambda to
                // FlowKt.first as the suspend block. Matching on date alone is enough because
                // every message saved here has a distinct date.
                List<Message> stored = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, cont) -> FlowKt.first(Registry.storageManager.getMessages(), (Continuation) cont));
                return stored.stream().anyMatch(m -> m.date.equals(date));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The list holds n rows and has laid them out (rows are bound on the layout after an update). */
    private static boolean shows(RecyclerView list, int n) {
        // The count alone is not enough: after an update the adapter can already report n items
        // before layout has bound their view holders, and row() returns null until then. Both
        // conditions must hold. For example, with n = 2 a count of 3 still fails.
        for (int i = 0; i < n; i++) {
            if (row(list, i) == null) {
                return false;
            }
        }
        return count(list) == n;
    }

    @Test
    public void listsBookmarksOnlyAndUnbookmarks() {
        MainActivity activity = launch();
        View root = openTab(activity, R.id.nav_bookmarks).requireView();
        RecyclerView list = root.findViewById(R.id.rvBookmarks);
        // The loading panel is hidden once the first query result reaches the fragment, so only
        // after that does a count of zero mean the store is empty rather than not yet loaded.
        waitUntil("empty list loaded", () -> root.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        assertEquals(0, count(list));

        receive(1, "2026.01.01 10:00", "plain", false);
        receive(2, "2026.01.01 11:00", "starred one", true);
        receive(3, "2026.01.01 12:00", "starred two", true);
        // Of the three messages only ids 2 and 3 are bookmarked, so exactly two rows are expected.
        waitUntil("bookmarks", () -> shows(list, 2));

        // Position 0 holds id 3, the bookmarked message with the later time, which shows the list
        // runs newest first.
        MessageView two = (MessageView) row(list, 0);
        assertEquals("starred two", two.getMessage());
        // Unchecking removes the bookmark through storage, so the list is awaited until it shrinks
        // to the single remaining bookmark, id 2.
        two.bookmarkedCheckBox.performClick();
        waitUntil("unbookmarked", () -> shows(list, 1));
        assertEquals("starred one", ((MessageView) row(list, 0)).getMessage());

        // Unbookmarked, the message stays in the feed.
        RecyclerView feed = openTab(activity, R.id.nav_main).requireView().findViewById(R.id.rvMessages);
        // All three messages must still be in the feed, and the unbookmarked one, being the
        // newest, is on top.
        waitUntil("feed", () -> count(feed) == 3 && row(feed, 0) != null);
        assertEquals("starred two", ((MessageView) row(feed, 0)).getMessage());
    }
}
