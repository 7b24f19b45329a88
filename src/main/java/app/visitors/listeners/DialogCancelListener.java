/*
 * Click handler that cancels the AlertDialog it was built with.
 */
package app.visitors.listeners;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class DialogCancelListener implements View.OnClickListener {
    public final AlertDialog dialog;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        // Uses cancel rather than dismiss, so any cancel listener set on the dialog also runs.
        dialog.cancel();
    }

    public DialogCancelListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

}
