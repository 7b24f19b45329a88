/*
 * Switches the app theme to Light when clicked. It stores the choice, checks the light radio and
 * unchecks the other four, then recreates the fragment's activity.
 */
package ui.settings.themes.listeners;

import android.view.View;
import android.widget.RadioButton;

import app.data.settings.Registry;
import app.data.settings.Theme;

import ru.solnorix.vdv.ui.main.settings.themes.ThemesFragment;

public final class ThemeLightClickListener implements View.OnClickListener {

    public final RadioButton lightRadio, darkRadio, greyRadio, darkerGreyRadio, noneRadio;
    public final ThemesFragment themesFragment;

    public ThemeLightClickListener(
            RadioButton lightRadio,
            RadioButton darkRadio,
            RadioButton greyRadio,
            RadioButton darkerGreyRadio,
            RadioButton noneRadio,
            ThemesFragment themesFragment)
    {
        this.lightRadio = lightRadio;
        this.darkRadio = darkRadio;
        this.greyRadio = greyRadio;
        this.darkerGreyRadio = darkerGreyRadio;
        this.noneRadio = noneRadio;
        this.themesFragment = themesFragment;
    }

    @Override
    public final void onClick(View v) {
        // The theme is persisted first, so the choice is already stored by the time recreate()
        // rebuilds the activity.
        Registry.storageManager.setTheme(Theme.Light);
        lightRadio.setChecked(true);
        darkRadio.setChecked(false);
        greyRadio.setChecked(false);
        darkerGreyRadio.setChecked(false);
        noneRadio.setChecked(false);
        // requireActivity throws IllegalStateException if the fragment has been detached from its
        // activity before the click arrives.
        themesFragment.requireActivity().recreate();
    }

}
