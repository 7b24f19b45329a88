package app.calls.network;

import static intercom.standin.IntercomStandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.dropRoomInvalidationServiceAnswer;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Tasks;

import app.calls.CallEvent;
import app.calls.CallEventListener;
import app.calls.UIManagerImpl;
import app.connection.packets.ServerModel;
import app.data.settings.ConnectResult;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.network.fcm.FcmConnectionHandler;
import app.network.fcm.TokenUpdater;
import app.network.server.ConnectionHandler;
import app.network.udp.handler.UdpConnectionHandler;
import app.protocol.Packet;
import intercom.standin.IntercomStandIn;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.solnorix.vdv.network.handlers.udp.KeepAliveService;

/**
 * The network jobs of issue 6 run through the app's NetworkManager and handlers against the
 * intercom stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    /**
     * Credentials of the panel registered in setUp; tests that store other values expect a failure
     * result.
     */
    private static final String LOGIN = "1-2-3-4-5";
    private static final String PASSWORD = "secret12";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because the test thread reads it through waitFor while the listener may
     * append to it.
     */
    private final List<CallEvent.ConnectionResultEvent> results = new CopyOnWriteArrayList<>();
    /**
     * The UI manager gets only a WeakReference to this listener, so holding it in a field keeps it
     * reachable for the whole test.
     */
    private final CallEventListener listener = event -> {
        if (event instanceof CallEvent.ConnectionResultEvent) results.add((CallEvent.ConnectionResultEvent) event);
    };
    /**
     * Collects every handler started during a test, including ones a test builds itself, so that
     * tearDown can stop each of them.
     */
    private final List<ConnectionHandler> handlers = new ArrayList<>();
    private IntercomStandIn standIn;

    @Before
    public void setUp() throws Exception {
        dropRoomInvalidationServiceAnswer();
        // Tests read the port back with standIn.port() and never assume a fixed one.
        standIn = IntercomStandIn.start(0);
        standIn.addPanel(LOGIN, PASSWORD);
        ((UIManagerImpl) Registry.uiManager).setListener(new WeakReference<>(listener));
        // The handler of the Registry's current manager, which tearDown must stop like the rest.
        handlers.add(((NetworkManager) Registry.networkManager).connectionManager);
    }

    @After
    public void tearDown() throws Exception {
        for (ConnectionHandler handler : handlers) {
            handler.running = false;
            handler.channel.close();
        }
        standIn.close();
    }

    // Saves the profile as the connection screen does; the app's updateServer resolves it.
    private void store(int port, String login, String password) throws Exception {
        // Id 0 is the id every test later passes to enableServer, getServer, setServerKey and
        // getConnectionState.
        Registry.storageManager.addServer(new ServerProfile(0, "Door", "127.0.0.1", "", port, login, password, "", false, (short) 0));
        // Storing is not awaited by addServer, so the test polls until the profile shows up in
        // NetworkManager.
        assertTrue(waitFor(5000, () -> !Registry.networkManager.getProfiles().isEmpty()));
    }

    private ConnectResult awaitResult() throws Exception {
        return awaitResult(10000);
    }

    private ConnectResult awaitResult(long timeoutMs) throws Exception {
        // Fails with a message if no result arrives in time; only the first event counts, and
        // later ones are ignored.
        assertTrue("no connect result", waitFor(timeoutMs, () -> !results.isEmpty()));
        return results.get(0).result;
    }

    private ConnectionHandler handler() {
        // Reads the Registry on each call because a test may replace Registry.networkManager with
        // a new manager.
        return ((NetworkManager) Registry.networkManager).connectionManager;
    }

    @Test
    public void storedEnabledProfileConnectsOnStartAndStartsKeepAlive() throws Exception {
        store(standIn.port(), LOGIN, PASSWORD);
        // Enabled through storage, not NetworkManager, so the new manager built below has to find
        // the enabled flag itself when it loads profiles.
        Registry.storageManager.enableServer(0);
        assertTrue(waitFor(5000, () -> Registry.storageManager.getServer(0).isEnabled()));

        // A new start: NetworkManager picks the UDP handler and loads the stored profiles.
        NetworkManager manager = new NetworkManager();
        handlers.add(manager.connectionManager);
        Registry.networkManager = manager;
        assertTrue(manager.connectionManager instanceof UdpConnectionHandler);

        assertEquals(ConnectResult.Success, awaitResult());
        assertTrue(standIn.panel(LOGIN).isAuthenticated());
        // The pair's second value is polled because it may become true only after the result
        // event; the first must already be true.
        assertTrue(waitFor(2000, () -> manager.getConnectionState(0).getSecond()));
        assertTrue(manager.getConnectionState(0).getFirst());
        boolean keepAliveStarted = false;
        // Drains every service start Robolectric recorded, since KeepAliveService may not be the
        // only one or the first.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            keepAliveStarted |= KeepAliveService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(keepAliveStarted);
    }

    @Test
    public void enablingAndDisablingAServerDrivesKeepAliveService() throws Exception {
        store(standIn.port(), LOGIN, PASSWORD);
        Registry.networkManager.enableServer(0);
        assertEquals(ConnectResult.Success, awaitResult());
        assertTrue(waitFor(5000, () -> Registry.storageManager.getServer(0).isEnabled()));

        // Flags 0 and startId 1; the service instance Robolectric builds must be the one the UDP
        // handler then holds.
        ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        KeepAliveService service = controller.get();
        assertEquals(service, ((UdpConnectionHandler) handler()).keepAliveService);
        assertTrue(service.running);

        Registry.networkManager.disableServer(0);
        // Disabling must stop the service both ways: its running flag is cleared and it calls
        // stopSelf.
        assertTrue(waitFor(5000, () -> !service.running));
        assertTrue(waitFor(5000, () -> shadowOf(service).isStoppedBySelf()));
        assertFalse(Registry.networkManager.getConnectionState(0).getFirst());
        assertTrue(waitFor(5000, () -> !Registry.storageManager.getServer(0).isEnabled()));
    }

    @Test
    public void wrongPasswordReportsWrongCredentialsAndDisables() throws Exception {
        store(standIn.port(), LOGIN, "wrong123");
        Registry.networkManager.enableServer(0);
        assertEquals(ConnectResult.WrongCredentials, awaitResult());
        assertEquals(1, standIn.panel(LOGIN).lastResult());
        assertTrue(waitFor(2000, () -> !Registry.networkManager.getConnectionState(0).getFirst()));
    }

    @Test
    public void unknownLoginReportsNotFoundAndDeletingDropsTheProfile() throws Exception {
        store(standIn.port(), "9-9-9-9-9", PASSWORD);
        Registry.networkManager.enableServer(0);
        assertEquals(ConnectResult.NotFound, awaitResult());

        // Deleting hands updateServer an empty profile, whose login does not resolve.
        Registry.storageManager.removeServer(0);
        assertTrue(waitFor(5000, () -> Registry.networkManager.getProfiles().isEmpty()));
        // Deleting the profile must also empty the handler's server models, not only
        // NetworkManager's profile list.
        assertTrue(handler().serverModels.isEmpty());
    }

    @Test
    public void nothingAnsweringReportsUnreachableAfterTheTimeout() throws Exception {
        int port = standIn.port();
        standIn.close();
        store(port, LOGIN, PASSWORD);
        Registry.networkManager.enableServer(0);
        // The handler gives up only after its own receive timeout; the same 10 s margin follows it.
        long timeout = ((UdpConnectionHandler) handler()).receiveTimeoutMs;
        // For example, a receiveTimeoutMs of 5000 gives a wait of 15000 ms.
        assertEquals(ConnectResult.Unreachable, awaitResult(timeout + 10000));
        // If the handler keeps no models this loop checks nothing; otherwise each must be
        // Disabled.
        for (ServerModel model : handler().serverModels) {
            assertEquals(ServerModel.ConnectionState.Disabled, model.state);
        }
    }

    @Test
    public void networkChangeRecreatesTheSocketAndReconnects() throws Exception {
        store(standIn.port(), LOGIN, PASSWORD);
        Registry.networkManager.enableServer(0);
        assertEquals(ConnectResult.Success, awaitResult());
        DatagramChannel before = handler().channel;
        IntercomStandIn.Panel panel = standIn.panel(LOGIN);
        // A wait of 0 only drains the inits already queued, so the later call with 5000 can match
        // only an init sent after the network change.
        while (panel.next(IntercomStandIn.Type.ABONENT_VEM_INIT, 0) != null) {
            // drop the first handshake
        }

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Two broadcasts, Wi-Fi then mobile, so the active network type really changes; idling the
        // main looper after each delivers that broadcast before the next network is set.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(app.getMainLooper()).idle();
        }

        // The handler must swap in a new channel, close the old one and send a fresh init over the
        // new socket.
        assertTrue(waitFor(5000, () -> handler().channel != before));
        assertFalse(before.isOpen());
        assertNotNull(panel.next(IntercomStandIn.Type.ABONENT_VEM_INIT, 5000));
        assertTrue(waitFor(5000, () -> Registry.networkManager.getConnectionState(0).getSecond()));
        assertNotSame(before, handler().channel);
    }

    @Test
    public void fcmHandlerUploadsTokenSchedulesResendAndCancelsOnDisable() throws Exception {
        // WorkManager can be initialized only once per process, so an IllegalStateException here
        // is ignored.
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // another test of this JVM did it
        }
        StringBuilder token = new StringBuilder();
        while (token.length() < 300) token.append("fcm-token-").append(token.length());
        Registry.storageManager.setFcmToken(token.toString());
        assertTrue(waitFor(5000, () -> token.toString().equals(Registry.storageManager.getFcmToken())));
        store(standIn.port(), LOGIN, PASSWORD);

        // The handler NetworkManager creates when Google Play services are there.
        FcmConnectionHandler fcm = new FcmConnectionHandler();
        handlers.add(fcm);
        fcm.start();
        // Enabling has to wait until start has resolved the stored servers.
        assertTrue(waitFor(5000, () -> !fcm.resolvedServers.isEmpty()));
        fcm.onServerEnabled(0);

        assertEquals(ConnectResult.Success, awaitResult());
        // The whole long token must reach the panel unchanged.
        assertEquals(token.toString(), standIn.panel(LOGIN).token());
        WorkManager work = WorkManager.getInstance(app);
        assertTrue(waitFor(5000, () -> hasWork(work, WorkInfo.State.ENQUEUED)));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Besides the WorkManager job, enabling also schedules an alarm; disabling must cancel
        // both.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        fcm.onServerDisabled(0);
        assertTrue(waitFor(5000, () -> hasWork(work, WorkInfo.State.CANCELLED)));
        assertTrue(waitFor(5000, () -> shadowOf(alarms).peekNextScheduledAlarm() == null));
    }

    // A server missing from the handler (not loaded at start) is resolved from storage on enabling.
    private static void enableUnloaded(ConnectionHandler handler) throws Exception {
        // Clearing both collections makes server 0 look as if it was never loaded, so
        // onServerEnabled has to resolve it from storage.
        handler.resolvedServers.clear();
        handler.serverModels.clear();
        handler.onServerEnabled(0);
        assertTrue(waitFor(5000, () -> !handler.serverModels.isEmpty()));
    }

    @Test
    public void serverNotLoadedAtStartIsEnabledAsALoadedOne() throws Exception {
        store(standIn.port(), LOGIN, PASSWORD);
        enableUnloaded(handler());
        assertEquals(ConnectResult.Success, awaitResult());
        // Every init, the enabling one and the handler's resends alike, names the UDP handler's device type.
        IntercomStandIn.Frame init = standIn.panel(LOGIN).next(IntercomStandIn.Type.ABONENT_VEM_INIT, 0);
        // The first call takes only queued inits, and each later call waits up to 1000 ms; the
        // loop ends once none arrives in that time.
        for (; init != null; init = standIn.panel(LOGIN).next(IntercomStandIn.Type.ABONENT_VEM_INIT, 1000)) {
            assertEquals(Packet.DeviceType.NONE.code, init.body[0]);
        }
    }

    @Test
    public void serverNotLoadedAtStartGetsTheStoredKeyOnEnabling() throws Exception {
        int port = standIn.port();
        // Nothing answers on this port, so the test checks only the models built on enabling, not
        // a connection.
        standIn.close();
        store(port, LOGIN, PASSWORD);
        // The expected 16-byte cipher key below is this int's bytes 1, 2, 3, 4 in big-endian
        // order, repeated four times.
        Registry.storageManager.setServerKey(0, 0x01020304);
        assertTrue(waitFor(5000, () -> Registry.storageManager.getServerKey(0) == 0x01020304));
        Registry.storageManager.setFcmToken("fcm-token");
        assertTrue(waitFor(5000, () -> "fcm-token".equals(Registry.storageManager.getFcmToken())));
        FcmConnectionHandler fcm = new FcmConnectionHandler();
        handlers.add(fcm);
        assertTrue(waitFor(5000, () -> !fcm.resolvedServers.isEmpty()));
        // The stored key must be used by both the UDP handler and the FCM handler.
        for (ConnectionHandler handler : new ConnectionHandler[]{handler(), fcm}) {
            enableUnloaded(handler);
            for (ServerModel model : handler.serverModels) {
                assertArrayEquals(new byte[]{1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4}, model.cipherKey.get());
            }
        }

        // A failed token fetch, e.g. without network, leaves the token as it was.
        new TokenUpdater(fcm).onComplete(Tasks.forException(new IOException("no network")));
        assertEquals("fcm-token", fcm.token);
    }

    private static boolean hasWork(WorkManager work, WorkInfo.State state) {
        try {
            // get() blocks on the query; any exception becomes an AssertionError, so callers
            // inside waitFor need not handle checked exceptions.
            for (WorkInfo info : work.getWorkInfosForUniqueWork("ACME_FCM_RESEND").get()) {
                if (info.getState() == state) return true;
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
