/*
 * Restores default service settings on click. It writes a new default ServiceSettings to storage,
 * then publishes another default instance through the fragment's view model so the observer
 * refills the form.
 */
package ui.settings.service.listeners;

import android.view.View;

import app.data.settings.Registry;
import app.data.settings.ServiceSettings;

import ru.solnorix.vdv.ui.main.settings.service.ServiceFragment;

public final class ServiceResetClickListener implements View.OnClickListener {

    public final ServiceFragment fragment;

    public ServiceResetClickListener(ServiceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ServiceViewModel viewModel = fragment.getViewModel();
        Registry.storageManager.setServiceSettings(new ServiceSettings());
        viewModel.settings.setValue(new ServiceSettings());
    }

}
