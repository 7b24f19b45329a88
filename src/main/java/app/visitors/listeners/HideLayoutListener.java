package app.visitors.listeners;

import android.view.View;
import android.view.ViewGroup;

import e.t.b.k;

import ru.solnorix.vdv.ui.main.visitors.VisitorsFragment;

/**
 * Click handler that hides the fragment's overlay. It does nothing when the overlay view is null.
 */
public final class HideLayoutListener implements View.OnClickListener {
    public final VisitorsFragment fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        VisitorsFragment fragment = this.fragment;
        int defaultGroupId = VisitorsFragment.DEFAULT_GROUP_ID;
        k.e(fragment, "this$0");
        ViewGroup viewGroup = fragment.overlayView;
        if (viewGroup != null) {
            // 8 is View.GONE, so the overlay also stops taking layout space.
            viewGroup.setVisibility(8);
        }
    }

    public HideLayoutListener(VisitorsFragment fragment) {
        this.fragment = fragment;
    }

}
