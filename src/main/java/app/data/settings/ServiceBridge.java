/*
 * Notification and query surface. Most methods take a server id: calls started, stopped or missed,
 * dialog start, door opened, server switch and snapshot bytes. It also carries new messages by
 * server alias, foreground and background transitions, and connection outcomes as ConnectResult.
 * Registry exposes the shared instance as uiManager.
 */
package app.data.settings;

import java.util.List;
import java.util.Map;

/**
 * Servers are named by plain int ids. Only connection outcomes use an enum, ConnectResult.
 */
public interface ServiceBridge {

  public int getActiveServerId();

  public void notifyNewCall(int serverId);

  public void notifyServerSwitched(int serverId);

  public void enteredBackground();

  public void notifySnapshotReady(int serverId, byte[] data);

  public java.util.List<app.data.settings.ServerProfile> getServers();

  public void enteredForeground();

  public void notifyNewMessage(java.lang.String serverAlias, java.lang.String text);

  public void onConnectResult(int serverId, app.data.settings.ConnectResult result);

  public void notifyCallStopped(int serverId, boolean isMissed);

  public java.util.Map<java.lang.Integer, byte[]> getSnapshots();

  public void notifyDialogStarted(int serverId);

  public void notifyDoorOpened(int serverId);

  public long getCallStartTime();
}
