package app.settings.listeners;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import androidx.navigation.Navigation;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.settings.DeveloperFragment;

public final class DeveloperServiceNavListener implements View.OnClickListener {
    public final View root;

    public DeveloperServiceNavListener(View view) {
        this.root = view;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = DeveloperFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullExpressionValue(this.root, "root");
        // The root view must sit inside a navigation host; otherwise findNavController throws and
        // nothing navigates.
        Navigation.findNavController(this.root).navigate(R.id.service, null, null);
    }
}
