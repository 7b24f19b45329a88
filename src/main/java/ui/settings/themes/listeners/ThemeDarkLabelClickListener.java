/*
 * Forwards a click to the stored label by calling performClick, so that view's own click listener
 * runs as if tapped.
 */
package ui.settings.themes.listeners;

import android.view.View;
import android.widget.TextView;

public final class ThemeDarkLabelClickListener implements View.OnClickListener {

    public final TextView label;

    public ThemeDarkLabelClickListener(TextView label) {
        this.label = label;
    }

    @Override
    public final void onClick(View v) {
        label.performClick();
    }

}
