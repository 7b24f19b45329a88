package app.ui.home.dialogs;

import android.view.View;
import android.view.ViewGroup;

import b.b.c.s;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.custom_views.VisitorView;

public final class VisitorClickListener implements View.OnClickListener {
    public final VisitorDeleteSwipeCallback adapter;
    public final VisitorView visitorView;
    public final b.b.c.h_2 dialog;

    public VisitorClickListener(VisitorDeleteSwipeCallback adapter, VisitorView visitorView, b.b.c.h_2 dialog) {
        this.adapter = adapter;
        this.visitorView = visitorView;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        VisitorDeleteSwipeCallback adapter = this.adapter;
        ViewGroup visitorView = this.visitorView;
        s dialog = this.dialog;
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(visitorView, "$view");
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        // Passes the id of the captured visitor view, not of the clicked view.
        adapter.onDelete.o(visitorView.getId());
        // Dismissed rather than cancelled, so no cancel listener on the dialog runs after a
        // delete.
        dialog.dismiss();
    }
}
