/*
 * Outcome of a connection attempt, reported through ServiceBridge.onConnectResult.
 */
package app.data.settings;

public enum ConnectResult {
  Success,
  Unreachable,
  WrongCredentials,
  NotFound;

  ConnectResult() {
  }
}
