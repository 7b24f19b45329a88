package app.ui.home.dialogs;

import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards context-menu creation for one DialogRecordHolder to the adapter's eventListener, with
 * the holder position read when the menu is built, not when the holder was bound.
 */
public final class DialogRecordContextMenuListener implements View.OnCreateContextMenuListener {
    public final DialogRecordAdapter adapter;
    public final DialogRecordAdapter.DialogRecordHolder holder;

    public DialogRecordContextMenuListener(DialogRecordAdapter adapter, DialogRecordAdapter.DialogRecordHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        DialogRecordAdapter adapter = this.adapter;
        RecyclerView.ViewHolder holder = this.holder;
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(holder, "this$1");
        adapter.eventListener.onCreateContextMenu(menu, view, info, holder.getBindingAdapterPosition());
    }
}
