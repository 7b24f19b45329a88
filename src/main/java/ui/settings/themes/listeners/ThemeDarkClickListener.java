/*
 * Switches the app theme to Dark when clicked. It stores the choice, checks the dark radio and
 * unchecks the other four, then recreates the fragment's activity.
 */
package ui.settings.themes.listeners;

import android.view.View;
import android.widget.RadioButton;

import app.data.settings.Registry;
import app.data.settings.Theme;

import ru.solnorix.vdv.ui.main.settings.themes.ThemesFragment;

public final class ThemeDarkClickListener implements View.OnClickListener {

    public final RadioButton darkRadio, lightRadio, greyRadio, darkerGreyRadio, noneRadio;
    public final ThemesFragment themesFragment;

    public ThemeDarkClickListener(
            RadioButton darkRadio,
            RadioButton lightRadio,
            RadioButton greyRadio,
            RadioButton darkerGreyRadio,
            RadioButton noneRadio,
            ThemesFragment themesFragment)
    {
        this.darkRadio = darkRadio;
        this.lightRadio = lightRadio;
        this.greyRadio = greyRadio;
        this.darkerGreyRadio = darkerGreyRadio;
        this.noneRadio = noneRadio;
        this.themesFragment = themesFragment;
    }

    @Override
    public final void onClick(View v) {
        // The theme is stored before recreate(), so the new choice is already persisted when the
        // activity is rebuilt.
        Registry.storageManager.setTheme(Theme.Dark);
        darkRadio.setChecked(true);
        lightRadio.setChecked(false);
        greyRadio.setChecked(false);
        darkerGreyRadio.setChecked(false);
        noneRadio.setChecked(false);
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity when the click arrives.
        themesFragment.requireActivity().recreate();
    }

}
