/*
 * Hands every click on a dialog record item to the adapter's eventListener, passing the clicked
 * view through unchanged. The eventListener field is read at click time, not when this listener
 * was built.
 */
package app.ui.home.dialogs;

import android.view.View;

import app.ui.listener.ViewMenuListener;

import kotlin.jvm.internal.Intrinsics;

public final class ItemClickListener implements View.OnClickListener {
    public final DialogRecordAdapter adapter;

    public ItemClickListener(DialogRecordAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        DialogRecordAdapter adapter = this.adapter;
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        ViewMenuListener eventListener = adapter.eventListener;
        Intrinsics.checkNotNullExpressionValue(view, "v");
        eventListener.onClick(view);
    }
}
