/*
 * Drives the developer sub-screens reached from the Settings tab. Each test opens the developer
 * menu and picks a sub-screen. It sets the form's widgets directly and presses save or defaults.
 * It then polls the shared settings store until the write shows up. A fresh launch and reopen
 * checks that the form reads back what the store holds. The last test builds the creation-extras
 * provider helpers with no activity at all and checks that each returns the exact extras its
 * producer gives.
 */
package ru.solnorix.vdv.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.solnorix.vdv.ui.main.MainTestSupport.currentFragment;
import static ru.solnorix.vdv.ui.main.MainTestSupport.idle;
import static ru.solnorix.vdv.ui.main.MainTestSupport.launch;
import static ru.solnorix.vdv.ui.main.MainTestSupport.waitUntil;
import static ru.solnorix.vdv.ui.main.settings.SettingsTabTest.click;
import static ru.solnorix.vdv.ui.main.settings.SettingsTabTest.openSettings;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.MutableCreationExtras;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.settings.AgcSettings;
import app.data.settings.Registry;
import app.data.settings.ServiceSettings;
import app.data.settings.SettingsStore;
import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.MainTestSupport;
import ru.solnorix.vdv.ui.main.settings.agc.AgcFragment;
import ru.solnorix.vdv.ui.main.settings.other.OtherSettingsFragment;
import ru.solnorix.vdv.ui.main.settings.service.ServiceFragment;

/** The developer screen and the AGC, Service and Other settings it opens. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsTest extends MainTestSupport {

    /**
     * Goes from Settings to the developer entry and then to the given sub-screen item. Each click
     * drains the main looper, so the fragment returned is the sub-screen, and callers cast it to
     * the type they expect.
     */
    private static Fragment openDeveloper(MainActivity activity, int item) {
        click(openSettings(activity), R.id.itemDeveloper);
        click(currentFragment(activity), item);
        return currentFragment(activity);
    }

    @Test
    public void agcFormIsBoundToTheStoredSettings() {
        // All the tests read from this one Registry instance, the same store the fragments write
        // to.
        SettingsStore store = Registry.storageManager;
        AgcFragment agc = (AgcFragment) openDeveloper(launch(), R.id.itemAGC);
        // A fresh store starts with the microphone source and a peak reduction shown as 0.125. The
        // defaults check at the end expects the microphone button to be checked again.
        assertTrue(agc.microphoneRadioButton.isChecked());
        assertEquals("0.125", agc.peakReduceEditText.getText().toString());

        // Widgets are set directly rather than clicked, because the save handler reads their state
        // only when btSave is pressed.
        agc.fileRadioButton.setChecked(true);
        agc.inCallModeRadioButton.setChecked(true);
        agc.camcorderSourceRadioButton.setChecked(true);
        agc.useAgcCheckBox.setChecked(false);
        agc.peakReduceEditText.setText("0.5");
        agc.avgInTimeEditText.setText("45");
        click(agc, R.id.btSave);
        // The stored record can lag the click. The test waits on peakReduce, whose change shows
        // the save landed, and only then asserts the other fields.
        waitUntil("AGC stored", () -> store.getAgcSettings().peakReduce == 0.5f);
        AgcSettings stored = store.getAgcSettings();
        assertEquals(AgcSettings.SoundSource.FILE, stored.soundSource);
        // The in-call mode and camcorder source radio buttons are expected to be stored as 2 and
        // 5.
        assertEquals(2, stored.audioMode);
        assertEquals(5, stored.audioSource);
        assertFalse(stored.useAgc);
        assertEquals(45, stored.avgInTime);

        // Reopened, the form shows the stored values; the AGC details hide with AGC off.
        agc = (AgcFragment) openDeveloper(launch(), R.id.itemAGC);
        assertTrue(agc.fileRadioButton.isChecked());
        assertTrue(agc.camcorderSourceRadioButton.isChecked());
        assertEquals("45", agc.avgInTimeEditText.getText().toString());
        assertEquals(View.GONE, agc.agcSettingsLayout.getVisibility());

        // Defaults must both store a record equal to a fresh AgcSettings and reset the open form
        // without reopening it.
        click(agc, R.id.btDefaults);
        waitUntil("AGC defaults stored", () -> store.getAgcSettings().equals(new AgcSettings()));
        assertTrue(agc.microphoneRadioButton.isChecked());
    }

    @Test
    public void serviceSettingsAreSavedUnlessSleepTimeIsOver2000() {
        SettingsStore store = Registry.storageManager;
        MainActivity activity = launch();
        ServiceFragment service = (ServiceFragment) openDeveloper(activity, R.id.itemServiceSettings);
        // The sleep-time field is prefilled from whatever the store holds, so the expected text is
        // read from the store rather than hard-coded.
        assertEquals(String.valueOf(store.getServiceSettings().sleepTime), service.sleepTimeInput.getText().toString());

        service.balancingQueueButton.setChecked(true);
        service.logPacketsCheckBox.setChecked(true);
        service.forceForegroundCheckBox.setChecked(true);
        service.useMutedPlayerCheckBox.setChecked(false);
        // 2001 is one over the limit, so save must refuse, put the error text on the field and
        // write nothing.
        service.sleepTimeInput.setText("2001");
        click(service, R.id.btSave);
        assertEquals(activity.getString(R.string.tvSleepTimeError), service.sleepTimeInput.getError().toString());
        // Draining the looper first gives any wrongful write a chance to land, so logPackets still
        // false means nothing was stored.
        idle();
        assertFalse(store.getServiceSettings().logPackets);

        // 2000 is the limit itself and is accepted, so this save goes through with the edits made
        // above.
        service.sleepTimeInput.setText("2000");
        click(service, R.id.btSave);
        waitUntil("service settings stored", () -> store.getServiceSettings().logPackets);
        ServiceSettings stored = store.getServiceSettings();
        // The balancing queue button is expected to store audioQueue 1. After defaults, the
        // reordering button must be checked again.
        assertEquals(1, stored.audioQueue);
        assertTrue(stored.forceUsingForeground);
        assertFalse(stored.useMutedPlayer);
        assertEquals(2000, stored.sleepTime);

        service = (ServiceFragment) openDeveloper(launch(), R.id.itemServiceSettings);
        assertTrue(service.balancingQueueButton.isChecked());
        assertEquals("2000", service.sleepTimeInput.getText().toString());
        click(service, R.id.btDefaults);
        waitUntil("service defaults stored", () -> store.getServiceSettings().equals(new ServiceSettings()));
        assertTrue(service.reorderingQueueButton.isChecked());
    }

    @Test
    public void otherSettingsAreSavedAndReset() {
        SettingsStore store = Registry.storageManager;
        OtherSettingsFragment other = (OtherSettingsFragment) openDeveloper(launch(), R.id.itemOtherSettings);
        other.whRelationInput.setText("1.5");
        other.contrastInput.setText("1.2");
        other.brightnessInput.setText("0.8");
        other.allowWhChangeCheckBox.setChecked(true);
        click(other, R.id.btSave);
        // Each float is compared with == against the same literal its text was set to, which holds
        // because parsing "1.5" gives the same float as the literal 1.5f.
        waitUntil("other settings stored", () -> store.getWhRelation() == 1.5f && store.getContrastRate() == 1.2f
                && store.getBrightnessRate() == 0.8f && store.isWHRelationChangeAllowed());

        other = (OtherSettingsFragment) openDeveloper(launch(), R.id.itemOtherSettings);
        assertEquals("1.5", other.whRelationInput.getText().toString());
        assertTrue(other.allowWhChangeCheckBox.isChecked());
        click(other, R.id.btDefaults);
        // 1.385 is the WhRelation that defaults must restore, and the visible field must be
        // refilled with it.
        waitUntil("other defaults stored", () -> store.getWhRelation() == 1.385f && !store.isWHRelationChangeAllowed());
        assertEquals("1.385", other.whRelationInput.getText().toString());
    }

    @Test
    public void aCallersExtrasProducerSuppliesTheViewModelExtras() {
        // An empty MutableCreationExtras is enough, since only identity is checked.
        CreationExtras extras = new MutableCreationExtras();
        Function0<CreationExtras> producer = () -> extras;
        // lazyOf wraps a fragment that is never attached. assertSame checks that each provider
        // returns the producer's own object for both the other and service packages' getters and
        // for the two providers in this package.
        Lazy<Fragment> owner = LazyKt.lazyOf(new OtherSettingsFragment());
        assertSame(extras, new ru.solnorix.vdv.ui.main.settings.other.DefaultExtrasGetter(producer, owner).invoke());
        assertSame(extras, new ru.solnorix.vdv.ui.main.settings.service.DefaultExtrasGetter(producer, owner).invoke());
        assertSame(extras, new DefaultExtrasProvider(producer, owner).invoke());
        assertSame(extras, new DefaultCreationExtrasProvider(producer, owner).invoke());
    }
}
