/*
 * Click handler that cancels the held dialog, which runs any cancel listener on it and then
 * dismisses it.
 */
package app.settings.listeners;

import android.app.AlertDialog;
import android.view.View;

public final class DatabaseCancelOneListener implements View.OnClickListener {
    public final AlertDialog dialog;

    public DatabaseCancelOneListener(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.cancel();
    }
}
