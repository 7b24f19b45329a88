/*
 * Restores a swiped visitor row when its confirmation dialog is cancelled. It reads the holder's
 * current adapter position and asks the callback's adapter to rebind that one item, so the row is
 * redrawn from its data. Nothing is deleted on this path.
 */
package app.ui.home.dialogs;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class VisitorSwipeCancelListener implements DialogInterface.OnCancelListener {
    public final VisitorDeleteSwipeCallback callback;
    public final RecyclerView.ViewHolder holder;

    public VisitorSwipeCancelListener(VisitorDeleteSwipeCallback callback, RecyclerView.ViewHolder holder) {
        this.callback = callback;
        this.holder = holder;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        VisitorDeleteSwipeCallback callback = this.callback;
        RecyclerView.ViewHolder holder = this.holder;
        Intrinsics.checkNotNullParameter(callback, "this$0");
        Intrinsics.checkNotNullParameter(holder, "$viewHolder");
        RecyclerView.Adapter<?> recyclerAdapter = callback.getAdapter();
        // The holder must be a VisitorHolder or the cast throws. An unbound holder gives
        // NO_POSITION (-1), and that value is passed to notifyItemRangeChanged as it is.
        int position = ((VisitorAdapter.VisitorHolder) holder).getBindingAdapterPosition();
        recyclerAdapter.notifyItemRangeChanged(position, 1, null);
    }
}
