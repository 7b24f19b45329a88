package app.data.settings;

/**
 * Every field except enabled and weight is final, so only those two can change after construction.
 * No equals or hashCode is declared, so two profiles compare by identity even with equal fields.
 */
public class ServerProfile {

  /**
   * Unique identifier for the profile
   */
  public final int id;

  /**
   * Alias for display purposes
   */
  public final java.lang.String alias;

  /**
   * Server's hostname or IP address
   */
  public final java.lang.String hostname;

  /**
   * Secondary server's hostname for reserve connection
   */
  public final java.lang.String reserveHostname;

  /**
   * Port number on which the server is running
   */
  public final int port;

  /**
   * Login credential for server authentication
   */
  public final java.lang.String login;

  /**
   * Password credential for server authentication
   */
  public final java.lang.String password;

  /**
   * Phone number
   */
  public final java.lang.String phone;

  /**
   * Indicates whether this profile is enabled
   */
  public boolean enabled;

  /**
   * Weight of the profile
   */
  public short weight;

  public ServerProfile(int id,
  java.lang.String alias,
  java.lang.String hostname,
  java.lang.String reserveHostname, int port,
  java.lang.String login,
  java.lang.String password,
  java.lang.String phone, boolean enabled, short weight) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(alias, "alias");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hostname, "hostname");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reserveHostname, "reserveHostname");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(login, "login");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(password, "password");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(phone, "phone");
    this.id = id;
    this.alias = alias;
    this.hostname = hostname;
    this.reserveHostname = reserveHostname;
    this.port = port;
    this.login = login;
    this.password = password;
    this.phone = phone;
    this.enabled = enabled;
    this.weight = weight;
  }

  /**
   * Default-arguments constructor: bit 0x200 of mask sets weight to 0
   */
  public ServerProfile(int id, java.lang.String alias, java.lang.String hostname,
          java.lang.String reserveHostname, int port, java.lang.String login,
          java.lang.String password, java.lang.String phone, boolean enabled, short weight,
          int mask) {
    // Every other mask bit is ignored and its argument passes through as given. For example, mask
    // 0x3FF still keeps the alias, port and enabled values given.
    this(id, alias, hostname, reserveHostname, port, login, password, phone, enabled,
            (mask & 0x200) != 0 ? (short) 0 : weight);
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Weight is a short, so an int above 32767 or below -32768 wraps if it is cast into this field.
   */
  public short getWeight() {
    return weight;
  }

  /**
   * Returns a formatted hostname:port string
   */
  public final java.lang.String getHostPort() {
    return hostname + ":" + port;
  }
}
