/*
 * Click handler that scrolls the given RecyclerView back to position 0, animating rather than
 * jumping.
 */
package app.visitors.listeners;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollToTopListener implements View.OnClickListener {
    public final RecyclerView list;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        RecyclerView recyclerView = this.list;
        recyclerView.smoothScrollToPosition(0);
    }

    public ScrollToTopListener(RecyclerView recyclerView) {
        this.list = recyclerView;
    }
}
