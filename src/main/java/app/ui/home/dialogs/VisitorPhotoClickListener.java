/*
 * Click handler for a visitor row that passes the click to the adapter's event listener, sending
 * the row view of the holder it was built with.
 */
package app.ui.home.dialogs;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class VisitorPhotoClickListener implements View.OnClickListener {
    public final VisitorAdapter adapter;
    public final VisitorAdapter.VisitorHolder holder;

    public VisitorPhotoClickListener(VisitorAdapter adapter, VisitorAdapter.VisitorHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        VisitorAdapter adapter = this.adapter;
        VisitorAdapter.VisitorHolder holder = this.holder;
        // Both captured references are checked first, so a null adapter or holder throws before
        // the event listener is reached.
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(holder, "this$1");
        // The listener always receives the row's view, whichever view this handler was
        // attached to.
        adapter.getEventListener().onClick(holder.getView());
    }
}
