/*
 * Server operations keyed by int server id: connecting and reconnecting, call accept, dismiss and
 * switch, door opening, enable, disable and update, and raw packets with a source string.
 * getConnectionState returns a pair of Booleans. Registry exposes the shared instance as
 * networkManager.
 */
package app.data.settings;

import java.util.List;

public interface ProfileManager {

  public List<app.data.settings.ServerProfile> getProfiles();

  public void reconnect();

  public void acceptCall(final int serverId);

  public void switchCallingServer(final int oldServerId, final int newServerId);

  public void connect();

  public void openDoor(final int serverId);

  public void updateServer(final app.data.settings.ServerProfile server);

  public void processPacket(final byte[] data, final java.lang.String from);

  public void dismissCall(final int serverId);

  public void enableServer(final int serverId);

  public void disableServer(final int serverId);

  public kotlin.Pair<java.lang.Boolean, java.lang.Boolean> getConnectionState(final int serverId);
}
