/*
 * Holds the service settings screen state as LiveData, starting from a default ServiceSettings.
 * settingsLive exposes the same object read-only to observers.
 */
package ui.settings.service.listeners;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.settings.ServiceSettings;

public final class ServiceViewModel extends ViewModel {

    public final MutableLiveData<ServiceSettings> settings = new MutableLiveData<>(new ServiceSettings());
    public final LiveData<ServiceSettings> settingsLive = settings;

}
