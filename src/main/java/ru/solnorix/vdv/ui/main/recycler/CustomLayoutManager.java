package ru.solnorix.vdv.ui.main.recycler;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical layout manager that ignores IndexOutOfBoundsException thrown while laying out children.
 */
public final class CustomLayoutManager extends LinearLayoutManager {

    /**
     * @param context - контекст вызывающего активити
     */
    public CustomLayoutManager(final Context context) {
        // Vertical orientation, not reversed, so item 0 is laid out at the top.
        super(context, RecyclerView.VERTICAL, false);
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        // An IndexOutOfBoundsException thrown by the superclass silently ends this layout pass.
        // Any other exception still propagates to the caller.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (final IndexOutOfBoundsException ignored) {
        }
    }
}
