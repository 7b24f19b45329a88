/*
 * Shows the service settings screen with two radio buttons for the queue kind, four check boxes
 * and a sleep-time field. onCreateView binds these views and subscribes a ServiceSettingsObserver
 * to the view model's settingsLive for the view's lifetime. It then puts the stored
 * ServiceSettings from Registry.storageManager into the view model's settings. The save and
 * defaults listeners are handed this fragment, and onDestroyView clears every view reference. The
 * view model is built lazily from the getters in this package, which share one Lazy owner that
 * resolves to this fragment.
 */
package ru.solnorix.vdv.ui.main.settings.service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.MutableLiveData;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import app.data.settings.Registry;
import app.data.settings.ServiceSettings;
import ui.settings.service.listeners.ServiceResetClickListener;
import ui.settings.service.listeners.ServiceSaveClickListener;
import ui.settings.service.listeners.ServiceSettingsObserver;
import ui.settings.service.listeners.ServiceViewModel;

import ru.solnorix.myvizit.R;

public final class ServiceFragment extends Fragment {
    public static final int MARKER;
    /**
     * View references bound in onCreateView; they are null before it and after onDestroyView.
     */
    public RadioButton balancingQueueButton;
    public RadioButton reorderingQueueButton;
    public CheckBox logPacketsCheckBox;
    public CheckBox forceForegroundCheckBox;
    public CheckBox pauseMutedPlayerCheckBox;
    public CheckBox useMutedPlayerCheckBox;
    public EditText sleepTimeInput;
    public final Lazy viewModelDelegate;

    static {
        MARKER = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View root = inflater.inflate(R.layout.fragment_service_settings, container, false);
        reorderingQueueButton = root.findViewById(R.id.rbUseReorderingQueue);
        balancingQueueButton = root.findViewById(R.id.rbUseBalancingQueue);
        logPacketsCheckBox = root.findViewById(R.id.cbLogPackets);
        forceForegroundCheckBox = root.findViewById(R.id.cbForceUseForeground);
        pauseMutedPlayerCheckBox = root.findViewById(R.id.cbPauseMutedPlayer);
        useMutedPlayerCheckBox = root.findViewById(R.id.cbUseMutedPlayer);
        sleepTimeInput = root.findViewById(R.id.etSleepTime);
        // Observing with the view lifecycle owner removes the observer when this view is
        // destroyed, so a recreated view does not stack up observers from earlier views.
        getViewModel().settingsLive.observe(this.getViewLifecycleOwner(), new ServiceSettingsObserver(this));
        MutableLiveData<ServiceSettings> settingsData = getViewModel().settings;
        // LiveData.setValue must run on the main thread, where fragment lifecycle callbacks such
        // as onCreateView are called.
        settingsData.setValue(Registry.storageManager.getServiceSettings());
        // The buttons are not null-checked, so the layout must contain btSave and btDefaults.
        Button saveButton = root.findViewById(R.id.btSave);
        saveButton.setOnClickListener(new ServiceSaveClickListener(this));
        Button eraseButton = root.findViewById(R.id.btDefaults);
        eraseButton.setOnClickListener(new ServiceResetClickListener(this));
        return root;
    }

    @Override
    public void onDestroyView() {
        // These fields stay null until the next onCreateView call. The click listeners and the observer are
        // given this fragment, so they must check the fields before using them.
        sleepTimeInput = null;
        useMutedPlayerCheckBox = null;
        pauseMutedPlayerCheckBox = null;
        forceForegroundCheckBox = null;
        logPacketsCheckBox = null;
        reorderingQueueButton = null;
        balancingQueueButton = null;
        // base-class lifecycle bookkeeping for the destroyed view
        super.onDestroyView();
    }

    public ServiceFragment() {
        super();
        Function0 fragmentGetter = new FragmentGetter(this);
        // NONE mode caches the owner without locking; the chain yields this fragment cast to
        // ViewModelStoreOwner.
        Lazy owner = LazyKt.lazy(LazyThreadSafetyMode.NONE,
                new StoreOwnerGetter(fragmentGetter));
        // With a null extras producer, DefaultExtrasGetter uses the owner's default extras or
        // CreationExtras.Empty.
        this.viewModelDelegate = FragmentViewModelLazyKt.createViewModelLazy(this,
                Reflection.getOrCreateKotlinClass(ServiceViewModel.class),
                new ViewModelStoreGetter(owner),
                new DefaultExtrasGetter(null, owner),
                new DefaultFactoryGetter(this, owner));
    }

    /**
     * The first call creates or fetches the view model through the store and factory getters;
     * later calls return the cached instance.
     */
    public final ServiceViewModel getViewModel() {
        return (ServiceViewModel) this.viewModelDelegate.getValue();
    }
}
