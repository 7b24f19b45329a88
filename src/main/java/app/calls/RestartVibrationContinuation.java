/*
 * Coroutine body that restarts the ringer's output: while Ringer.isRinging is true it calls
 * Ringer.startPatternVibration, and otherwise Ringer.startRinging. It has no suspension points, so
 * it finishes in one step.
 */
package app.calls;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

@DebugMetadata(c = "ru.solnorix.vdv.ui.manager.Ringer$restartVibration$1", f = "Ringer.kt", l = {}, m = "invokeSuspend")
public final class RestartVibrationContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // Makes a fresh instance bound to the caller's completion; the value argument is not kept.
        return (Continuation<Unit>) (Continuation) new RestartVibrationContinuation((Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        if (Ringer.isRinging) {
            Ringer.startPatternVibration(Ringer.INSTANCE);
        } else {
            Ringer.startRinging(Ringer.INSTANCE);
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        Continuation completion = (Continuation) continuation;
        if (completion != null) {
            completion.getContext();
        }
        Unit unit = Unit.INSTANCE;
        ResultKt.throwOnFailure(unit);
        if (Ringer.isRinging) {
            Ringer.startPatternVibration(Ringer.INSTANCE);
        } else {
            Ringer.startRinging(Ringer.INSTANCE);
        }
        return unit;
    }

    public RestartVibrationContinuation(Continuation<? super RestartVibrationContinuation> completion) {
        // Arity 2 matches Function2, the scope and continuation pair it is invoked with.
        super(2, (Continuation) completion);
    }
}
