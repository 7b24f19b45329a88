/*
 * Drives whole intercom calls under Robolectric against a local IntercomStandIn server. Each test
 * registers one or two panels through Registry.storageManager and Registry.networkManager, makes a
 * panel call or send text, tones or snapshots, and checks what the app shows and stores:
 * notifications, ringing, the AudioCallActivity screen, WAV recordings and saved visitors. setUp
 * resets the static screen and ringing state, points skin downloads at a MockWebServer and
 * installs media, track and recorder shadows that log what is created and played. tearDown waits
 * for skin downloads, stops the app's connection and fails the test if any thread threw. Checks
 * that depend on network or audio threads poll with waitFor, and idle() runs queued main-looper
 * work between steps.
 */
package app.calls;

import static intercom.standin.IntercomStandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.dropRoomInvalidationServiceAnswer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.audio.AudioSender;
import app.audio.AudioSink;
import app.audiocall.InitRecordingJob;
import app.calls.network.NetworkManager;
import app.connection.packets.ServerModel;
import app.data.settings.AgcSettings;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.data.settings.Visitor;
import app.storage.StorageManagerImpl;
import intercom.standin.IntercomStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.audio_call.AudioCallActivity;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.utils.FsHelper;

/**
 * The call jobs of issue 7 through the app's UIManagerImpl and NetworkManager (as Application
 * creates them) against the intercom stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    /**
     * The index is the profile id: connect(id) takes the login, alias and panel at that index, so
     * these arrays serve ids 0 and 1.
     */
    private static final String[] LOGINS = {"1-2-3-4-5", "1-2-3-4-6"};
    private static final String PASSWORD = "secret12";
    private static final String[] ALIASES = {"Gate", "Porch"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Shadows of each MediaPlayer the app creates, in order. These lists are filled from listener
     * callbacks while polling lambdas read them, hence copy-on-write lists.
     */
    private final List<ShadowMediaPlayer> mediaCreated = new CopyOnWriteArrayList<>();
    /**
     * Every buffer written to an AudioTrack; a non-empty list means the app played incoming audio.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so tearDown removes the same listener instance that setUp added.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener playback = (track, data, format) -> played.add(data);
    /**
     * Exceptions that no thread caught, collected by the handler set in setUp and required to be
     * empty in tearDown.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private final MockWebServer skins = new MockWebServer();
    /**
     * Call screen controllers opened by this test, in creation order; deliverCallScreens drops the
     * finishing ones.
     */
    private final List<ActivityController<AudioCallActivity>> callScreens = new ArrayList<>();
    private IntercomStandIn standIn;

    @Before
    public void setUp() throws Exception {
        // The app's CrashHandler ends the process; a test records the fault instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Screen and ringing state are statics that outlive an earlier test of this JVM.
        ru.solnorix.vdv.Application.resumed = false;
        ru.solnorix.vdv.Application.inBackground = true;
        ru.solnorix.vdv.Application.companion.setScreen(ru.solnorix.vdv.Application.ForegroundScreen.NONE);
        // Stops any ringing left over from an earlier test, so Ringer.isRinging is false at the
        // start.
        Ringer.stopRinging();
        dropRoomInvalidationServiceAnswer();
        // The panel skins (the call screen's banner) come from this machine.
        skins.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path ending in .jpg gets a PNG 20 pixels wide, the width the first test uses
                // to recognise the skin; every other path gets 404.
                return request.getPath().endsWith(".jpg") ? new MockResponse().setBody(new Buffer().write(png(20))) : new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system pick a free loopback port, and the storage manager's image base
        // URL is taken from the started server.
        skins.start(InetAddress.getLoopbackAddress(), 0);
        ((StorageManagerImpl) Registry.storageManager).setImageBaseUrl(skins.url("/").toString());
        // Every data source loads with a duration of 200 ms and no preparation delay, so the app's
        // sound players prepare and complete; one test replaces this with null so that loading
        // fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Logging each created shadow lets the tests count players and check that they reached
        // END.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaCreated.add(shadow));
        ShadowAudioTrack.addAudioDataListener(playback);
        // The microphone: frames of a known ramp, paced like a real recorder.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // An 8 ms sleep per read paces the frames like a recorder; an interrupt ends
                    // the read with 0 bytes.
                    Thread.sleep(8);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Byte i of each read holds i + 1, cut to a byte, so every frame carries the same
                // ramp.
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (i + 1);
                return size;
            }
        });
        // Port 0 again: the server takes a free port, which connect reads back with
        // standIn.port().
        standIn = IntercomStandIn.start(0);
    }

    @After
    public void tearDown() throws Exception {
        // A skin download still running on the storage scope would be cut off by the shutdown.
        kotlinx.coroutines.Job storageWork = (kotlinx.coroutines.Job) ((StorageManagerImpl) Registry.storageManager).getScope().getCoroutineContext().get(kotlinx.coroutines.Job.Key);
        // Each child of the storage scope's Job is a running coroutine. The result of waitFor is
        // not asserted, so a download slower than 5 s does not fail the test on its own.
        waitFor(5000, () -> !storageWork.getChildren().iterator().hasNext());
        skins.shutdown();
        ShadowAudioTrack.removeAudioDataListener(playback);
        // Stops the app's side of the connection: the audio reader, the running flag and the
        // channel, whose IOException on close is of no interest here.
        NetworkManager manager = (NetworkManager) Registry.networkManager;
        manager.connectionManager.getAudioReader().stopReading();
        manager.connectionManager.running = false;
        try {
            manager.connectionManager.channel.close();
        } catch (java.io.IOException ignored) {
        }
        standIn.close();
        // A recording a test left open is stopped, so FsHelper.recording starts false in the next
        // test.
        if (FsHelper.recording) FsHelper.stopRecording(app);
        for (Throwable e : crashes) e.printStackTrace();
        // The stack traces are printed first, so each recorded fault can be seen in full and not
        // only in the assertion message.
        assertTrue("uncaught: " + crashes, crashes.isEmpty());
    }

    // Stores and enables profile id with its panel as the settings screens do, and waits for the handshake.
    private IntercomStandIn.Panel connect(int id) throws Exception {
        IntercomStandIn.Panel panel = standIn.addPanel(LOGINS[id], PASSWORD);
        Registry.storageManager.addServer(new ServerProfile(id, ALIASES[id], "127.0.0.1", "", standIn.port(), LOGINS[id], PASSWORD, "", false, (short) 0));
        // The new profile reaches the network manager's list on its own schedule, so enableServer
        // waits until profile id is listed.
        assertTrue(waitFor(5000, () -> Registry.networkManager.getProfiles().stream().anyMatch(p -> p.id == id)));
        Registry.networkManager.enableServer(id);
        // Connected means both sides agree: the panel has authenticated the login, and the second
        // value of getConnectionState is true.
        assertTrue("no handshake", waitFor(10000, () -> panel.isAuthenticated() && Registry.networkManager.getConnectionState(id).getSecond()));
        return panel;
    }

    /**
     * Polls the shadow NotificationManager for up to 5 s. The tests use id 300 for a call, 200 for
     * a text message, 100 for a connection error and 500 for a missed call.
     */
    private Notification awaitNotification(int id) throws Exception {
        assertTrue("no notification " + id, waitFor(5000, () -> shadowOf(notifications).getNotification(id) != null));
        return shadowOf(notifications).getNotification(id);
    }

    private Intent startedActivity() throws Exception {
        // peekNextStartedActivity leaves the intent queued while polling; getNextStartedActivity
        // then removes it, so each call consumes one start.
        assertTrue("no activity started", waitFor(2000, () -> shadowOf(app).peekNextStartedActivity() != null));
        return shadowOf(app).getNextStartedActivity();
    }

    private AudioCallActivity openCallScreen() throws Exception {
        Intent started = startedActivity();
        assertEquals(AudioCallActivity.class.getName(), started.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible with the app's intent, as the
        // system would.
        callScreens.add(Robolectric.buildActivity(AudioCallActivity.class, started).setup());
        return callScreens.get(callScreens.size() - 1).get();
    }

    // Opens the call screens the app started since (other starts are left out), as Android does
    // under the manifest's launch mode: unless it is standard, an open screen gets the intent
    // (paused, then resumed). Returns how many call screens are open.
    private int deliverCallScreens() throws Exception {
        // launchMode is read from the app's manifest, so the helper follows whatever mode
        // AudioCallActivity declares.
        int mode = app.getPackageManager().getActivityInfo(new ComponentName(app, AudioCallActivity.class), 0).launchMode;
        // Consumes each queued start and idles the main looper after it, so a screen's reaction to
        // one intent runs before the next one arrives.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; idle()) {
            if (!new ComponentName(app, AudioCallActivity.class).equals(started.getComponent())) continue;
            callScreens.removeIf(screen -> screen.get().isFinishing());
            // Example: under any mode other than standard, with one screen open, a second
            // call-screen start goes to that screen through onNewIntent and the count stays 1.
            // Under standard a new screen is built and the count becomes 2.
            if (mode != ActivityInfo.LAUNCH_MULTIPLE && !callScreens.isEmpty()) callScreens.get(0).pause().newIntent(started).resume();
            else callScreens.add(Robolectric.buildActivity(AudioCallActivity.class, started).setup());
        }
        callScreens.removeIf(screen -> screen.get().isFinishing());
        return callScreens.size();
    }

    private static void idle() {
        // Runs all main-looper work that is due now; delayed posts wait until idleMainLooper
        // advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Visitor> visitors() throws Exception {
        // runBlocking on the test thread takes the first emission of observeRecords, which is the
        // list of visitors stored at that moment.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> FlowKt.first(Registry.storageManager.observeRecords(), (Continuation) cont));
    }

    private static Visitor.Outcome awaitVisitor() throws Exception {
        // The visitor is saved after the call ends on another thread, so this polls; an exception
        // while reading counts as not saved yet.
        assertTrue("no visitor saved", waitFor(5000, () -> {
            try {
                return !visitors().isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));
        // Each test that calls this ends a single call, so the first entry holds that call's
        // outcome.
        return visitors().get(0).getType();
    }

    @Test
    public void incomingCallRingsPostsNotificationAndShowsNameAndSnapshot() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        panel.call();
        Notification call = awaitNotification(300);
        // The notification text is the profile's alias, not its login.
        assertEquals("Gate", call.extras.getString(Notification.EXTRA_TEXT));
        // Two actions: index 0 carries ACCEPT_CALL and index 1 DISMISS_CALL, as the dismiss test
        // checks.
        assertEquals(2, call.actions.length);
        Intent accept = shadowOf(call.actions[0].actionIntent).getSavedIntent();
        assertEquals("ACCEPT_CALL", accept.getStringExtra("ACTION"));
        // SERVER_ID is the profile id, 0 here; -1 is only the default returned for a missing
        // extra.
        assertEquals(0, accept.getIntExtra("SERVER_ID", -1));
        idle();
        assertTrue(Ringer.isRinging);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Before a snapshot the screen shows the panel's skin.
        AudioCallActivity screen = openCallScreen();
        assertEquals("Gate", ((TextView) screen.findViewById(R.id.callerName)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.acceptButton).getVisibility());
        ImageView photo = screen.findViewById(R.id.snapshot);
        // The skin is downloaded off the main thread; idling inside the poll lets the result reach
        // the ImageView.
        assertTrue(waitFor(5000, () -> {
            idle();
            return photo.getDrawable() != null;
        }));
        // The skin is 20 wide and the snapshot sent below is 40 wide, so the width tells which
        // image is shown.
        assertEquals(20, photo.getDrawable().getIntrinsicWidth());

        panel.sendSnapshot(png(40));
        assertTrue(waitFor(5000, () -> {
            idle();
            return photo.getDrawable().getIntrinsicWidth() == 40;
        }));
        assertEquals(Integer.valueOf(0), panel.snapshotResult());
    }

    @Test
    public void callDuringAPhoneCallOnlyBuzzesAndLeavesTheCallAudioAlone() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The system reports an ongoing phone call before the panel calls.
        audio.setMode(AudioManager.MODE_IN_CALL);
        panel.call();
        awaitNotification(300);
        idle();
        // No ringing, and the audio mode is still the one the phone call set.
        assertFalse(Ringer.isRinging);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
    }

    @Test
    public void afterAnAnsweredCallTheNextCallRingsAndEndsWithTheModeFromBeforeTheFirst() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The mode before any call; each of the two calls must end with exactly this value.
        int before = audio.getMode();
        for (int call = 0; call < 2; call++) {
            // An ended call is Dismissed for 3 s, and a call in that time is answered busy.
            assertTrue(waitFor(5000, () -> ((NetworkManager) Registry.networkManager).connectionManager.serverModels.stream().allMatch(m -> m.state == ServerModel.ConnectionState.Idle)));
            panel.call();
            Notification notification = awaitNotification(300);
            idle();
            assertTrue("call " + call + " does not ring", Ringer.isRinging);
            // Sending the Accept PendingIntent answers from the notification without any call
            // screen open.
            notification.actions[0].actionIntent.send();
            idle();
            // A SOUND packet at the panel shows that audio has started flowing out.
            assertNotNull(panel.next(IntercomStandIn.Type.SOUND, 5000));
            panel.hangUp();
            // Waits until the call has ended: no active server and the mode has left
            // MODE_IN_COMMUNICATION.
            assertTrue(waitFor(5000, () -> Registry.uiManager.getActiveServerId() == -1 && audio.getMode() != AudioManager.MODE_IN_COMMUNICATION));
            assertEquals(before, audio.getMode());
        }
    }

    @Test
    public void acceptFromNotificationCarriesAudioBothWaysAndHangUpWritesWavAndVisitor() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        panel.call();
        Notification call = awaitNotification(300);
        call.actions[0].actionIntent.send();
        idle();
        assertFalse(Ringer.isRinging);
        // Accepting makes server 0 the active one.
        assertEquals(0, Registry.uiManager.getActiveServerId());
        AudioCallActivity screen = openCallScreen();
        idle();
        // Answering the call starts the FsHelper recording.
        assertTrue(FsHelper.recording);
        assertEquals(View.VISIBLE, screen.callTimer.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.acceptButton).getVisibility());
        // Counts only the starts made after openCallScreen; they must not leave a second screen
        // open.
        assertEquals(1, deliverCallScreens());

        // Out: the microphone's frames (through the Limiter) reach the panel as SOUND.
        for (int i = 0; i < 10; i++) assertNotNull(panel.next(IntercomStandIn.Type.SOUND, 5000));
        // In: the panel's tone is played by the app's AudioSink.
        panel.sendTone(80);
        // played is filled by the AudioTrack listener registered in setUp.
        assertTrue(waitFor(5000, () -> !played.isEmpty()));

        panel.hangUp();
        File records = new File(FsHelper.getRecordsDirPath(app));
        assertTrue("no recording", waitFor(5000, () -> {
            File[] wav = records.listFiles((dir, name) -> name.startsWith("Gate_") && name.endsWith(".wav"));
            // A canonical WAV header is 44 bytes, so a longer file holds some audio data.
            return wav != null && wav.length == 1 && wav[0].length() > 44;
        }));
        File[] wav = records.listFiles((dir, name) -> name.endsWith(".wav"));
        byte[] bytes = Files.readAllBytes(wav[0].toPath());
        // In the canonical WAV header, RIFF is at byte 0, the sample rate at byte 24 and the data
        // size at byte 40, all little-endian; the data size must equal the file length minus the
        // 44-byte header.
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(8000, ByteBuffer.wrap(bytes, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(bytes.length - 44, ByteBuffer.wrap(bytes, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // The temporary in, out and mixed files are gone.
        assertTrue(waitFor(2000, () -> records.list().length == 1));
        // The answered call is saved with the outcome Accepted.
        assertEquals(Visitor.Outcome.Accepted, awaitVisitor());
        assertTrue(waitFor(5000, () -> shadowOf(notifications).getNotification(300) == null));
        assertEquals(-1, Registry.uiManager.getActiveServerId());
        // Advances the main clock by 1 s, so delayed work that follows the hang-up runs before the
        // screens are counted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // No call screen may stay open once the call is over.
        assertEquals(0, deliverCallScreens());
    }

    // Accept in notification 300 of panel 0, still offered on the open call screen, answers the call.
    private void acceptFromTheNotificationOnTheCallScreen(IntercomStandIn.Panel panel, AudioCallActivity screen) throws Exception {
        // Before accepting, the call notification has two actions.
        Notification call = shadowOf(notifications).getNotification(300);
        assertEquals(2, call.actions.length);
        call.actions[0].actionIntent.send();
        idle();
        assertEquals(0, Registry.uiManager.getActiveServerId());
        assertEquals(View.VISIBLE, screen.callTimer.getVisibility());
        // Once the call is accepted, the call notification carries a single action.
        assertEquals(1, shadowOf(notifications).getNotification(300).actions.length);
        assertNotNull(panel.next(IntercomStandIn.Type.SOUND, 5000));
        panel.sendTone(80);
        assertTrue(waitFor(5000, () -> !played.isEmpty()));
    }

    @Test
    public void callWhileTheAppIsOpenKeepsAcceptInTheNotificationOnTheCallScreen() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        // MainActivity is created, started and resumed, so the app is in the foreground when the
        // panel calls.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        panel.call();
        awaitNotification(300);
        // Android pauses Home, shows the call screen the app asked for, then stops Home.
        main.pause();
        AudioCallActivity screen = openCallScreen();
        main.stop();
        acceptFromTheNotificationOnTheCallScreen(panel, screen);
    }

    @Test
    public void afterTheHomeKeyAMessageIsNotifiedAndACallKeepsAcceptOnTheCallScreen() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        // Home is opened, paused and stopped, as after the home key, so the app is in the
        // background.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        panel.sendText("Water is off today");
        // A text message that arrives in the background gets notification 200.
        awaitNotification(200);
        panel.call();
        awaitNotification(300);
        AudioCallActivity screen = openCallScreen();
        // The call screen brings the app back to the front.
        assertNull(shadowOf(notifications).getNotification(200));
        acceptFromTheNotificationOnTheCallScreen(panel, screen);
    }

    @Test
    public void openDoorFromCallScreenSetsTheBitAndShowsDoorOpened() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        panel.call();
        awaitNotification(300);
        AudioCallActivity screen = openCallScreen();
        // This time the call is accepted on the screen instead of from the notification.
        screen.findViewById(R.id.acceptButton).performClick();
        idle();
        assertEquals(0, Registry.uiManager.getActiveServerId());
        assertNotNull(panel.next(IntercomStandIn.Type.SOUND, 5000));

        Button door = screen.findViewById(R.id.openDoorButton);
        door.performClick();
        assertTrue(waitFor(5000, () -> {
            try {
                panel.sendTone(2);
            } catch (InterruptedException e) {
                return false;
            }
            return panel.isDoorOpened();
        }));
        // The button is disabled and shows doorOpened once the app learns that the door opened;
        // the poll idles so that this UI update runs.
        assertTrue(waitFor(5000, () -> {
            idle();
            return !door.isEnabled();
        }));
        assertEquals(app.getString(R.string.doorOpened), door.getText().toString());
        // After 3 s of main-looper time the button is enabled again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(door.isEnabled());
    }

    @Test
    public void dismissFromNotificationEndsTheCallWithADismissedVisitor() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        panel.call();
        Notification call = awaitNotification(300);
        // Index 1 is the Dismiss action.
        Intent dismiss = shadowOf(call.actions[1].actionIntent).getSavedIntent();
        assertEquals("DISMISS_CALL", dismiss.getStringExtra("ACTION"));
        call.actions[1].actionIntent.send();
        idle();
        // Dismissing removes the server from the UI manager's list of calling servers.
        assertTrue(Registry.uiManager.getServers().isEmpty());
        assertNull(shadowOf(notifications).getNotification(300));
        assertFalse(Ringer.isRinging);
        assertEquals(Visitor.Outcome.Dismissed, awaitVisitor());
        // The panel stops ringing once it learns of the dismissal.
        assertTrue(waitFor(5000, () -> !panel.isRinging()));
    }

    @Test
    public void repeatedNewCallNoticeListsTheServerOnceSoDismissEndsTheRinging() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        panel.call();
        Notification call = awaitNotification(300);
        // A second new-call notice for the same server must not list it twice; otherwise
        // dismissing would leave one entry still ringing.
        Registry.uiManager.notifyNewCall(0);
        assertEquals(1, Registry.uiManager.getServers().size());
        call.actions[1].actionIntent.send();
        idle();
        assertTrue(Registry.uiManager.getServers().isEmpty());
        assertNull(shadowOf(notifications).getNotification(300));
        assertFalse(Ringer.isRinging);
    }

    @Test
    public void unansweredCallGivesMissedCallNotification() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        panel.call();
        awaitNotification(300);
        // Hanging up before anyone answers makes the call a missed one.
        panel.hangUp();
        // Notification 500 is the missed call, and the call notification 300 goes away.
        Notification missed = awaitNotification(500);
        assertTrue(waitFor(2000, () -> shadowOf(notifications).getNotification(300) == null));
        assertEquals(app.getString(R.string.notification_missed_call), missed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gate", missed.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(Registry.uiManager.getServers().isEmpty());
    }

    @Test
    public void secondCallerBeepsAndTheCallScreenSwitchesToIt() throws Exception {
        IntercomStandIn.Panel first = connect(0);
        IntercomStandIn.Panel second = connect(1);
        // The app is open when the panels call.
        Robolectric.buildActivity(MainActivity.class).setup();
        first.call();
        awaitNotification(300);
        AudioCallActivity screen = openCallScreen();
        screen.findViewById(R.id.acceptButton).performClick();
        idle();
        // The player count after accepting; the second caller must add exactly one player, the
        // beep.
        int players = mediaCreated.size();

        second.call();
        // Both servers are now listed as calling.
        assertTrue(waitFor(5000, () -> Registry.uiManager.getServers().size() == 2));
        assertTrue(waitFor(2000, () -> mediaCreated.size() == players + 1));
        // The accepted first call stays active while the second one waits.
        assertEquals(0, Registry.uiManager.getActiveServerId());
        View switchButton = screen.findViewById(R.id.switchButton);
        assertTrue(waitFor(2000, () -> {
            idle();
            return switchButton.getVisibility() == View.VISIBLE;
        }));
        // A second call during an accepted one beeps instead of ringing.
        assertFalse(Ringer.isRinging);

        switchButton.performClick();
        idle();
        // Switching makes server 1 active and shows its caller, still waiting to be accepted.
        assertEquals(1, Registry.uiManager.getActiveServerId());
        assertEquals("Porch", ((TextView) screen.findViewById(R.id.callerName)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.acceptButton).getVisibility());
        // The new call's notification carries its own server id.
        Notification call = awaitNotification(300);
        assertEquals("Porch", call.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(call.actions[0].actionIntent).getSavedIntent().getIntExtra("SERVER_ID", -1));
        // Still one call screen open after the switch.
        assertEquals(1, deliverCallScreens());

        // The switch ended the first call: once the second, accepted, hangs up, no call is left.
        screen.findViewById(R.id.acceptButton).performClick();
        idle();
        assertEquals(1, Registry.uiManager.getActiveServerId());
        assertEquals(1, deliverCallScreens());
        second.hangUp();
        // One visitor per call: Gate from the first call, which the switch ended, and Porch from
        // the second.
        assertTrue(waitFor(5000, () -> {
            try {
                return visitors().size() == 2;
            } catch (Exception e) {
                return false;
            }
        }));
        idle();
        assertTrue(Registry.uiManager.getServers().isEmpty());
        assertNull(shadowOf(notifications).getNotification(300));
        assertFalse(Ringer.isRinging);
        // The first call is saved once and not again when the second call ends.
        assertEquals(1, visitors().stream().filter(v -> v.getAddress().equals("Gate")).count());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, deliverCallScreens());
    }

    // A second panel calls during an accepted call (a beep), then the accepted call ends (the stop
    // sound). Returns how many media players there were before.
    private int beepThenStopSound() throws Exception {
        IntercomStandIn.Panel first = connect(0);
        IntercomStandIn.Panel second = connect(1);
        first.call();
        awaitNotification(300).actions[0].actionIntent.send();
        idle();
        assertEquals(0, Registry.uiManager.getActiveServerId());
        // Player count after the first call is accepted and before the beep.
        int players = mediaCreated.size();
        second.call();
        assertTrue(waitFor(5000, () -> Registry.uiManager.getServers().size() == 2));
        first.hangUp();
        // The accepted call has ended and the second caller is still listed.
        assertTrue(waitFor(5000, () -> Registry.uiManager.getActiveServerId() == -1 && Registry.uiManager.getServers().size() == 1));
        return players;
    }

    @Test
    public void beepAndStopSoundPlayersAreReleasedOnceDone() throws Exception {
        int players = beepThenStopSound();
        // Exactly two new players: the beep and the stop sound.
        assertEquals(players + 2, mediaCreated.size());
        // One second of main-looper time lets both 200 ms sounds complete.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (ShadowMediaPlayer player : mediaCreated.subList(players, players + 2)) {
            // END is the state a shadow player reaches after release.
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void beepAndStopSoundThatCannotBeLoadedAreLeftOut() throws Exception {
        // Null media info makes every data source fail to load; the test passes when no thread
        // throws, which tearDown checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        beepThenStopSound();
    }

    @Test
    public void snapshotWithALostPartIsAskedForShownWholeAndSavedAsTheVisitorPhoto() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        panel.call();
        awaitNotification(300);
        AudioCallActivity screen = openCallScreen();
        // Noise does not compress: the picture takes several parts, and the second one is lost.
        int[] noise = new int[12 * 12];
        // The alpha byte is opaque and the colour bits change from pixel to pixel, so PNG
        // compression gains little.
        for (int i = 0; i < noise.length; i++) noise[i] = 0xff000000 | i * 0x9e3779b1;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(noise, 12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] image = png.toByteArray();
        // More than two parts' worth of bytes means at least three parts, so the lost part 1 has
        // parts on both sides of it.
        assertTrue(image.length > 2 * IntercomStandIn.SNAPSHOT_PART);
        panel.sendSnapshot(image, 1);

        ImageView photo = screen.findViewById(R.id.snapshot);
        assertTrue(waitFor(5000, () -> {
            idle();
            // Width 12 means the whole picture was decoded, the lost part included.
            return photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() == 12;
        }));
        assertTrue(waitFor(2000, () -> Integer.valueOf(0).equals(panel.snapshotResult())));
        // Dismissing ends the call, so the visitor is saved together with the photo.
        screen.findViewById(R.id.dismissButton).performClick();
        awaitVisitor();
        // The stored photo may be longer than the PNG; its first image.length bytes must match
        // exactly.
        assertArrayEquals(image, java.util.Arrays.copyOf(visitors().get(0).getPhoto(), image.length));
    }

    @Test
    public void backgroundShowsMessageAndErrorNotificationsAndForegroundClearsThem() throws Exception {
        IntercomStandIn.Panel panel = connect(0);
        // Puts the UI manager in background mode, where messages and errors become notifications.
        Registry.uiManager.enteredBackground();
        panel.sendText("Water is off today");
        Notification message = awaitNotification(200);
        assertEquals("Water is off today", message.extras.getString(Notification.EXTRA_TEXT));

        // A server that does not answer: its connect result is an error.
        IntercomStandIn silent = IntercomStandIn.start(0);
        // The server is closed right after its port is read, so nothing answers on that port.
        int port = silent.port();
        silent.close();
        Registry.storageManager.addServer(new ServerProfile(1, "Porch", "127.0.0.1", "", port, LOGINS[1], PASSWORD, "", false, (short) 0));
        assertTrue(waitFor(5000, () -> Registry.networkManager.getProfiles().size() == 2));
        Registry.networkManager.enableServer(1);
        // Waits up to 15 s for the connect attempt to fail and post notification 100, titled with
        // the alias.
        assertTrue(waitFor(15000, () -> shadowOf(notifications).getNotification(100) != null));
        assertEquals("Porch", shadowOf(notifications).getNotification(100).extras.getString(Notification.EXTRA_TITLE));

        Registry.uiManager.enteredForeground();
        // enteredForeground cancels both the error and the message notification.
        assertNull(shadowOf(notifications).getNotification(100));
        assertNull(shadowOf(notifications).getNotification(200));

        // Back in the foreground while a panel calls, the call screen opens again.
        panel.call();
        awaitNotification(300);
        // Consumes the start made by the call itself, so the start checked next can only come from
        // enteredForeground.
        startedActivity();
        Registry.uiManager.enteredForeground();
        assertEquals(AudioCallActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void recordingMixesTheTwo16BitStreamsSampleBySample() throws Exception {
        // invokeSuspend runs the recording job's body directly on the test thread, without any
        // coroutine scope.
        new InitRecordingJob(app, "mix", null).invokeSuspend(Unit.INSTANCE);
        assertTrue(FsHelper.recording);
        FsHelper.writeToInStream(pcm(1000, -1000, 0, 12000, -20000, 300));
        FsHelper.writeToOutStream(pcm(2000, 0, 500, 30000, -20000));
        FsHelper.stopRecording(app);

        File[] wav = new File(FsHelper.getRecordsDirPath(app)).listFiles((dir, name) -> name.startsWith("mix_"));
        assertEquals(1, wav.length);
        byte[] bytes = Files.readAllBytes(wav[0].toPath());
        // The samples follow the 44-byte header. In the expected mix, -1000+0, 0+500 and 300 plus
        // silence come out unchanged, while 1000+2000 gives 2939, 12000+30000 gives 31014 and
        // -20000-20000 gives -27793, all within the 16-bit range.
        byte[] data = java.util.Arrays.copyOfRange(bytes, 44, bytes.length);
        // The out stream is one sample shorter and reads as silence at its end.
        assertArrayEquals(pcm(2939, -1000, 500, 31014, -27793, 300), data);
    }

    @Test
    public void recordingWhoseMixFailsConvertsNothingAndDeletesEveryFileItCan() throws Exception {
        new InitRecordingJob(app, "gone", null).invokeSuspend(Unit.INSTANCE);
        FsHelper.writeToInStream(pcm(1000, -1000));
        Files.write(FsHelper.mixedFile.toPath(), pcm(7, 7)); // left from an earlier recording
        assertTrue(FsHelper.outFile.delete()); // mixing cannot read the out file
        FsHelper.stopRecording(app);

        // No gone_ file is left in the records directory after the failed mix.
        assertEquals(0, new File(FsHelper.getRecordsDirPath(app)).list((dir, name) -> name.startsWith("gone_")).length);
    }

    /**
     * A blank bitmap 30 pixels high; the tests compare only its width.
     */
    private static byte[] png(int width) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Writes 16-bit little-endian samples, the byte order of WAV data, with each int cut to a
     * short; for example, 1000 becomes the bytes 0xE8, 0x03.
     */
    private static byte[] pcm(int... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) buffer.putShort((short) s);
        return buffer.array();
    }

    @Test
    public void recordingWhoseFilesCannotBeOpenedStaysOffAndIsTriedAgain() throws Exception {
        // A plain file where the records folder belongs: neither stream can be opened.
        File records = new File(FsHelper.getRecordsDirPath(app));
        records.getParentFile().mkdirs();
        assertTrue(records.createNewFile());
        new InitRecordingJob(app, "fail", null).invokeSuspend(Unit.INSTANCE);
        // A failed start leaves recording off.
        assertFalse(FsHelper.recording);
        assertTrue(records.delete());
        new InitRecordingJob(app, "fail", null).invokeSuspend(Unit.INSTANCE);
        // With the plain file removed, the same job succeeds, so the failure left nothing that
        // blocks a retry.
        assertTrue(FsHelper.recording);
    }

    @Test
    public void audioSenderOfTheWaveFileStoppedAtOnceEndsAndReleasesItsRecorder() throws Exception {
        // SoundSource.FILE makes the sender read a wave file instead of the microphone.
        AgcSettings wave = new AgcSettings(AgcSettings.SoundSource.FILE, 0, 0, false, false, false, false,
                0f, 0f, 0f, 0f, 0f, 0, 0, 0, 0, 0, 0, 0, 0f, 0f, 2097150);
        // Each frame handed to the callback is discarded.
        AudioSender sender = new AudioSender(8000, 16, 2, 128, wave, frame -> Unit.INSTANCE);
        sender.startReading();
        AudioSender.AudioSendingThread thread = sender.getThread();
        // Stop follows start at once, so the stop request can arrive while the thread is still
        // setting up.
        sender.stopReading();
        // join waits up to 2 s; a thread still alive after that never acted on the stop.
        thread.join(2000);
        assertFalse("stop was lost", thread.isAlive());
        // The recorder field is private, so it is read by reflection; STATE_UNINITIALIZED is the
        // state AudioRecord reports after release.
        java.lang.reflect.Field recorder = AudioSender.AudioSendingThread.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) recorder.get(thread)).getState());
    }
}
