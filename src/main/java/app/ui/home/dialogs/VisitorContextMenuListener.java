package app.ui.home.dialogs;

import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards context-menu creation to the VisitorAdapter's eventListener with the position read when
 * the menu is built; a null adapter or holder throws first.
 */
public final class VisitorContextMenuListener implements View.OnCreateContextMenuListener {
    public final VisitorAdapter adapter;
    public final VisitorAdapter.VisitorHolder holder;

    public VisitorContextMenuListener(VisitorAdapter adapter, VisitorAdapter.VisitorHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        VisitorAdapter adapter = this.adapter;
        RecyclerView.ViewHolder holder = this.holder;
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(holder, "this$1");
        adapter.getEventListener().onCreateContextMenu(menu, view, info, holder.getBindingAdapterPosition());
    }
}
