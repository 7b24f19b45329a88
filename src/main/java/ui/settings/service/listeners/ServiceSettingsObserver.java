/*
 * Copies each published ServiceSettings value into the fragment's form controls, so a save, a
 * reset or any other settings update shows on screen. Each control is null-checked and skipped if
 * absent.
 */
package ui.settings.service.listeners;

import androidx.lifecycle.Observer;

import app.data.settings.ServiceSettings;

import ru.solnorix.vdv.ui.main.settings.service.ServiceFragment;

public final class ServiceSettingsObserver implements Observer {

    public final ServiceFragment fragment;

    public ServiceSettingsObserver(ServiceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object o) {
        // The cast assumes the observed LiveData only emits ServiceSettings; any other type throws
        // ClassCastException.
        ServiceSettings settings = (ServiceSettings) o;
        if (fragment.reorderingQueueButton != null) {
            // Audio queue 2 checks the reordering button and 1 checks the balancing button; any
            // other value leaves both unchecked.
            fragment.reorderingQueueButton.setChecked(settings.audioQueue == 2);
        }
        if (fragment.balancingQueueButton != null) {
            fragment.balancingQueueButton.setChecked(settings.audioQueue == 1);
        }
        if (fragment.logPacketsCheckBox != null) {
            fragment.logPacketsCheckBox.setChecked(settings.logPackets);
        }
        if (fragment.forceForegroundCheckBox != null) {
            fragment.forceForegroundCheckBox.setChecked(settings.forceUsingForeground);
        }
        if (fragment.sleepTimeInput != null) {
            // The sleep time is shown as plain decimal text, so a value saved from empty input
            // reappears as "0".
            fragment.sleepTimeInput.setText(String.valueOf(settings.sleepTime));
        }
        if (fragment.useMutedPlayerCheckBox != null) {
            fragment.useMutedPlayerCheckBox.setChecked(settings.useMutedPlayer);
        }
        if (fragment.pauseMutedPlayerCheckBox != null) {
            fragment.pauseMutedPlayerCheckBox.setChecked(settings.pauseMutedPlayer);
        }
    }

}
