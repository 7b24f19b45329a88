package app.settings.listeners;

import android.app.AlertDialog;
import android.view.View;

import ru.solnorix.vdv.ui.main.settings.DatabaseFragment;

public final class DatabaseCancelTwoListener implements View.OnClickListener {
    public final AlertDialog dialog;

    public DatabaseCancelTwoListener(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = DatabaseFragment.DEFAULT_INDEX;
        // cancel rather than dismiss, so a cancel listener set on the dialog also runs.
        this.dialog.cancel();
    }
}
