/*
 * Click handler that navigates to the service destination, finding the navigation controller from
 * the stored root view rather than the clicked view.
 */
package app.settings.listeners;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import androidx.navigation.Navigation;

import ru.solnorix.myvizit.R;

public final class DeveloperServiceNavListener implements View.OnClickListener {
    public final View root;

    public DeveloperServiceNavListener(View view) {
        this.root = view;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullExpressionValue(this.root, "root");
        // Throws IllegalStateException if no navigation controller is attached to root; no
        // arguments or options are passed.
        Navigation.findNavController(this.root).navigate(R.id.service, null, null);
    }
}
