/*
 * Confirms deletion of one visitor from a dialog. On click it passes the visitor view's id to the
 * swipe callback's onDelete handler, then dismisses the dialog. The visitor is identified by the
 * view's id rather than by an adapter position.
 */
package app.ui.home.dialogs;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.custom_views.VisitorView;

public final class VisitorDeleteListener implements View.OnClickListener {
    public final VisitorDeleteSwipeCallback callback;
    public final VisitorView visitorView;
    public final AlertDialog dialog;

    public VisitorDeleteListener(VisitorDeleteSwipeCallback callback, VisitorView visitorView, AlertDialog dialog) {
        this.callback = callback;
        this.visitorView = visitorView;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        VisitorDeleteSwipeCallback callback = this.callback;
        ViewGroup visitorView = this.visitorView;
        AlertDialog dialog = this.dialog;
        Intrinsics.checkNotNullParameter(callback, "this$0");
        Intrinsics.checkNotNullParameter(visitorView, "$view");
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        // onDelete runs before dismiss, so if it throws, the dialog stays open. Using dismiss
        // rather than cancel means no cancel listener set on this dialog is triggered by a
        // confirmed delete.
        callback.getOnDelete().invoke(visitorView.getId());
        dialog.dismiss();
    }
}
