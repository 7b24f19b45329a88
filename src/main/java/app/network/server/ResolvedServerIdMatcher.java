/*
 * Predicate over a ResolvedServer that returns true when its id equals the captured profile's id;
 * an argument of any other type fails the cast.
 */
package app.network.server;

import app.connection.packets.ResolvedServer;
import app.data.settings.ServerProfile;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ResolvedServerIdMatcher extends Lambda implements Function1 {
    public final ServerProfile config;

    public ResolvedServerIdMatcher(ServerProfile config) {
        super(1);
        this.config = config;
    }

    @Override
    public Object invoke(Object value) {
        return ((ResolvedServer) value).id == config.id;
    }
}
