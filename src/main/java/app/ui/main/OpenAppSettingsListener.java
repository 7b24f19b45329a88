package app.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * Opens the system settings screen of this app, where notifications are turned on (notifications dialog, "yes").
 */
public final class OpenAppSettingsListener implements View.OnClickListener {
    public final Activity activity;
    public final AlertDialog dialog;

    public OpenAppSettingsListener(Activity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
        dialog.dismiss();
    }
}
