/*
 * Process-wide holder of three shared managers in public static fields. The getters only read
 * those fields, so each returns null until some code assigns it.
 */
package app.data.settings;

public final class Registry {
  public static final Registry INSTANCE = new Registry();
  public static ProfileManager networkManager;
  public static SettingsStore storageManager;
  public static ServiceBridge uiManager;

  public ProfileManager getNetworkManager() { return networkManager; }

  public SettingsStore getStorageManager() { return storageManager; }

  public ServiceBridge getUiManager() { return uiManager; }
}
