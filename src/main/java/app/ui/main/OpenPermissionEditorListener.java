/*
 * Click handler for the permission dialog's "yes" button that launches the vendor permission
 * editor for this app and then closes the dialog.
 */
package app.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

/**
 * Opens the MIUI permission editor of this app (Xiaomi dialog, "yes").
 */
public final class OpenPermissionEditorListener implements View.OnClickListener {
    public final Activity activity;
    public final AlertDialog dialog;

    public OpenPermissionEditorListener(Activity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // The editor learns which app to show from the package name in this extra.
        intent.putExtra("extra_pkgname", activity.getPackageName());
        // If no activity handles this action, startActivity throws and the dialog stays open.
        activity.startActivity(intent);
        dialog.dismiss();
    }
}
