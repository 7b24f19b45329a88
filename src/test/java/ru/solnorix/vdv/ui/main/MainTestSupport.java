package ru.solnorix.vdv.ui.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;

import ru.solnorix.myvizit.R;

/**
 * Starts MainActivity as the launcher does (the Application from the manifest has already set up
 * Registry and the real storage) and waits for what storage and Room hand over on other threads.
 */
public abstract class MainTestSupport {

    @Before
    public void startWithRoomUnbound() {
        dropRoomInvalidationServiceAnswer();
    }

    /**
     * Robolectric answers every bindService with a null binder, which Room's multi-instance
     * invalidation client (bound while the Application built the database) rejects with an NPE on
     * the main looper. That one answer is let through here, so the client stays unconnected, as
     * on a device without that service.
     */
    public static void dropRoomInvalidationServiceAnswer() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NullPointerException e) {
            if (!String.valueOf(e.getMessage()).contains("onServiceConnected")) {
                throw e;
            }
        }
    }

    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper a little while background work (IO writes, Room queries) goes on. */
    public static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle();
        }
        fail("timed out waiting for: " + what);
    }

    public static NavController nav(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.navHostFragment);
    }

    public static Fragment currentFragment(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Opens a tab the way the user does, through the bottom navigation. */
    public static Fragment openTab(MainActivity activity, int itemId) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.nav_view))
                .setSelectedItemId(itemId);
        idle();
        return currentFragment(activity);
    }

    public static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    public static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Hands a finished swipe of the row to the list's ItemTouchHelper callback. */
    public static void swipe(RecyclerView list, int position) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
                field.setAccessible(true);
                ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
                callback.onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
                idle();
                return;
            }
        }
        fail("no swipe handler on the list");
    }
}
