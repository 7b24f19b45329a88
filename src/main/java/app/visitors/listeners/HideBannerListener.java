package app.visitors.listeners;

import android.view.View;
import android.view.ViewGroup;

import e.t.b.k;

import ru.solnorix.vdv.ui.main.visitors.VisitorsFragment;

public final class HideBannerListener implements View.OnClickListener {
    public final VisitorsFragment fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        VisitorsFragment fragment = this.fragment;
        int defaultGroupId = VisitorsFragment.DEFAULT_GROUP_ID;
        k.e(fragment, "this$0");
        ViewGroup viewGroup = fragment.overlayView;
        if (viewGroup != null) {
            viewGroup.setVisibility(8);
        }
    }

    public HideBannerListener(VisitorsFragment fragment) {
        this.fragment = fragment;
    }
}
