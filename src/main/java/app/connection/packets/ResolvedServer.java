/*
 * Turns one ServerProfile into a ResolvedServer that holds a ServerModel for each address DNS
 * returns, first for the profile's hostname and then for its reserve hostname. resolve parses the
 * client address from the login, builds the aggregate, then fills servers; a failed lookup is
 * logged and only leaves fewer entries. active and pending are flags guarded by stateLock, and
 * getWeight reports the first non-zero weight among the models.
 */
package app.connection.packets;

import app.data.settings.ServerProfile;
import app.logging.Logger;
import app.protocol.VemAddress;
import kotlin.ExceptionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ResolvedServer extends ServerProfile {
    /**
     * Filled only inside resolve, primary addresses before reserve ones. It is a plain ArrayList
     * with no locking. Two entries can be equal under ServerModel.equals when both hosts return
     * the same address, since they then share id and address string.
     */
    public final ArrayList<ServerModel> servers = new ArrayList<>();
    public boolean active;
    public boolean pending;
    /**
     * Guards only active and pending; each ServerModel in servers has its own lock.
     */
    public final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();

    public final boolean isActive() {
        readLock().lock();
        boolean result = active;
        readLock().unlock();
        return result;
    }

    public final boolean isPending() {
        readLock().lock();
        boolean result = pending;
        readLock().unlock();
        return result;
    }

    public final ReentrantReadWriteLock.ReadLock readLock() {
        ReentrantReadWriteLock.ReadLock lock = stateLock.readLock();
        Intrinsics.checkNotNullExpressionValue(lock, "stateLock.readLock()");
        return lock;
    }

    public final ReentrantReadWriteLock.WriteLock writeLock() {
        ReentrantReadWriteLock.WriteLock lock = stateLock.writeLock();
        Intrinsics.checkNotNullExpressionValue(lock, "stateLock.writeLock()");
        return lock;
    }

    public final void setActive(boolean value) {
        writeLock().lock();
        active = value;
        writeLock().unlock();
    }

    public final void setPending(boolean value) {
        writeLock().lock();
        pending = value;
        writeLock().unlock();
    }

    // Weight of the first resolved server with a non-zero weight, else 0
    @Override
    public short getWeight() {
        // Example: models weighted 0, 3 and 5 give 3. An empty list, as after both lookups fail,
        // gives 0.
        Iterator<ServerModel> iterator = servers.iterator();
        while (iterator.hasNext()) {
            ServerModel server = iterator.next();
            if (server.getWeight() != 0) {
                return server.getWeight();
            }
        }
        return (short) 0;
    }

    /**
     * marker is ignored, and resolve passes null. The client address reaches ServerProfile only
     * through its toString, so it must not be null.
     */
    public ResolvedServer(int id, String alias, String hostname, String reserveHostname, int port, VemAddress clientAddress,
            String password, String phone, boolean enabled, DefaultConstructorMarker marker) {
        super(id, alias, hostname, reserveHostname, port, clientAddress.toString(), password, phone, enabled, (short) 0, 512);
    }

    public static final ResolvedServer resolve(ServerProfile server) {
        try {
            Logger.Importance importance = Logger.Importance.MEDIUM;
            if (server == null) {
                return null;
            }

            // The login holds the client address as five dash-separated numbers
            String login = server.login;
            // Kotlin split with limit 0 keeps all parts. An empty login gives one empty part and a
            // login with extra dashes gives more than five; both are rejected. "1-2-3-4-" gives
            // five parts but fails parsing on the empty last one.
            List list = StringsKt.split(login, new String[]{"-"}, false, 0);
            if (list.size() != 5) {
                throw new VemAddress.MalformedDataException(null, 1);
            }
            // parseInt throws NumberFormatException on a non-numeric part, and the outer catch
            // passes it on. The casts keep only the low bits: 70000 becomes the short 4464 and 300
            // becomes the byte 44.
            short part1 = (short) Integer.parseInt((String) list.get(0));
            short part2 = (short) Integer.parseInt((String) list.get(1));
            short part3 = (short) Integer.parseInt((String) list.get(2));
            short part4 = (short) Integer.parseInt((String) list.get(3));
            byte part5 = (byte) Integer.parseInt((String) list.get(4));
            VemAddress clientAddress = new VemAddress(part1, part2, part3, part4, part5);
            // Built before any lookup, so it is returned even when both lookups fail and servers
            // stays empty.
            ResolvedServer resolved = new ResolvedServer(server.id, server.alias, server.hostname, server.reserveHostname,
                    server.port, clientAddress, server.password, server.phone, server.isEnabled(), null);

            try {
                // May block on DNS. Any exception, such as UnknownHostException, is only logged,
                // so the reserve host is still tried.
                InetAddress[] addresses = Inet4Address.getAllByName(server.hostname);
                Intrinsics.checkNotNullExpressionValue(addresses, "getAllByName(server.hostname)");

                for (InetAddress inetAddress : addresses) {
                    String hostAddress = inetAddress.getHostAddress();
                    if (hostAddress != null) {
                        // The address string becomes the model's hostname. Id, port, client
                        // address and credentials come from the profile, so all models of one
                        // profile share its id.
                        resolved.servers.add(new ServerModel(server.id, server.alias, hostAddress, server.port, clientAddress,
                                server.password, server.phone, server.isEnabled()));
                    }
                }
            } catch (Exception exception) {
                Logger.INSTANCE.log("MetaState", (new StringBuilder())
                        .append("Caught exception resolving hostname ")
                        .append(server.hostname)
                        .append(": ")
                        .append(ExceptionsKt.stackTraceToString(exception))
                        .toString(),
                        importance,
                        true);
            }

            // An empty reserve host would resolve to the loopback address, so it adds nothing.
            if (!server.reserveHostname.isEmpty()) try {
                InetAddress[] addresses = Inet4Address.getAllByName(server.reserveHostname);
                Intrinsics.checkNotNullExpressionValue(addresses, "getAllByName(server.reserveHostname)");

                for (InetAddress inetAddress : addresses) {
                    String hostAddress = inetAddress.getHostAddress();
                    if (hostAddress != null) {
                        resolved.servers.add(new ServerModel(server.id, server.alias, hostAddress, server.port, clientAddress,
                                server.password, server.phone, server.isEnabled()));
                    }
                }
            } catch (Exception exception) {
                Logger.INSTANCE.log("MetaState", (new StringBuilder())
                        .append("Caught exception resolving hostname ")
                        .append(server.reserveHostname)
                        .append(": ")
                        .append(ExceptionsKt.stackTraceToString(exception))
                        .toString(),
                        importance,
                        true);
            }

            return resolved;
        } catch (Throwable thrown) {
            // Passes the original throwable on unchanged, so a bad login surfaces as
            // MalformedDataException or NumberFormatException.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw rethrow(...), so the compiler
        // treats the branch as ended. The cast is unchecked, so nothing is wrapped or checked at
        // runtime.
        throw (T) thrown;
    }
}
