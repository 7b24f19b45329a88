/*
 * Persistence contract for the server list and per-server keys, message and visitor records, the
 * AGC and service settings objects, and scalar preferences. The preferences include theme,
 * language, ringtone, socket port, token, version, dialog flags and display rates. Most values are
 * plain getter and setter pairs, while message and visitor lists come back as kotlinx coroutines
 * Flows that callers collect. Registry exposes the shared instance as storageManager.
 */
package app.data.settings;

import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.Flow;

import java.util.List;

public interface SettingsStore {

  public app.data.settings.ServiceSettings getServiceSettings();

  public void disableServer(int id);

  public void setFcmToken(java.lang.String token);

  public void setVersion(java.lang.String version);

  public void enableServer(int id);

  public void clearMessages();

  /**
   * Delivers visitor lists as a Flow to collect, unlike getServers, which returns a plain list.
   */
  public Flow<List<app.data.settings.Visitor>> observeRecords();

  public app.data.settings.Language getLanguage();

  public void deleteMessage(int id);

  public void addServer(app.data.settings.ServerProfile server);

  public boolean isWHRelationChangeAllowed();

  public void setNotificationsEnabled(boolean enabled);

  public void saveMessage(app.data.settings.Message message);

  public boolean isShowXiaomiDialog();

  public app.data.settings.Theme getTheme();

  public void saveAgcSettings(app.data.settings.AgcSettings settings);

  public void setTheme(app.data.settings.Theme theme);

  public float getBrightnessRate();

  public int getServerKey(int id);

  public void setLanguage(app.data.settings.Language language);

  public java.lang.String getFcmToken();

  public void clearVisitors();

  public void setContrastRate(float value);

  public void setBrightnessRate(float value);

  public List<app.data.settings.ServerProfile> getServers();

  public java.lang.String getRingtoneUri();

  public float getContrastRate();

  public void setBookmarked(int id, boolean bookmarked);

  public app.data.settings.ServerProfile getServer(int id);

  public void setRingtoneTitle(java.lang.String title);

  public void setSocketPort(int port);

  /**
   * Stores the panel random of profile id, the value getServerKey(id) reads back.
   */
  public void setServerKey(int id, int random);

  public void removeServer(int id);

  public void setWHRelationChangeAllowed(boolean allowed);

  public void setRingtoneUri(java.lang.String uri);

  public void setShowXiaomiDialog(boolean show);

  public float getWhRelation();

  /**
   * Delivers its result as the Uri argument of the callback instead of a return value; whether the
   * callback runs synchronously depends on the implementation.
   */
  public void getImage(int id, Function1<? super Uri, Unit> onResult);

  public void setServiceSettings(app.data.settings.ServiceSettings settings);

  public void deleteVisitor(int id);

  public Flow<List<app.data.settings.Message>> getMessages();

  public int getSocketPort();

  public void renameVisitor(int id, java.lang.String name);

  /**
   * Counterpart of saveAgcSettings. Both take a whole AgcSettings, whose fields are final, so
   * changing one parameter means saving a rebuilt instance.
   */
  public app.data.settings.AgcSettings getAgcSettings();

  public Flow<List<app.data.settings.Message>> getBookmarkedMessages();

  public void saveVisitor(app.data.settings.Visitor visitor);

  public void setShowNotificationsDialog(boolean show);

  public boolean isNotificationsEnabled();

  public void setWhRelation(float value);

  public boolean isShowNotificationsDialog();
}
