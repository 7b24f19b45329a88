/*
 * Reads per-server connection settings from one static SharedPreferences. CREATED_SERVERS holds
 * the known server ids joined by colons, and each server's fields live under a key prefix followed
 * by its id, such as IP7. getServer checks the id against getServerIds first, so an unlisted id
 * gives null, and it turns missing fields into empty text or port 0. getServerIds and isEnabled
 * throw ServersPreferencesNotInitializedException, unchecked, while preferences is null.
 */
package app.storage;

import android.content.SharedPreferences;

import app.logging.Logger;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ServersPreferences {
    /**
     * Must be assigned before any call. getServer also fails while this is null, because its first
     * step calls getServerIds.
     */
    public static SharedPreferences preferences;

    public static final List<Integer> getServerIds() {
        try {
            SharedPreferences sharedPreferences = preferences;
            if (sharedPreferences == null) {
                throw new ServersPreferencesNotInitializedException();
            }
            // Logs the raw id list. The key is read twice, once for the log and once for parsing.
            Logger.log(Logger.INSTANCE, "", String.valueOf(sharedPreferences.getString("CREATED_SERVERS", "")), null, false, 12);
            String createdServers = sharedPreferences.getString("CREATED_SERVERS", "");
            // Server ids are stored as a colon-separated list
            Iterable iterable = createdServers != null ? StringsKt.split(createdServers, new String[]{":"}, false, 0) : Collections.emptyList();
            ArrayList<Integer> serverIds = new ArrayList<>();
            // Parts that are not integers are dropped; order and duplicates are kept. For example
            // "3:7::x:12" gives [3, 7, 12], and a stored "" splits into one empty part, giving an
            // empty list.
            for (String part : (Iterable<String>) iterable) {
                Integer serverId = StringsKt.toIntOrNull(part);
                if (serverId != null) {
                    serverIds.add(serverId);
                }
            }
            return serverIds;
        } catch (Throwable thrown) {
            // Rethrows the not-initialized exception unchanged, as its own type.
            throw sneakyThrow(thrown);
        }
    }

    public static final ServerCredentials getServer(int serverId) {
        String storedAlias;
        String storedHostname;
        String storedReserveHostname;
        String storedPort;
        Integer parsedPort;
        int port;
        String storedLogin;
        String storedPassword;
        String storedPhone;
        // Reparses the whole id list on each call, and returns null for ids that are not listed.
        if (!getServerIds().contains(Integer.valueOf(serverId))) {
            return null;
        }
        SharedPreferences aliasPreferences = preferences;
        // Each field falls back to "" when the key is missing; for example id 7 reads ALIAS7.
        String alias = (aliasPreferences == null || (storedAlias = aliasPreferences.getString("ALIAS" + serverId, "")) == null) ? "" : storedAlias;
        SharedPreferences hostnamePreferences = preferences;
        String hostname = (hostnamePreferences == null || (storedHostname = hostnamePreferences.getString("IP" + serverId, "")) == null) ? "" : storedHostname;
        SharedPreferences reserveHostnamePreferences = preferences;
        String reserveHostname = (reserveHostnamePreferences == null || (storedReserveHostname = reserveHostnamePreferences.getString("RESERVE_HOSTNAME" + serverId, "")) == null) ? "" : storedReserveHostname;
        SharedPreferences portPreferences = preferences;
        // The port is stored as text with "0" as the default. Text that does not parse as an int,
        // such as "80a" or a value beyond int range, also becomes 0.
        if (portPreferences == null || (storedPort = portPreferences.getString("PORT" + serverId, "0")) == null || (parsedPort = StringsKt.toIntOrNull(storedPort)) == null) {
            port = 0;
        } else {
            port = parsedPort;
        }
        SharedPreferences loginPreferences = preferences;
        String login = (loginPreferences == null || (storedLogin = loginPreferences.getString("LOGIN" + serverId, "")) == null) ? "" : storedLogin;
        SharedPreferences passwordPreferences = preferences;
        String password = (passwordPreferences == null || (storedPassword = passwordPreferences.getString("PASSWORD" + serverId, "")) == null) ? "" : storedPassword;
        SharedPreferences phonePreferences = preferences;
        String phone = (phonePreferences == null || (storedPhone = phonePreferences.getString("PHONE" + serverId, "")) == null) ? "" : storedPhone;
        // All string fields are non-null here, which the constructor's null checks require.
        return new ServerCredentials(alias, hostname, reserveHostname, port, login, password, phone);
    }

    public static final boolean isEnabled(int serverId) {
        try {
            SharedPreferences sharedPreferences = preferences;
            if (sharedPreferences == null) {
                throw new ServersPreferencesNotInitializedException();
            }
            // parseBoolean accepts only "true" in any case, so a missing key, "yes" or "1" all
            // mean disabled.
            String enabled = sharedPreferences.getString("ENABLED" + serverId, "false");
            return enabled != null ? Boolean.parseBoolean(enabled) : false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class ServersPreferencesNotInitializedException extends Exception {
        public ServersPreferencesNotInitializedException() {
            super("ServersPreferences object is not initialized. Did you call ServersPreferences.init()?");
        }
    }

    /**
     * Mutable holder for one server's seven settings. equals, hashCode and toString all cover the
     * fields in the same declaration order.
     */
    public static final class ServerCredentials {

        public String alias;

        public String hostname;

        public String reserveHostname;
        public int port;

        public String login;

        public String password;

        public String phone;

        public ServerCredentials() {
            // Blank credentials: empty strings and port 0.
            this("", "", "", 0, "", "", "");
        }

        public ServerCredentials(String alias, String hostname, String reserveHostname, int port, String login, String password, String phone) {
            // Each string must be non-null or this throws; port is a primitive and is not checked.
            Intrinsics.checkNotNullParameter(alias, "alias");
            Intrinsics.checkNotNullParameter(hostname, "hostname");
            Intrinsics.checkNotNullParameter(reserveHostname, "reserveHostname");
            Intrinsics.checkNotNullParameter(login, "login");
            Intrinsics.checkNotNullParameter(password, "password");
            Intrinsics.checkNotNullParameter(phone, "phone");
            this.alias = alias;
            this.hostname = hostname;
            this.reserveHostname = reserveHostname;
            this.port = port;
            this.login = login;
            this.password = password;
            this.phone = phone;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ServerCredentials)) {
                return false;
            }
            ServerCredentials serverCredentials = (ServerCredentials) obj;
            if (!Intrinsics.areEqual(this.alias, serverCredentials.alias)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.hostname, serverCredentials.hostname)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.reserveHostname, serverCredentials.reserveHostname)) {
                return false;
            }
            // port is compared by value and the remaining strings by content, so two separately
            // read copies of one server are equal.
            return this.port == serverCredentials.port && Intrinsics.areEqual(this.login, serverCredentials.login) && Intrinsics.areEqual(this.password, serverCredentials.password) && Intrinsics.areEqual(this.phone, serverCredentials.phone);
        }

        @Override
        public int hashCode() {
            // Multiplies by 31 between fields in the same order as equals, so equal objects hash
            // alike. Changing a field afterwards changes the hash.
            int result = this.alias.hashCode() * 31;
            result = (this.hostname.hashCode() + result) * 31;
            result = ((this.reserveHostname.hashCode() + result) * 31 + this.port) * 31;
            result = (this.login.hashCode() + result) * 31;
            result = (this.password.hashCode() + result) * 31;
            return this.phone.hashCode() + result;
        }

        @Override
        public String toString() {
            // Prints every field, password included, as "ServerCredentials(alias=..., ...,
            // phone=...)".
            StringBuilder builder = new StringBuilder("ServerCredentials(alias=");
            builder.append(this.alias);
            builder.append(", hostname=");
            builder.append(this.hostname);
            builder.append(", reserveHostname=");
            builder.append(this.reserveHostname);
            builder.append(", port=");
            builder.append(this.port);
            builder.append(", login=");
            builder.append(this.login);
            builder.append(", password=");
            builder.append(this.password);
            builder.append(", phone=");
            builder.append(this.phone);
            builder.append(')');
            return builder.toString();
        }
    }
}
