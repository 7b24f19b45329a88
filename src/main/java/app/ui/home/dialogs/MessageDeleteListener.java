/*
 * Confirms deletion of one message from a dialog. On click it passes the message view's id to the
 * swipe callback's onDelete handler, then dismisses the dialog. The message is identified by the
 * view's id, not by an adapter position.
 */
package app.ui.home.dialogs;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.custom_views.MessageView;

public final class MessageDeleteListener implements View.OnClickListener {
    public final MessageDeleteSwipeCallback callback;

    public final MessageView messageView;

    public final AlertDialog dialog;

    public MessageDeleteListener(MessageDeleteSwipeCallback callback, MessageView messageView, AlertDialog dialog) {
        this.callback = callback;
        this.messageView = messageView;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MessageDeleteSwipeCallback callback = this.callback;
        LinearLayout messageView = this.messageView;
        AlertDialog dialog = this.dialog;
        Intrinsics.checkNotNullParameter(callback, "this$0");
        Intrinsics.checkNotNullParameter(messageView, "$view");
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        // onDelete runs before dismiss, so if it throws, the dialog stays open. Using dismiss
        // rather than cancel means no cancel listener set on this dialog is triggered by a
        // confirmed delete.
        callback.getOnDelete().invoke(messageView.getId());
        dialog.dismiss();
    }
}
