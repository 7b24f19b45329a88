/*
 * Immutable set of six service options, stored through SettingsStore getServiceSettings and
 * setServiceSettings. It is built either from explicit values or through a mask constructor that
 * substitutes defaults. equals and hashCode cover every field, and all fields are primitives, so
 * no null handling is needed.
 */
package app.data.settings;

public final class ServiceSettings {

  public final int audioQueue;

  public final boolean logPackets;

  public final boolean forceUsingForeground;

  public final int sleepTime;

  public final boolean useMutedPlayer;

  public final boolean pauseMutedPlayer;

  public ServiceSettings() {
    // 63 is 0x3F, covering bits 0 through 5, so all six arguments are replaced. The result has
    // audioQueue 2, sleepTime 500, both muted-player flags true and the other two flags false, not
    // the zeros passed here.
    this(0, false, false, 0, false, false, 63);
  }

  public ServiceSettings(int audioQueue, boolean logPackets, boolean forceUsingForeground,
          int sleepTime, boolean useMutedPlayer, boolean pauseMutedPlayer) {
    this.audioQueue = audioQueue;
    this.logPackets = logPackets;
    this.forceUsingForeground = forceUsingForeground;
    this.sleepTime = sleepTime;
    this.useMutedPlayer = useMutedPlayer;
    this.pauseMutedPlayer = pauseMutedPlayer;
  }

  /**
   * Default-arguments constructor: each set bit of mask replaces the matching argument by its default
   */
  public ServiceSettings(int audioQueue, boolean logPackets, boolean forceUsingForeground,
          int sleepTime, boolean useMutedPlayer, boolean pauseMutedPlayer, int mask) {
    // Bit 0x1 maps to audioQueue, up through 0x20 for pauseMutedPlayer. For example, mask 0x8
    // keeps the passed values and only sets sleepTime to 500; bits above 0x20 have no effect.
    this((mask & 1) != 0 ? 2 : audioQueue,
            (mask & 2) != 0 ? false : logPackets,
            (mask & 4) != 0 ? false : forceUsingForeground,
            (mask & 8) != 0 ? 500 : sleepTime,
            (mask & 0x10) != 0 ? true : useMutedPlayer,
            (mask & 0x20) != 0 ? true : pauseMutedPlayer);
  }

  /**
   * Compares the six fields in declaration order and returns false at the first mismatch.
   */
  @java.lang.Override()
  public final boolean equals(
  java.lang.Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof ServiceSettings)) {
      return false;
    }
    ServiceSettings other = (ServiceSettings) object;
    if (audioQueue != other.audioQueue) {
      return false;
    }
    if (logPackets != other.logPackets) {
      return false;
    }
    if (forceUsingForeground != other.forceUsingForeground) {
      return false;
    }
    if (sleepTime != other.sleepTime) {
      return false;
    }
    if (useMutedPlayer != other.useMutedPlayer) {
      return false;
    }
    return pauseMutedPlayer == other.pauseMutedPlayer;
  }

  @java.lang.Override()
  public final int hashCode() {
    // Folds each field with multiplier 31, in the same order that equals checks them, with
    // booleans as 1 or 0.
    int result = audioQueue;
    result = result * 31 + (logPackets ? 1 : 0);
    result = result * 31 + (forceUsingForeground ? 1 : 0);
    result = result * 31 + sleepTime;
    result = result * 31 + (useMutedPlayer ? 1 : 0);
    result = result * 31 + (pauseMutedPlayer ? 1 : 0);
    return result;
  }

  @java.lang.Override()
  public final java.lang.String toString() {
    return new StringBuilder("ServiceSettings(audioQueue=").append(audioQueue).append(", logPackets=")
            .append(logPackets).append(", forceUsingForeground=").append(forceUsingForeground)
            .append(", sleepTime=").append(sleepTime).append(", useMutedPlayer=").append(useMutedPlayer)
            .append(", pauseMutedPlayer=").append(pauseMutedPlayer).append(')').toString();
  }
}
