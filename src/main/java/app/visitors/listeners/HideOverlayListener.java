/*
 * Click handler that hides the photo viewer of the given visitors fragment, looking it up anew on
 * each click.
 */
package app.visitors.listeners;

import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.main.visitors.VisitorsFragment;

public final class HideOverlayListener implements View.OnClickListener {
    public final VisitorsFragment fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        VisitorsFragment fragment = this.fragment;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ViewGroup viewGroup = fragment.getPhotoViewer();
        // When getPhotoViewer returns null, the click has no effect.
        if (viewGroup != null) {
            // GONE, so the overlay also stops taking layout space, unlike INVISIBLE.
            viewGroup.setVisibility(View.GONE);
        }
    }

    public HideOverlayListener(VisitorsFragment fragment) {
        this.fragment = fragment;
    }

}
