/*
 * Cancels its one held dialog on any click, ignoring which view was clicked. It calls cancel
 * rather than dismiss, so a cancel listener set on that dialog also runs.
 */
package app.ui.home.dialogs;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class CancelDialogListener implements View.OnClickListener {
    public final Dialog dialog;

    public CancelDialogListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        dialog.cancel();
    }
}
