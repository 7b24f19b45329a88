package app.visitors.listeners;

import b.n.s0;

import e.t.b.k;

import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import app.data.settings.Visitor;

import java.util.List;

/**
 * Exposes the visitor records from the settings store.
 */
public final class VisitorsViewModel extends s0 {
    public final f.a.d2.b_2<List<Visitor>> items;

    public VisitorsViewModel() {
        SettingsStore settingsStore = Registry.settingsStore;
        // Registry.settingsStore must be set before this view model is created, or construction
        // fails.
        if (settingsStore != null) {
            this.items = settingsStore.observeRecords();
        } else {
            k.i("storageManager");
            throw null;
        }
    }
}
