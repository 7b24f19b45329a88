package app.visitors.listeners;

import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import b.b.c.s;

import e.t.b.k;

import java.util.Objects;

import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.visitors.VisitorsFragment;

/**
 * Click handler for the rename dialog. It stores the typed name for the server whose id equals the
 * menu item id.
 */
public final class RenameItemListener implements View.OnClickListener {
    public final View nameInputView;
    public final VisitorsFragment fragment;
    public final MenuItem item;
    public final b.b.c.h_2 dialog;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        View nameInputView = this.nameInputView;
        VisitorsFragment fragment = this.fragment;
        MenuItem menuItem = this.item;
        s dialog = this.dialog;
        int defaultGroupId = VisitorsFragment.DEFAULT_GROUP_ID;
        k.e(fragment, "this$0");
        k.e(menuItem, "$item");
        k.e(dialog, "$dialog");
        // The name is passed as typed, so it may be empty.
        String name = ((EditText) nameInputView.findViewById(R.id.etName)).getText().toString();
        VisitorsViewModel viewModel = fragment.getViewModel();
        int itemId = menuItem.getItemId();
        Objects.requireNonNull(viewModel);
        k.e(name, "name");
        // When Registry.settingsStore is null, nothing is renamed and the dialog stays open. The
        // throw raises NullPointerException if the call before it returns.
        SettingsStore settingsStore = Registry.settingsStore;
        if (settingsStore != null) {
            settingsStore.renameServer(itemId, name);
            dialog.dismiss();
            return;
        }
        k.i("storageManager");
        throw null;
    }

    public RenameItemListener(View view, VisitorsFragment fragment, MenuItem menuItem, b.b.c.h_2 dialog) {
        this.nameInputView = view;
        this.fragment = fragment;
        this.item = menuItem;
        this.dialog = dialog;
    }
}
