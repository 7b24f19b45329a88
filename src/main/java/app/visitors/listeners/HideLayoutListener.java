package app.visitors.listeners;

import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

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
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ViewGroup viewGroup = fragment.getPhotoViewer();
        if (viewGroup != null) {
            // 8 is View.GONE, so the overlay also stops taking layout space.
            viewGroup.setVisibility(8);
        }
    }

    public HideLayoutListener(VisitorsFragment fragment) {
        this.fragment = fragment;
    }

}
