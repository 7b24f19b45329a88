package app.settings.listeners;

import android.view.View;

import ru.solnorix.vdv.ui.main.settings.AboutFragment;

/**
 * Holds no state, so one shared instance can serve every view it is set on.
 */
public final class AboutClickListener implements View.OnClickListener {
    public static final AboutClickListener INSTANCE = new AboutClickListener();

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = AboutFragment.DEFAULT_INDEX;
    }
}
