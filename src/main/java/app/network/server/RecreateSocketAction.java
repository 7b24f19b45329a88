package app.network.server;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body launched by NetworkManager.reconnect: runs {@code recreateSocket} on the
 * handler, so its channel is closed and bound again after a network change.
 */
public final class RecreateSocketAction extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final ConnectionHandler handler;

    public RecreateSocketAction(ConnectionHandler handler, Continuation<? super RecreateSocketAction> completion) {
        super(2, (Continuation) completion);
        this.handler = handler;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation) new RecreateSocketAction(handler, (Continuation) completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return new RecreateSocketAction(handler, (Continuation) continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // recreateSocket has no suspension point, so it returns Unit here.
        return RecreateSocketActionKt.recreateSocket(handler, this);
    }
}
