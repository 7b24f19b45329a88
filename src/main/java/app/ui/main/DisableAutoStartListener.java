/*
 * Click handler for the dialog's "never" button that turns off its stored show flag and then
 * closes the dialog.
 */
package app.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import app.data.settings.Registry;

/**
 * Stores that the Xiaomi dialog is not to be shown again ("never").
 */
public final class DisableAutoStartListener implements View.OnClickListener {
    public final Activity activity;
    public final AlertDialog dialog;

    public DisableAutoStartListener(Activity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Only this dialog's show flag changes; the notifications dialog flag is left as it is.
        Registry.storageManager.setShowXiaomiDialog(false);
        dialog.dismiss();
    }
}
