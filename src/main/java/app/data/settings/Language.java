/*
 * Language choice read and written through SettingsStore getLanguage and setLanguage.
 */
package app.data.settings;

public enum Language {
  Device,
  Russian,
  English;

  Language() {
  }
}
