package app.data.settings;

import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.Flow;

import java.util.List;

/**
 * Single int arguments pick a profile, message or visitor. The interface fixes no range or
 * behaviour for ids that are unknown.
 */
public interface SettingsStore {

  public app.data.settings.ServiceSettings getServiceSettings();

  public void disableServer(int p0);

  public void setFcmToken(java.lang.String p0);

  public void setVersion(java.lang.String p0);

  public void enableServer(int p0);

  public void clearMessages();

  public Flow<List<app.data.settings.Visitor>> observeRecords();

  public app.data.settings.Language getLanguage();

  public void deleteMessage(int p0);

  public void addServer(app.data.settings.ServerProfile p0);

  public boolean isWHRelationChangeAllowed();

  public void setNotificationsEnabled(boolean p0);

  public void saveMessage(app.data.settings.Message p0);

  public boolean isShowXiaomiDialog();

  public app.data.settings.Theme getTheme();

  public void saveAgcSettings(app.data.settings.AgcSettings p0);

  public void setTheme(app.data.settings.Theme p0);

  public float getBrightnessRate();

  public int getServerKey(int p0);

  public void setLanguage(app.data.settings.Language p0);

  public java.lang.String getFcmToken();

  public void clearVisitors();

  public void setContrastRate(float p0);

  public void setBrightnessRate(float p0);

  public List<app.data.settings.ServerProfile> getServers();

  public java.lang.String getRingtoneUri();

  public float getContrastRate();

  public void setBookmarked(int p0, boolean p1);

  public app.data.settings.ServerProfile getServer(int p0);

  public void setRingtoneTitle(java.lang.String p0);

  public void setSocketPort(int p0);

  /**
   * Stores the panel random p1 of profile p0, the value getServerKey(p0) reads back.
   */
  public void setServerKey(int p0, int p1);

  public void removeServer(int p0);

  public void setWHRelationChangeAllowed(boolean p0);

  public void setRingtoneUri(java.lang.String p0);

  public void setShowXiaomiDialog(boolean p0);

  public float getWhRelation();

  /**
   * The ? super Uri wildcard lets a handler declared for any supertype of Uri be passed as the
   * callback.
   */
  public void getImage(int p0, Function1<? super Uri, Unit> p1);

  public void setServiceSettings(app.data.settings.ServiceSettings p0);

  public void deleteVisitor(int p0);

  public Flow<List<app.data.settings.Message>> getMessages();

  public int getSocketPort();

  public void renameVisitor(int p0, java.lang.String p1);

  public app.data.settings.AgcSettings getAgcSettings();

  public Flow<List<app.data.settings.Message>> getBookmarkedMessages();

  public void saveVisitor(app.data.settings.Visitor p0);

  public void setShowNotificationsDialog(boolean p0);

  public boolean isNotificationsEnabled();

  public void setWhRelation(float p0);

  public boolean isShowNotificationsDialog();
}
