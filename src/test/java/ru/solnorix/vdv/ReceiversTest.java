/*
 * Sends real broadcasts and intents to the app's manifest receivers and its file-extraction
 * service under Robolectric, then checks what each one asks of the network manager or of Android.
 * setUp swaps Registry.networkManager for a recorder that appends a short string to calls for each
 * request, and tearDown puts the original back. Each test can therefore assert the exact sequence
 * of requests. The broadcast helper sends an intent and then idles the main looper, which is where
 * Robolectric delivers it, so the assertions that follow see what the receiver did. The service
 * tests poll for a toast, because the copy ends some time after startCommand returns.
 */
package ru.solnorix.vdv;

import static intercom.standin.IntercomStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.dropRoomInvalidationServiceAnswer;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.PowerManager;


import app.data.settings.ProfileManager;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.manager.NotificationActionReceiver;
import ru.solnorix.vdv.utils.FsHelper;

/** The receivers and the file service of the manifest, reached by the broadcasts and intents Android sends. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * One string per recorded request, in call order (for example "accept 2"); each test gets a
     * new instance, so the list starts empty.
     */
    private final List<String> calls = new ArrayList<>();
    private ProfileManager realManager;

    /** Records what a receiver asks of the network manager. */
    private final class RecordingManager implements ProfileManager {
        public List<ServerProfile> getProfiles() { return new ArrayList<>(); }
        public void reconnect() { calls.add("clear"); }
        public void acceptCall(int id) { calls.add("accept " + id); }
        public void switchCallingServer(int a, int b) { }
        public void connect() { calls.add("connect"); }
        public void openDoor(int id) { calls.add("door " + id); }
        public void updateServer(ServerProfile profile) { }
        public void processPacket(byte[] data, String from) { }
        public void dismissCall(int id) { calls.add("dismiss " + id); }
        public void enableServer(int id) { calls.add("enable " + id); }
        public void disableServer(int id) { calls.add("disable " + id); }
        public Pair<Boolean, Boolean> getConnectionState(int id) { return new Pair<>(false, false); }
    }

    @Before
    public void setUp() {
        dropRoomInvalidationServiceAnswer();
        // The real manager is saved before the swap so that tearDown can restore it for later
        // tests in the same JVM.
        realManager = Registry.networkManager;
        Registry.networkManager = new RecordingManager();
    }

    @After
    public void tearDown() {
        Registry.networkManager = realManager;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Without idling, the broadcast would stay queued and calls would still be empty when the
        // assertions run.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootAndUpdateReconnectOnlyWhenAutoStartIsAllowed() {
        // While the app is still under battery optimisation, a boot broadcast must not connect.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(calls.isEmpty());

        // Once the package ignores battery optimisations, the boot broadcast and the
        // package-replaced broadcast each connect once, which gives exactly two "connect" entries.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // setPackage aims the broadcast at the app's own package, as the system does for this
        // action.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        assertEquals(List.of("connect", "connect"), calls);
    }

    @Test
    public void notificationActionsReachTheNetworkManager() {
        // Each action is sent with server id 2; the unknown "OTHER" must cause no call, so exactly
        // three entries are expected, in the order sent.
        for (String action : new String[]{"ACCEPT_CALL", "OPEN_DOOR", "DISMISS_CALL", "OTHER"}) {
            broadcast(new Intent(app, NotificationActionReceiver.class).putExtra("ACTION", action).putExtra("SERVER_ID", 2));
        }
        assertEquals(List.of("accept 2", "door 2", "dismiss 2"), calls);
    }

    @Test
    public void installStatusesAreHandled() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending user action that carries EXTRA_INTENT makes the receiver start that intent
        // with FLAG_ACTIVITY_NEW_TASK, which a start from a non-activity context needs.
        broadcast(new Intent(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Without the confirmation intent there is nothing to start.
        broadcast(new Intent(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        // The start list was drained by the read above, so a null here means this broadcast
        // started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A successful install starts MainActivity again.
        broadcast(new Intent(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A failure posts one notification whose text is the app's updateFailedMessage string, not
        // the raw status message in the extra.
        broadcast(new Intent(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(app.getString(R.string.updateFailedMessage),
                shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void extractFileServiceCopiesAndToasts() throws Exception {
        File in = new File(app.getFilesDir(), "in.log");
        File out = new File(app.getCacheDir(), "out.log");
        Files.write(in.toPath(), "log line".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(app, FsHelper.ExtractFileService.class)
                .putExtra("INPUT", Uri.fromFile(in)).putExtra("OUTPUT", Uri.fromFile(out));
        // The service is created and given one start command, with flags 0 and start id 1, as
        // Android would deliver it.
        Robolectric.buildService(FsHelper.ExtractFileService.class, intent).create().startCommand(0, 1);
        // The main looper is idled on each poll so that a toast posted from the service's work
        // becomes visible, for up to 5000 ms.
        assertTrue(waitFor(5000, () -> { ShadowLooper.idleMainLooper(); return ShadowToast.getTextOfLatestToast() != null; }));
        assertEquals("log line", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals(app.getString(R.string.fileExtractionSuccessful), ShadowToast.getTextOfLatestToast());

        // Reset, so that the next poll waits for a new toast instead of seeing the success one
        // again.
        ShadowToast.reset();
        // A copy of the same intent whose INPUT points at a file that does not exist must end in
        // the failure toast.
        Intent missing = new Intent(intent).putExtra("INPUT", Uri.fromFile(new File(app.getFilesDir(), "none.log")));
        Robolectric.buildService(FsHelper.ExtractFileService.class, missing).create().startCommand(0, 1);
        assertTrue(waitFor(5000, () -> { ShadowLooper.idleMainLooper(); return ShadowToast.getTextOfLatestToast() != null; }));
        assertEquals(app.getString(R.string.fileExtractionFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extractFileServiceCopiesAContentStreamToItsEndAndClosesBoth() throws Exception {
        File in = new File(app.getFilesDir(), "in.log");
        Files.write(in.toPath(), "log line".getBytes(StandardCharsets.UTF_8));
        // A content stream (a pipe, say) may report fewer bytes available than it holds.
        FileInputStream input = new FileInputStream(in) { @Override public int available() { return 3; } };
        File out = new File(app.getCacheDir(), "out.log");
        FileOutputStream output = new FileOutputStream(out);
        Uri inputUri = Uri.parse("content://logs/in"), outputUri = Uri.parse("content://logs/out");
        // Once these are registered, the content resolver hands out these exact stream objects for
        // the two URIs, so the test can later check whether they were closed.
        shadowOf(app.getContentResolver()).registerInputStream(inputUri, input);
        shadowOf(app.getContentResolver()).registerOutputStream(outputUri, output);
        Intent intent = new Intent(app, FsHelper.ExtractFileService.class)
                .putExtra("INPUT", inputUri).putExtra("OUTPUT", outputUri);
        Robolectric.buildService(FsHelper.ExtractFileService.class, intent).create().startCommand(0, 1);
        assertTrue(waitFor(5000, () -> { ShadowLooper.idleMainLooper(); return ShadowToast.getTextOfLatestToast() != null; }));
        assertEquals("log line", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // A file stream's channel closes together with the stream, so two closed channels show
        // that the service closed both streams.
        assertFalse(input.getChannel().isOpen());
        assertFalse(output.getChannel().isOpen());
    }
}
