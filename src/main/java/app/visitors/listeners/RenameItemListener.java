package app.visitors.listeners;

import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.visitors.VisitorsFragment;

/**
 * Click handler for the rename dialog. It stores the typed name for the visitor whose id equals the
 * menu item id.
 */
public final class RenameItemListener implements View.OnClickListener {
    public final View nameInputView;
    public final VisitorsFragment fragment;
    public final MenuItem item;
    public final AlertDialog dialog;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        View nameInputView = this.nameInputView;
        VisitorsFragment fragment = this.fragment;
        MenuItem menuItem = this.item;
        AlertDialog dialog = this.dialog;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(menuItem, "$item");
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        // The name is passed as typed, so it may be empty.
        String name = ((EditText) nameInputView.findViewById(R.id.etName)).getText().toString();
        VisitorsViewModel viewModel = fragment.getViewModel();
        int itemId = menuItem.getItemId();
        Objects.requireNonNull(viewModel);
        Intrinsics.checkNotNullParameter(name, "name");
        // When Registry.storageManager is null, nothing is renamed and the dialog stays open. The
        // throw raises NullPointerException if the call before it returns.
        SettingsStore settingsStore = Registry.storageManager;
        if (settingsStore != null) {
            settingsStore.renameVisitor(itemId, name);
            dialog.dismiss();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("storageManager");
        throw null;
    }

    public RenameItemListener(View view, VisitorsFragment fragment, MenuItem menuItem, AlertDialog dialog) {
        this.nameInputView = view;
        this.fragment = fragment;
        this.item = menuItem;
        this.dialog = dialog;
    }
}
