/*
 * Switches the app theme to Grey when clicked. It stores the choice, checks only the grey radio
 * among the five, then recreates the fragment's activity.
 */
package ui.settings.themes.listeners;

import android.view.View;
import android.widget.RadioButton;

import app.data.settings.Registry;
import app.data.settings.Theme;

import ru.solnorix.vdv.ui.main.settings.themes.ThemesFragment;

public final class ThemeGreyClickListener implements View.OnClickListener {

    public final RadioButton lightRadio, darkRadio, darkerGreyRadio, greyRadio, noneRadio;
    public final ThemesFragment themesFragment;

    /**
     * darkerGreyRadio comes before greyRadio here, unlike the Dark, DarkerGrey and Light
     * listeners, so arguments must follow this order.
     */
    public ThemeGreyClickListener(
            RadioButton lightRadio,
            RadioButton darkRadio,
            RadioButton darkerGreyRadio,
            RadioButton greyRadio,
            RadioButton noneRadio,
            ThemesFragment themesFragment)
    {
        this.lightRadio = lightRadio;
        this.darkRadio = darkRadio;
        this.darkerGreyRadio = darkerGreyRadio;
        this.greyRadio = greyRadio;
        this.noneRadio = noneRadio;
        this.themesFragment = themesFragment;
    }

    @Override
    public final void onClick(View v) {
        // The theme is saved before recreate(), so the new choice is already persisted when the
        // activity is rebuilt.
        Registry.storageManager.setTheme(Theme.Grey);
        lightRadio.setChecked(false);
        darkRadio.setChecked(false);
        darkerGreyRadio.setChecked(false);
        greyRadio.setChecked(true);
        noneRadio.setChecked(false);
        themesFragment.requireActivity().recreate();
    }

}
