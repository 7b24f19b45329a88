/*
 * Inflates the developer settings screen and gives each of its three SettingItemView rows (AGC,
 * service settings and other settings) its own click listener. Each listener is built with the
 * inflated root view rather than with the row it is attached to.
 */
package ru.solnorix.vdv.ui.main.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.settings.listeners.DeveloperAgcNavListener;
import app.settings.listeners.DeveloperServiceNavListener;
import app.settings.listeners.DeveloperOtherNavListener;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.custom_views.SettingItemView;

public final class DeveloperFragment extends Fragment {
    public static final int DEFAULT_INDEX = 0;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_developer, container, false);

        SettingItemView itemAGC
                = root.findViewById(R.id.itemAGC);
        SettingItemView itemService
                = root.findViewById(R.id.itemServiceSettings);
        SettingItemView itemOther
                = root.findViewById(R.id.itemOtherSettings);

        // All three listeners receive the same root reference, so they share one view for whatever
        // they do on click.
        itemAGC.setOnClickListener(new DeveloperAgcNavListener(root));

        itemService.setOnClickListener(new DeveloperServiceNavListener(root));

        itemOther.setOnClickListener(new DeveloperOtherNavListener(root));



        return root;
    }
}
