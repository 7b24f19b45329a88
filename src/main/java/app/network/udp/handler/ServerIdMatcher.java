/*
 * Predicate that is true for a ResolvedServer whose id equals the stored id; EnableServerTask
 * passes it to removeAll to drop entries for the server it re-adds.
 */
package app.network.udp.handler;

import app.connection.packets.ResolvedServer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ServerIdMatcher extends Lambda<Boolean> implements Function1<ResolvedServer, Boolean> {
    public final int serverId;

    public ServerIdMatcher(int serverId) {
        super(1);
        this.serverId = serverId;
    }

    @Override
    public final Boolean invoke(ResolvedServer resolvedServer) {
        return resolvedServer.id == this.serverId;
    }
}
