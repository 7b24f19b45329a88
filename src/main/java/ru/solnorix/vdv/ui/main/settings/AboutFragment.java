/*
 * Inflates the about screen, fills its version label by formatting the tvAppVersion string
 * resource with a fixed version literal, and attaches the shared guide-download listener to the
 * download button. The view is created anew on each onCreateView call, so the text and listener
 * are set again every time.
 */
package ru.solnorix.vdv.ui.main.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.settings.listeners.AboutClickListener;

import ru.solnorix.myvizit.R;

/**
 * Displays the app version and a button to download the user guide.
 * @see ContactsFragment
 */
public final class AboutFragment extends Fragment {
    public static final int DEFAULT_INDEX = 0;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Getting app version
        final View root = inflater.inflate(R.layout.fragment_about, container, false);
            //noinspection DataFlowIssue
        ((TextView)root.findViewById(R.id.tvAppVersion)).
                setText(requireContext().getString(R.string.tvAppVersion, "1.0.1-dev10"));

        // The listener is a single shared INSTANCE, so every inflation of this screen attaches the
        // same object rather than a new one.
        root.findViewById(R.id.btDownloadUserGuide).setOnClickListener(AboutClickListener.INSTANCE);

        return root;
    }
}
