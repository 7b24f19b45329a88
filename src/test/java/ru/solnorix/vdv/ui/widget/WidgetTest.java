package ru.solnorix.vdv.ui.widget;

import static intercom.standin.IntercomStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.dropRoomInvalidationServiceAnswer;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import app.calls.network.NetworkManager;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import intercom.standin.IntercomStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.Application;
import ru.solnorix.vdv.ui.main.MainActivity;

/** The home-screen widget placed through AppWidgetManager, and its TOGGLE broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String LOGIN = "1-2-3-4-5";
    private static final String PASSWORD = "secret12";

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private IntercomStandIn standIn;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        dropRoomInvalidationServiceAnswer();
        standIn = IntercomStandIn.start(0);
        standIn.addPanel(LOGIN, PASSWORD);
        Registry.storageManager.addServer(new ServerProfile(0, "", "127.0.0.1", "", standIn.port(), LOGIN, PASSWORD, "", false, (short) 0));
        // Polled for up to 5 s; the widget is created only after this, so its first draw already
        // lists the server.
        assertTrue(waitFor(5000, () -> !Registry.networkManager.getProfiles().isEmpty()));
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Robolectric's createWidget inflates the layout and runs the provider's update for the
        // new id, so the views exist before any step of a test.
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    @After
    public void tearDown() throws Exception {
        NetworkManager manager = (NetworkManager) Registry.networkManager;
        manager.connectionManager.running = false;
        manager.connectionManager.channel.close();
        standIn.close();
    }

    private View widget() {
        return widgets.getViewFor(widgetId);
    }

    private int icon(int id) {
        // Reads the drawable resource the icon was created from, such as
        // R.drawable.ic_cloud_connected, so the shown state is compared by resource id.
        return shadowOf(((ImageView) widget().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Delivers pending broadcasts, then redraws the widget as the launcher's periodic update does. */
    private void redraw() {
        // The first idle runs what is already queued, such as a toggle's own update; the second
        // runs the provider for this explicit update.
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        ShadowLooper.idleMainLooper();
    }

    private boolean refreshSent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matches only an explicit update for this provider whose first widget id is this
            // widget's, which is the broadcast a toggle sends.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                    && WidgetProvider.class.getName().equals(intent.getComponent().getClassName())
                    && intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0] == widgetId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void widgetShowsServersAndTogglesThem() throws Exception {
        // With one profile, the first row is shown and labelled with the server string plus " 1",
        // the second row is hidden, and the icon starts disabled.
        assertEquals(View.VISIBLE, widget().findViewById(R.id.llServer1).getVisibility());
        assertEquals(View.GONE, widget().findViewById(R.id.llServer2).getVisibility());
        assertEquals(app.getString(R.string.server) + " 1", ((TextView) widget().findViewById(R.id.tvServer1)).getText().toString());
        assertEquals(R.drawable.ic_cloud_disabled, icon(R.id.imgServer1));

        widget().findViewById(R.id.imgLogo).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Tapping the server enables it and asks every widget to redraw.
        shadowOf(app).clearBroadcastIntents();
        widget().findViewById(R.id.imgServer1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(refreshSent());
        assertTrue(waitFor(10000, () -> Registry.networkManager.getConnectionState(0).getSecond()));
        redraw();
        assertEquals(R.drawable.ic_cloud_connected, icon(R.id.imgServer1));

        widget().findViewById(R.id.imgServer1).performClick();
        ShadowLooper.idleMainLooper();
        // The second tap clears the first flag; after the redraw, the icon shows disabled again.
        assertTrue(waitFor(5000, () -> !Registry.networkManager.getConnectionState(0).getFirst()));
        redraw();
        assertEquals(R.drawable.ic_cloud_disabled, icon(R.id.imgServer1));
    }

    @Test
    public void unknownServerIdChangesNothing() throws Exception {
        shadowOf(app).clearBroadcastIntents();
        // The test expects ID 7 to match no stored server, so no update broadcast goes out and
        // server 0's first flag stays false.
        app.sendBroadcast(new Intent(app, WidgetBroadcastReceiver.class).setAction("TOGGLE").putExtra("ID", 7));
        ShadowLooper.idleMainLooper();
        assertFalse(refreshSent());
        assertFalse(Registry.networkManager.getConnectionState(0).getFirst());
    }
}
