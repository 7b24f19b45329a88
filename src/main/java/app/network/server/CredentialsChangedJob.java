package app.network.server;

import app.connection.packets.ResolvedServer;
import app.connection.packets.ServerModel;
import app.data.settings.ServerProfile;
import e.Unit;
import e.r.Continuation;
import e.r.j.a.DebugMetadata;
import e.r.j.a.SuspendLambda;
import e.t.a.Function2;

import f.a.b0;

@DebugMetadata(c = "ru.solnorix.vdv.network.handlers.ConnectionHandler$onCredentialsChanged$3",
    f = "ConnectionHandler.kt",
    l = {},
    m = "invokeSuspend")
public final class CredentialsChangedJob extends SuspendLambda implements Function2 {
    public final ServerProfile config;
    public final ConnectionHandler resolvedServer;

    public CredentialsChangedJob(ServerProfile config, ConnectionHandler handler,
            Continuation<? super CredentialsChangedJob> completion) {
        super(2, (Continuation) completion);
        this.config = config;
        this.resolvedServer = handler;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new CredentialsChangedJob(config, resolvedServer, (Continuation) completion);
    }

    @Override
    public Object invoke(Object value, Object completion) {
        // Runs the same steps as invokeSuspend directly on this instance instead of building a new
        // one through create.
        b0 scope = (b0) value;
        Continuation continuation = (Continuation) completion;
        ServerProfile config = this.config;
        ConnectionHandler handler = this.resolvedServer;
        if (continuation != null) {
            continuation.getContext();
        }
        c.c.a.c.a.n1(Unit.a);
        ResolvedServer resolved = ResolvedServer.resolve(config);
        if (resolved != null) {
            for (ServerModel server : resolved.servers) {
                handler.activeCalls.add(server);
            }
            handler.ringingCalls.add(resolved);
        }
        return Unit.a;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        c.c.a.c.a.n1(result);
        // resolve does blocking DNS lookups and returns null only for a null profile. A malformed
        // login makes it throw out of this job.
        ResolvedServer resolved = ResolvedServer.resolve(config);
        if (resolved == null) {
            return Unit.a;
        }
        Iterable servers = resolved.servers;
        ConnectionHandler handler = resolvedServer;

        // Every resolved address goes into activeCalls before the aggregate goes into
        // ringingCalls.
        for (ServerModel server : (Iterable<ServerModel>) servers) {
            handler.activeCalls.add(server);
        }

        this.resolvedServer.ringingCalls.add(resolved);
        return Unit.a;
    }
}
