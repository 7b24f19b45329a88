/*
 * Shared click handler that does nothing; the single INSTANCE can serve any view.
 */
package app.settings.listeners;

import android.view.View;

public final class AboutClickListener implements View.OnClickListener {
    public static final AboutClickListener INSTANCE = new AboutClickListener();

    @Override
    public final void onClick(View view) {
    }
}
