/*
 * Switches the app theme to None when clicked. It stores the choice, checks the none radio and
 * unchecks the other four, then recreates the fragment's activity.
 */
package ui.settings.themes.listeners;

import android.view.View;
import android.widget.RadioButton;

import app.data.settings.Registry;
import app.data.settings.Theme;

import ru.solnorix.vdv.ui.main.settings.themes.ThemesFragment;

public final class ThemeNoneClickListener implements View.OnClickListener {

    public final RadioButton noneRadio, lightRadio, greyRadio, darkerGreyRadio, darkRadio;
    public final ThemesFragment themesFragment;

    /**
     * noneRadio comes first and darkRadio last here, an order no other theme listener uses, so
     * callers must match it exactly.
     */
    public ThemeNoneClickListener(
            RadioButton noneRadio,
            RadioButton lightRadio,
            RadioButton greyRadio,
            RadioButton darkerGreyRadio,
            RadioButton darkRadio,
            ThemesFragment themesFragment)
    {
        this.noneRadio = noneRadio;
        this.lightRadio = lightRadio;
        this.greyRadio = greyRadio;
        this.darkerGreyRadio = darkerGreyRadio;
        this.darkRadio = darkRadio;
        this.themesFragment = themesFragment;
    }

    @Override
    public final void onClick(View v) {
        // The theme is saved before recreate(), so the rebuilt activity finds the new choice
        // already persisted.
        Registry.storageManager.setTheme(Theme.None);
        noneRadio.setChecked(true);
        lightRadio.setChecked(false);
        greyRadio.setChecked(false);
        darkerGreyRadio.setChecked(false);
        darkRadio.setChecked(false);
        themesFragment.requireActivity().recreate();
    }

}
