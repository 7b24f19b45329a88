package app.data.settings;

/**
 * Fields have no initializer, so each reads as null until something assigns it.
 */
public final class Registry {
  public static ProfileManager profileManager;
  public static SettingsStore settingsStore;
  public static ServiceBridge serviceBridge;
}
