/*
 * Tests the connection settings form reached from the Settings tab, and the QR ScanActivity it
 * launches, by checking what lands in Registry.storageManager. SettingsTabTest supplies the
 * helpers that open Settings, click views and deliver an activity result, and openConnection and
 * fill build on them. scan() starts ScanActivity with the camera permission granted and feeds the
 * decoded text straight to ScanResultHandler, so no camera frame is needed. The selected tab
 * chooses the profile id: tab 1 saves profile 1, and the default tab 0 saves profile 0.
 */
package ru.solnorix.vdv.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.currentFragment;
import static ru.solnorix.vdv.ui.main.MainTestSupport.idle;
import static ru.solnorix.vdv.ui.main.MainTestSupport.launch;
import static ru.solnorix.vdv.ui.main.MainTestSupport.waitUntil;
import static ru.solnorix.vdv.ui.main.settings.SettingsTabTest.answer;
import static ru.solnorix.vdv.ui.main.settings.SettingsTabTest.click;
import static ru.solnorix.vdv.ui.main.settings.SettingsTabTest.openSettings;

import android.Manifest;
import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.ui.settings.connection.listeners.ScanResultHandler;
import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.MainTestSupport;
import ru.solnorix.vdv.ui.main.settings.connection.ConnectionFragment;
import ru.solnorix.vdv.ui.main.settings.connection.ScanActivity;

/** Connection settings as the Settings tab opens them, and the QR scan screen they start. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest extends MainTestSupport {

    static ConnectionFragment openConnection(MainActivity activity) {
        // The item click navigates inside the nav host, whose primary fragment is then the
        // connection form.
        click(openSettings(activity), R.id.itemConnection);
        return (ConnectionFragment) currentFragment(activity);
    }

    static void fill(ConnectionFragment form, String ip, String port, String login, String password) {
        // Fields are only filled here; validation runs when the save button is clicked.
        form.ipEdit.setText(ip);
        form.portEdit.setText(port);
        form.loginEdit.setText(login);
        form.passwordEdit.setText(password);
    }

    /** ScanActivity as the camera leaves it: the decoder hands the scanned text to its callback. */
    static ScanActivity scan(String text) {
        // The permission is granted before the activity is created, so it is already held when the
        // scanner starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The Result carries no raw bytes or points, since the handler is given only the text and
        // the QR format.
        new ScanResultHandler(scanner).onDecoded(new Result(text, null, null, BarcodeFormat.QR_CODE));
        idle();
        return scanner;
    }

    @Test
    public void savesLoadsAndClearsTheProfileOfEachTab() {
        MainActivity activity = launch();
        ConnectionFragment form = openConnection(activity);
        // Selecting tab 1 makes the save target profile 1. The idle lets the form load that tab's
        // fields.
        form.tabLayout.getTabAt(1).select();
        idle();
        form.aliasEdit.setText("Gate");
        form.phoneEdit.setText("+70001112233");
        fill(form, "127.0.0.1", "13337", "1-2-3-4-5", "abcdefgh");
        click(form, R.id.btSaveCredentials);
        // The toast is shown on the click itself while the write goes on in the background, hence
        // the wait below.
        assertEquals(activity.getString(R.string.onCredentialsSaved), ShadowToast.getTextOfLatestToast());
        waitUntil("profile 1 stored", () -> Registry.storageManager.getServer(1) != null);
        ServerProfile stored = Registry.storageManager.getServer(1);
        assertEquals("Gate", stored.alias);
        assertEquals("127.0.0.1", stored.hostname);
        assertEquals(13337, stored.port);
        assertEquals("1-2-3-4-5", stored.login);
        assertEquals("abcdefgh", stored.password);
        assertEquals("+70001112233", stored.phone);
        // Profile 0 stays untouched by a save on tab 1.
        assertNull(Registry.storageManager.getServer(0));

        // Reopened, the form starts on tab 0 (empty) and tab 1 shows the stored profile.
        form = openConnection(launch());
        assertEquals("", form.ipEdit.getText().toString());
        form.tabLayout.getTabAt(1).select();
        idle();
        assertEquals("127.0.0.1", form.ipEdit.getText().toString());
        assertEquals("13337", form.portEdit.getText().toString());

        // The show-password box switches masking off by clearing the transformation method, and a
        // second click restores password masking.
        click(form, R.id.cbShowPassword);
        assertNull(form.passwordEdit.getTransformationMethod());
        click(form, R.id.cbShowPassword);
        assertTrue(form.passwordEdit.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Clearing empties the form and deletes the stored profile of the current tab.
        click(form, R.id.btClearSettings);
        assertEquals("", form.ipEdit.getText().toString());
        waitUntil("profile 1 removed", () -> Registry.storageManager.getServer(1) == null);
    }

    @Test
    public void eachInvalidFieldIsMarkedAndNothingIsStored() {
        MainActivity activity = launch();
        ConnectionFragment form = openConnection(activity);
        // Each row breaks exactly one field, in the same order as fields and errors, so case i
        // expects an error on field i only. The broken values are a blank host, a port out of
        // range, a login with three groups instead of five, and a password of three characters
        // instead of eight.
        String[][] inputs = {
                {" ", "13337", "1-2-3-4-5", "abcdefgh"},
                {"127.0.0.1", "70000", "1-2-3-4-5", "abcdefgh"},
                {"127.0.0.1", "13337", "1-2-3", "abcdefgh"},
                {"127.0.0.1", "13337", "1-2-3-4-5", "abc"}};
        EditText[] fields = {form.ipEdit, form.portEdit, form.loginEdit, form.passwordEdit};
        int[] errors = {R.string.etIp_error, R.string.etPort_error, R.string.etLogin_error, R.string.etPassword_error};
        for (int i = 0; i < inputs.length; i++) {
            for (EditText field : fields) {
                field.setError(null); // as editing the field does
            }
            fill(form, inputs[i][0], inputs[i][1], inputs[i][2], inputs[i][3]);
            click(form, R.id.btSaveCredentials);
            for (int j = 0; j < fields.length; j++) {
                String error = fields[j].getError() == null ? null : fields[j].getError().toString();
                // The message names the case and the field, so a failure shows which combination
                // went wrong.
                assertEquals("case " + i + " field " + j, i == j ? activity.getString(errors[i]) : null, error);
            }
            // Every rejected case shows the saving-error toast, and nothing is written.
            assertEquals(activity.getString(R.string.onCredentialsSavingError), ShadowToast.getTextOfLatestToast());
        }
        idle();
        // The idle lets any stray background write finish before storage is checked as empty.
        assertNull(Registry.storageManager.getServer(0));
    }

    @Test
    public void scannedCodeFillsTheFormAndIsSaved() {
        MainActivity activity = launch();
        ConnectionFragment form = openConnection(activity);
        click(form, R.id.btQrScan);
        // The text has six lines, which the asserts below read as host, port, login, password,
        // phone and reserve host.
        ScanActivity scanner = scan("127.0.0.1\n13337\n1-2-3-4-5\nabcdefgh\n+70001112233\n127.0.0.2");
        assertTrue(scanner.isFinishing());
        // A good decode finishes the scanner with result code 101, and answer passes that code and
        // intent to MainActivity as if the scanner had returned.
        assertEquals(101, shadowOf(scanner).getResultCode());
        answer(activity, ScanActivity.class.getName(), 101, shadowOf(scanner).getResultIntent());

        // The scan was started from the default tab 0, so the profile is stored under id 0.
        waitUntil("scanned profile stored", () -> Registry.storageManager.getServer(0) != null);
        ServerProfile stored = Registry.storageManager.getServer(0);
        assertEquals("127.0.0.1", stored.hostname);
        assertEquals("127.0.0.2", stored.reserveHostname);
        assertEquals(13337, stored.port);
        assertEquals("1-2-3-4-5", stored.login);
        assertEquals("abcdefgh", stored.password);
        assertEquals("+70001112233", stored.phone);
    }

    @Test
    public void scannerPreviewRestartsWhenTheScreenIsShownAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        // A full stop-and-restart cycle must leave the scanner's previewActive flag, read by
        // reflection, true again.
        controller.pause().stop().restart().start().resume();
        assertTrue(ReflectionHelpers.<Boolean>getField(controller.get().getScannerController(), "previewActive"));
    }

    @Test
    public void unreadableOrCancelledScanStoresNothing() {
        ScanActivity scanner = scan("127.0.0.1\n13337");
        // Two lines are not enough for a profile, so the scanner stays open and shows the
        // decode-failure toast.
        assertFalse(scanner.isFinishing());
        assertEquals(scanner.getString(R.string.failedToDecodeDataError), ShadowToast.getTextOfLatestToast());

        MainActivity activity = launch();
        click(openConnection(activity), R.id.btQrScan);
        // A cancelled result without an intent only raises the scanCanceled toast; profile 0 stays
        // absent.
        answer(activity, ScanActivity.class.getName(), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.scanCanceled), ShadowToast.getTextOfLatestToast());
        idle();
        assertNull(Registry.storageManager.getServer(0));
    }
}
