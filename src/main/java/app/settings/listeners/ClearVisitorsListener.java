/*
 * Click handler for a confirm button. If the fragment still has an activity, it clears stored
 * visitors through the shared settings store and closes the dialog. Otherwise it shows a failure
 * toast and leaves the dialog open.
 */
package app.settings.listeners;

import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import app.data.settings.Registry;
import app.data.settings.SettingsStore;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.settings.DatabaseFragment;

public final class ClearVisitorsListener implements View.OnClickListener {
    public final DatabaseFragment fragment;
    public final AlertDialog dialog;

    public ClearVisitorsListener(DatabaseFragment databaseFragment, AlertDialog alertDialog) {
        this.fragment = databaseFragment;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // Throws if the fragment reference is null.
        Intrinsics.checkNotNullParameter(this.fragment, "this$0");
        // A null activity means the fragment is detached, so nothing is cleared and the dialog
        // stays showing.
        if (this.fragment.getActivity() == null) {
            Toast.makeText(this.fragment.getContext(), this.fragment.getString(R.string.failedToDeleteAllMessages), Toast.LENGTH_LONG).show();
        } else {
            SettingsStore settingsStore = Registry.storageManager;
            if (settingsStore == null) {
                // Always throws when the store was never set; the throw null below is never
                // reached.
                Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                throw null;
            }
            settingsStore.clearVisitors();
            this.dialog.dismiss();
        }
    }
}
