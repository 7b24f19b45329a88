/*
 * Theme choice read and written through SettingsStore getTheme and setTheme.
 */
package app.data.settings;

public enum Theme {
  None,
  Light,
  Dark,
  Grey,
  DarkerGrey;

  Theme() {
  }
}
