/*
 * Reports a bookmark toggle on a message row to the adapter's onBookmarkChange callback as two
 * values: the row view's id and the new checked state. The id is read from the holder's view at
 * the moment of the change, so it is whatever id that view carries then.
 */
package app.ui.home.dialogs;

import android.widget.CompoundButton;

import kotlin.jvm.internal.Intrinsics;

public final class MessageBookmarkListener implements CompoundButton.OnCheckedChangeListener {
    public final MessageAdapter adapter;
    public final MessageAdapter.MessageHolder holder;

    public MessageBookmarkListener(MessageAdapter adapter, MessageAdapter.MessageHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        MessageAdapter adapter = this.adapter;
        MessageAdapter.MessageHolder holder = this.holder;
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(holder, "this$1");
        adapter.getOnBookmarkChange().invoke(holder.getView().getId(), isChecked);
    }
}
