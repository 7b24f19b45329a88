/*
 * Builds the theme settings screen. It inflates a layout with five theme labels and five radio
 * buttons, checks the button that matches the theme stored in Registry.storageManager, and then
 * wires click listeners to both sets of views. Each label gets a listener holding all five radio
 * buttons and this fragment. Each radio button gets a listener holding its own label, so the two
 * views of a row are linked only through those listener classes.
 */
package ru.solnorix.vdv.ui.main.settings.themes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.data.settings.Registry;
import ui.settings.themes.listeners.ThemeDarkClickListener;
import ui.settings.themes.listeners.ThemeDarkLabelClickListener;
import ui.settings.themes.listeners.ThemeDarkerGreyClickListener;
import ui.settings.themes.listeners.ThemeDarkerGreyLabelClickListener;
import ui.settings.themes.listeners.ThemeGreyClickListener;
import ui.settings.themes.listeners.ThemeGreyLabelClickListener;
import ui.settings.themes.listeners.ThemeLightClickListener;
import ui.settings.themes.listeners.ThemeLightLabelClickListener;
import ui.settings.themes.listeners.ThemeNoneClickListener;
import ui.settings.themes.listeners.ThemeNoneLabelClickListener;

import ru.solnorix.myvizit.R;

public final class ThemesFragment extends Fragment {
  public static final int DEFAULT_THEME = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_themes, container, false);
    TextView light = view.findViewById(R.id.themeLight);
    TextView dark = view.findViewById(R.id.themeDark);
    TextView grey = view.findViewById(R.id.themeGrey);
    TextView darkerGrey = view.findViewById(R.id.themeDarkerGrey);
    TextView none = view.findViewById(R.id.themeNone);

    RadioButton rbLightTheme = view.findViewById(R.id.rbLightTheme);
    RadioButton rbGreyTheme = view.findViewById(R.id.rbGreyTheme);
    RadioButton rbDarkerGrey = view.findViewById(R.id.rbDarkerGrey);
    RadioButton rbDark = view.findViewById(R.id.rbDark);
    RadioButton rbNone = view.findViewById(R.id.rbNone);
    // The stored theme's ordinal picks the button: 0 checks rbNone, 1 light, 2 dark, 3 grey and 4
    // darker grey, while any other ordinal leaves every button unchecked. WidgetProvider.onUpdate
    // switches on the same ordinals 1 to 4 for the light, dark, grey and darker grey styles.
    switch (Registry.storageManager.getTheme().ordinal()) {
      case 0:
        rbNone.setChecked(true);
        break;
      case 1:
        rbLightTheme.setChecked(true);
        break;
      case 2:
        rbDark.setChecked(true);
        break;
      case 3:
        rbGreyTheme.setChecked(true);
        break;
      case 4:
        rbDarkerGrey.setChecked(true);
        break;
    }
    // The radio buttons are passed in a different order to each listener constructor; the grey
    // listener, for example, gets rbDarkerGrey before rbGreyTheme. Check each constructor's
    // parameter order before changing a call.
    light.setOnClickListener(
        new ThemeLightClickListener(rbLightTheme, rbDark, rbGreyTheme, rbDarkerGrey, rbNone, this));
    rbLightTheme.setOnClickListener(new ThemeLightLabelClickListener(light));
    dark.setOnClickListener(
        new ThemeDarkClickListener(rbDark, rbLightTheme, rbGreyTheme, rbDarkerGrey, rbNone, this));
    rbDark.setOnClickListener(new ThemeDarkLabelClickListener(dark));
    grey.setOnClickListener(
        new ThemeGreyClickListener(rbLightTheme, rbDark, rbDarkerGrey, rbGreyTheme, rbNone, this));
    rbGreyTheme.setOnClickListener(new ThemeGreyLabelClickListener(grey));
    darkerGrey.setOnClickListener(
        new ThemeDarkerGreyClickListener(rbLightTheme, rbDark, rbGreyTheme, rbDarkerGrey, rbNone, this));
    rbDarkerGrey.setOnClickListener(new ThemeDarkerGreyLabelClickListener(darkerGrey));
    none.setOnClickListener(
        new ThemeNoneClickListener(rbNone, rbLightTheme, rbGreyTheme, rbDarkerGrey, rbDark, this));
    rbNone.setOnClickListener(new ThemeNoneLabelClickListener(none));
    return view;
  }
}
