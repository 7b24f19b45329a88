/*
 * Validates and saves the service settings form on click. It parses the sleep time and rejects
 * values over 2000, then builds a ServiceSettings from the fragment's controls. It stores that
 * object and publishes it through the view model so observers show the saved values.
 */
package ui.settings.service.listeners;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import kotlin.text.StringsKt;

import app.data.settings.Registry;
import app.data.settings.ServiceSettings;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.settings.service.ServiceFragment;

public final class ServiceSaveClickListener implements View.OnClickListener {

    public final ServiceFragment fragment;

    public ServiceSaveClickListener(ServiceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        EditText sleepTimeInput = fragment.sleepTimeInput;
        Editable sleepTimeText = sleepTimeInput != null ? sleepTimeInput.getText() : null;
        // toIntOrNull yields null for empty or non-numeric text such as "abc". Null skips the
        // limit check and is saved as a sleep time of 0.
        Integer sleepTime = sleepTimeText != null ? StringsKt.toIntOrNull(sleepTimeText.toString()) : null;
        // The bound is exclusive: 2000 saves, while 2001 sets the error on the input and returns
        // before anything is stored.
        if (sleepTime != null && sleepTime > 2000) {
            sleepTimeInput.setError(fragment.getString(R.string.tvSleepTimeError));
            return;
        }
        ServiceViewModel viewModel = fragment.getViewModel();
        // Audio queue is 1 only when the balancing button is checked, and 2 in every other case.
        // Missing views count as unchecked, except the two muted-player flags, which default to
        // true.
        ServiceSettings settings = new ServiceSettings(
                fragment.balancingQueueButton != null && fragment.balancingQueueButton.isChecked() ? 1 :
                        fragment.reorderingQueueButton != null && fragment.reorderingQueueButton.isChecked() ? 2 :
                                2,
                fragment.logPacketsCheckBox != null && fragment.logPacketsCheckBox.isChecked(),
                fragment.forceForegroundCheckBox != null && fragment.forceForegroundCheckBox.isChecked(),
                sleepTime != null ? sleepTime : 0,
                fragment.useMutedPlayerCheckBox == null || fragment.useMutedPlayerCheckBox.isChecked(),
                fragment.pauseMutedPlayerCheckBox == null || fragment.pauseMutedPlayerCheckBox.isChecked()
        );
        // Storage is written before the LiveData update, so the observer only refreshes the form
        // after the values are persisted.
        Registry.storageManager.setServiceSettings(settings);
        viewModel.settings.setValue(settings);
    }

}
