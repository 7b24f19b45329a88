package app.data.settings;

import java.util.List;
import java.util.Map;

/**
 * Status, error, speed and packet ids are plain ints. Only connection outcomes use an enum,
 * ConnectResult.
 */
public interface ServiceBridge {

  public int getActiveServerId();

  public void notifyNewCall(int p0);

  public void notifyServerSwitched(int p0);

  public void enteredBackground();

  public void notifySnapshotReady(int p0, byte[] p1);

  public java.util.List<app.data.settings.ServerProfile> getServers();

  public void enteredForeground();

  public void notifyNewMessage(java.lang.String p0, java.lang.String p1);

  public void onConnectResult(int p0, app.data.settings.ConnectResult p1);

  public void notifyCallStopped(int p0, boolean p1);

  public java.util.Map<java.lang.Integer, byte[]> getSnapshots();

  public void notifyDialogStarted(int p0);

  public void notifyDoorOpened(int p0);

  public long getCallStartTime();
}
