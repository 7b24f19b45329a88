package app.settings.listeners;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.settings.ServerProfile;

import java.util.Map;

public final class SettingsDataViewModel extends ViewModel {
    public final MutableLiveData<Map<Integer, ServerProfile>> mutableServers = new MutableLiveData<>();
    /**
     * Same instance typed as LiveData; observers of either field see every value set on
     * mutableServers.
     */
    public final LiveData<Map<Integer, ServerProfile>> servers = this.mutableServers;
}
