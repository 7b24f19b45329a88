/*
 * Click handler that hides the visitors fragment's photo viewer by setting it to GONE.
 */
package app.visitors.listeners;

import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.main.visitors.VisitorsFragment;

public final class HideBannerListener implements View.OnClickListener {
    public final VisitorsFragment fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        VisitorsFragment fragment = this.fragment;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ViewGroup viewGroup = fragment.getPhotoViewer();
        // getPhotoViewer can return null; the click then does nothing instead of throwing.
        if (viewGroup != null) {
            viewGroup.setVisibility(View.GONE);
        }
    }

    public HideBannerListener(VisitorsFragment fragment) {
        this.fragment = fragment;
    }
}
