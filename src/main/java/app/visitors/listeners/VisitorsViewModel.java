/*
 * View model that exposes the stored visitor list as a Flow and deletes visitors through the
 * SettingsStore held in Registry.
 */
package app.visitors.listeners;

import androidx.lifecycle.ViewModel;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.flow.Flow;

import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import app.data.settings.Visitor;

import java.util.List;

public final class VisitorsViewModel extends ViewModel {
    /**
     * Taken once from observeRecords at construction; collectors receive the list as the store
     * emits it.
     */
    public final Flow<List<Visitor>> items;

    public VisitorsViewModel() {
        SettingsStore settingsStore = Registry.storageManager;
        // Registry.storageManager must be set before this view model is created, or construction
        // fails.
        if (settingsStore != null) {
            this.items = settingsStore.observeRecords();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("storageManager");
            throw null;
        }
    }

    /**
     * Passes the deletion by id straight to the store.
     */
    public final void onVisitorDelete(int id) {
        Registry.storageManager.deleteVisitor(id);
    }
}
