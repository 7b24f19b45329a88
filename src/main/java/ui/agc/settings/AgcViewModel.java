package ui.agc.settings;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.settings.AgcSettings;

/**
 * Holds the AGC settings shown by AgcFragment. Starts from default settings; the fragment publishes
 * the stored ones, and the save and reset listeners publish what they persisted.
 */
public final class AgcViewModel extends ViewModel {

    public final MutableLiveData<AgcSettings> settingsLiveData = new MutableLiveData<>(new AgcSettings());

}
