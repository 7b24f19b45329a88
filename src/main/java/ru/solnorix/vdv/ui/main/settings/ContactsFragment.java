/*
 * Shows three stored contact profiles and lets the user dial each phone number. The constructor
 * builds a lazy SettingsDataViewModel from a chain of providers that all resolve back to this
 * fragment. onCreateView registers dial listeners and an observer on the view model's servers
 * data, tied to the view lifecycle. onStart then loads the profiles and publishes them, which
 * reaches the observer.
 */
package ru.solnorix.vdv.ui.main.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;

import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.data.settings.SettingsStore;
import app.settings.listeners.ContactsDialOneListener;
import app.settings.listeners.ContactsDialTwoListener;
import app.settings.listeners.ContactsDialThreeListener;
import app.settings.listeners.ContactsNumbersObserver;
import app.settings.listeners.SettingsDataViewModel;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Reflection;

import ru.solnorix.myvizit.R;

/**
 * Displays three contacts, each with an alias and a phone number.
 * @see AboutFragment
 */
public final class ContactsFragment extends Fragment {
    public static final int DEFAULT_INDEX = 0;

    @NonNull
    public final Lazy viewModelLazy;

    public ContactsFragment() {
        // One shared owner lazy feeds the store, extras and factory providers
        final OwnerProvider ownerProvider = new OwnerProvider(this);
        // Computed without locking, so it must first be read from a single thread; because the
        // store, extras and factory providers all share this one lazy, the owner is resolved only
        // once.
        final Lazy ownerLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new StoreOwnerProvider(ownerProvider));
        viewModelLazy = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(SettingsDataViewModel.class),
                new ViewModelStoreProvider(ownerLazy), new DefaultExtrasProvider(null, ownerLazy),
                new FactoryProvider(this, ownerLazy));
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        final View root = inflater.inflate(R.layout.fragment_contacts, container, false);
        // Getting links to views
        final TextView tvAlias1 = root.findViewById(R.id.tvAlias1),
                tvAlias2 = root.findViewById(R.id.tvAlias2),
                tvAlias3 = root.findViewById(R.id.tvAlias3),
                tvPhone1 = root.findViewById(R.id.tvPhone1),
                tvPhone2 = root.findViewById(R.id.tvPhone2),
                tvPhone3 = root.findViewById(R.id.tvPhone3);

        // Добавление слушателей нажатий на номера
        tvPhone1.setOnClickListener(new ContactsDialOneListener(this, tvPhone1));
        tvPhone2.setOnClickListener(new ContactsDialTwoListener(this, tvPhone2));
        tvPhone3.setOnClickListener(new ContactsDialThreeListener(this, tvPhone3));

        ((SettingsDataViewModel) viewModelLazy.getValue()).servers.observe(getViewLifecycleOwner(), new ContactsNumbersObserver(this, tvAlias1, tvPhone1, tvAlias2, tvPhone2, tvAlias3, tvPhone3));

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first getValue creates the view model and later calls return the same instance, so
        // onCreateView and onStart work on one object.
        final SettingsDataViewModel viewModel = (SettingsDataViewModel) viewModelLazy.getValue();
        // Load the three stored profiles by index
        final Map<Integer, ServerProfile> profiles = new LinkedHashMap<>();
        // Keys 0, 1 and 2 go in that order, and LinkedHashMap keeps the order when the map is
        // read.
        for (int i = 0; i < 3; i++) {
            final SettingsStore storageManager = Registry.storageManager;
            profiles.put(i, storageManager.getServer(i));
        }
        // The whole map is replaced on every start, so a return to this screen re-reads the stored
        // profiles; setValue runs on the main thread here, as LiveData requires.
        viewModel.mutableServers.setValue(profiles);
    }
}
