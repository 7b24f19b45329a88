package app.home;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.solnorix.vdv.ui.main.home.HomeFragment;

/**
 * Click handler holding one RecyclerView; every click, whatever view was clicked, scrolls that same
 * RecyclerView to position 0.
 */
public final class RecyclerScrollToTopListener implements View.OnClickListener {
    public final RecyclerView recyclerView;

    public RecyclerScrollToTopListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onClick(View view) {
        RecyclerView recyclerView = this.recyclerView;
        // Reads HomeFragment's static field; the value itself is not used.
        int FIRST_INDEX = HomeFragment.FIRST_INDEX;
        recyclerView.smoothScrollToPosition(0);
    }
}
