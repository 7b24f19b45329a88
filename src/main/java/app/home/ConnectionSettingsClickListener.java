package app.home;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.navigation.Navigation;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.home.HomeFragment;

/**
 * Click handler tied to one HomeFragment; the clicked view itself is ignored.
 */
public final class ConnectionSettingsClickListener implements View.OnClickListener {
    public final HomeFragment fragment;

    public ConnectionSettingsClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Fragment fragment = this.fragment;
        // Reads HomeFragment's static field; the value itself is not used.
        int FIRST_INDEX = HomeFragment.FIRST_INDEX;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // requireActivity throws if the fragment is not attached to an activity, so a late click
        // fails here instead of navigating.
        FragmentActivity activity = fragment.requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        Navigation.findNavController(activity, R.id.navHostFragment).navigate(R.id.nav_connection_settings, null, null);
    }
}
