/*
 * Checked-change handler that saves the switch state as the WH relation change setting in the
 * shared settings store.
 */
package app.settings.listeners;

import kotlin.jvm.internal.Intrinsics;

import android.widget.CompoundButton;

import app.data.settings.Registry;
import app.data.settings.SettingsStore;

import java.util.Objects;

import ru.solnorix.vdv.ui.main.settings.SettingsFragment;

public final class WHRelationToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsFragment fragment;

    public WHRelationToggleListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this.fragment, "this$0");
        // Throws if the fragment has no settings view model; the model itself is not used
        // afterwards.
        Objects.requireNonNull(this.fragment.getSettingsViewModel());
        SettingsStore settingsStore = Registry.storageManager;
        if (settingsStore == null) {
            // Always throws when the store was never set; the throw null below is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("storageManager");
            throw null;
        }
        // This also runs when code calls setChecked with a new state, not only on user taps.
        settingsStore.setWHRelationChangeAllowed(isChecked);
    }
}
