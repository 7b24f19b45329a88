package app.settings.listeners;

import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.ViewModel;

import app.data.settings.Registry;
import app.data.settings.SettingsStore;

public final class SettingsViewModel extends ViewModel {
    /**
     * Returns the stored ringtone URI; throws if the store was never set.
     */
    public final String getRingtoneUri() {
        SettingsStore settingsStore = Registry.storageManager;
        if (settingsStore != null) {
            return settingsStore.getRingtoneUri();
        }
        Intrinsics.throwUninitializedPropertyAccessException("storageManager");
        throw null;
    }
}
