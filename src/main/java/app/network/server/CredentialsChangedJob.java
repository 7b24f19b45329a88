package app.network.server;

import app.connection.packets.ResolvedServer;
import app.connection.packets.ServerModel;
import app.data.settings.ServerProfile;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(c = "ru.solnorix.vdv.network.handlers.ConnectionHandler$onCredentialsChanged$3",
    f = "ConnectionHandler.kt",
    l = {},
    m = "invokeSuspend")
public final class CredentialsChangedJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ServerProfile config;
    public final ConnectionHandler handler;

    public CredentialsChangedJob(ServerProfile config, ConnectionHandler handler,
            Continuation<? super CredentialsChangedJob> completion) {
        super(2, (Continuation) completion);
        this.config = config;
        this.handler = handler;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new CredentialsChangedJob(config, handler, (Continuation) completion);
    }

    @Override
    public Object invoke(Object value, Object completion) {
        // Runs the same steps as invokeSuspend directly on this instance instead of building a new
        // one through create.
        // Unlike invokeSuspend, it lets the exception of a malformed login out.
        CoroutineScope scope = (CoroutineScope) value;
        Continuation continuation = (Continuation) completion;
        ServerProfile config = this.config;
        if (continuation != null) {
            continuation.getContext();
        }
        ResultKt.throwOnFailure(Unit.INSTANCE);
        ResolvedServer resolved = ResolvedServer.resolve(config);
        if (resolved != null) {
            for (ServerModel server : resolved.servers) {
                handler.serverModels.add(server);
            }
            handler.resolvedServers.add(resolved);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // resolve does blocking DNS lookups and returns null only for a null profile. A malformed
        // login (a deleted profile has an empty one) throws: there is nothing to add then.
        ResolvedServer resolved;
        try {
            resolved = ResolvedServer.resolve(config);
        } catch (Exception malformedLogin) {
            return Unit.INSTANCE;
        }
        if (resolved == null) {
            return Unit.INSTANCE;
        }
        Iterable servers = resolved.servers;

        // Every resolved address goes into serverModels before the aggregate goes into
        // resolvedServers.
        for (ServerModel server : (Iterable<ServerModel>) servers) {
            handler.serverModels.add(server);
        }

        this.handler.resolvedServers.add(resolved);
        return Unit.INSTANCE;
    }
}
