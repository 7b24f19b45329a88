package app.ui.home.dialogs;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs only when the dialog is cancelled, never on a plain dismiss.
 */
public final class VisitorSwipeCancelListener implements DialogInterface.OnCancelListener {
    public final VisitorDeleteSwipeCallback adapter;
    public final RecyclerView.ViewHolder holder;

    public VisitorSwipeCancelListener(VisitorDeleteSwipeCallback adapter, RecyclerView.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        VisitorDeleteSwipeCallback adapter = this.adapter;
        RecyclerView.ViewHolder holder = this.holder;
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(holder, "$viewHolder");
        RecyclerView.Adapter<?> recyclerAdapter = adapter.getAdapter();
        // The cast throws unless the holder is a VisitorAdapter.VisitorHolder.
        int position = ((VisitorAdapter.VisitorHolder) holder).getBindingAdapterPosition();
        // Count 1: only the holder's own row is passed on.
        recyclerAdapter.notifyItemRangeChanged(position, 1, null);
    }
}
