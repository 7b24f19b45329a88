/*
 * Predicate over a ServerModel that returns true when its id equals the captured profile's id, so
 * it matches every address model resolved from that profile.
 */
package app.network.server;

import app.connection.packets.ServerModel;
import app.data.settings.ServerProfile;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ServerModelIdMatcher extends Lambda implements Function1 {
    public final ServerProfile config;

    public ServerModelIdMatcher(ServerProfile config) {
        super(1);
        this.config = config;
    }

    @Override
    public Object invoke(Object value) {
        return ((ServerModel) value).id == config.id;
    }
}
