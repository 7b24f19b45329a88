/*
 * Resets the AGC settings to their defaults when its view is clicked. It saves an AgcSettings
 * built with every argument defaulted, then reloads the stored settings into the view model's
 * settingsLiveData so that observers redraw the form, and finally shows a short toast.
 */
package ui.agc.settings;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import app.data.settings.AgcSettings;
import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import app.util.AndroidVersionUtils;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.settings.agc.AgcFragment;

public final class ResetSettingsClickListener implements View.OnClickListener {
    public final AgcFragment fragment;

    public ResetSettingsClickListener(AgcFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        AgcViewModel viewModel = fragment.getViewModel();
        SettingsStore settingsStore = Registry.storageManager;
        // the last argument marks every constructor argument as taking its default value
        settingsStore.saveAgcSettings(new AgcSettings(null, 0, 0, false, false, false, false, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0.0f, 2097151));
        MutableLiveData<AgcSettings> liveData = viewModel.settingsLiveData;
        // The value pushed to the LiveData is read back from the store rather than taken from the
        // object just built, so observers see what the store holds after the save.
        settingsStore = Registry.storageManager;
        liveData.setValue(settingsStore.getAgcSettings());
        Context context = fragment.requireContext();
        AndroidVersionUtils.showToast(context, R.string.onCredentialsSaved, Toast.LENGTH_SHORT);
    }
}
