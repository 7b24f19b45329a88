package ui.settings.service.listeners;

import androidx.lifecycle.LiveData;

import b.n.d0;
import b.n.s0;

import app.data.settings.ServiceSettings;

public final class ServiceViewModel extends s0 {

    /**
     * Starts from default settings; settingsLive is this same object, typed as LiveData.
     */
    public final d0<ServiceSettings> settings = new d0<>(new ServiceSettings());
    public final LiveData<ServiceSettings> settingsLive = settings;

}
