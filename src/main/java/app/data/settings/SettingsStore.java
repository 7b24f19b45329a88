package app.data.settings;

import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

/**
 * Single int arguments pick a profile, message or visitor. The interface fixes no range or
 * behaviour for ids that are unknown.
 */
public interface SettingsStore {

  public app.data.settings.ServiceSettings getServiceSettings();

  public void setAudioQueue(int p0);

  public void setSearchQuery(java.lang.String p0);

  public void setProfileIndex(int p0);

  public void clearMessages();

  public f.a.d2.b_2<List<app.data.settings.Visitor>> getVisitors();

  public app.data.settings.Language getLanguage();

  public void deleteMessage(int p0);

  public void saveProfile(app.data.settings.ServerProfile p0);

  public boolean isConnected();

  public void setNotificationsEnabled(boolean p0);

  public void saveMessage(app.data.settings.Message p0);

  public boolean isRunning();

  public app.data.settings.Theme getTheme();

  public void setAgcSettings(app.data.settings.AgcSettings p0);

  public void setTheme(app.data.settings.Theme p0);

  public float getProgress();

  public int getConnectionWeight(int p0);

  public void setLanguage(app.data.settings.Language p0);

  public java.lang.String getStatusText();

  public void clearVisitors();

  public void setVolume(float p0);

  public void setMicGainLevel(float p0);

  public List<app.data.settings.ServerProfile> getProfiles();

  public java.lang.String getLastServerName();

  public float getNoiseLevel();

  public void setConnectionEnabled(int p0, boolean p1);

  public app.data.settings.ServerProfile getProfile(int p0);

  public void setLastUser(java.lang.String p0);

  public void setConnectionTimeout(int p0);

  /**
   * The weight is an int here, while ServerProfile.weight is a short. Only values from -32768 to
   * 32767 fit that field.
   */
  public void setConnectionWeight(int p0, int p1);

  public void deleteProfile(int p0);

  public void setMuted(boolean p0);

  public void setLastServerName(java.lang.String p0);

  public void setBookmarkOnly(boolean p0);

  public float getVolume();

  /**
   * The ? super Uri wildcard lets a handler declared for any supertype of Uri be passed as the
   * callback.
   */
  public void pickImage(int p0, Function1<? super Uri, Unit> p1);

  public void setServiceSettings(app.data.settings.ServiceSettings p0);

  public void deleteVisitor(int p0);

  public f.a.d2.b_2<List<app.data.settings.Message>> getMessages();

  public int getProfileIndex();

  public void setProfileName(int p0, java.lang.String p1);

  public app.data.settings.AgcSettings getAgcSettings();

  public f.a.d2.b_2<List<app.data.settings.Message>> getBookmarkedMessages();

  public void saveVisitor(app.data.settings.Visitor p0);

  public void setAutoConnect(boolean p0);

  public boolean isNotificationsEnabled();

  public void setPeakReduce(float p0);

  public boolean isAutoConnect();
}
