package app.calls;

import e.n;
import e.r.j.a.h_2;
import e.t.a.p;

/**
 * Coroutine body that restarts the call alert.
 */
@e.r.j.a.e_2(c = "ru.solnorix.vdv.ui.manager.Ringer$restartVibration$1", f = "Ringer.kt", l = {}, m = "invokeSuspend")
public final class RestartVibrationContinuation extends h_2 implements p {
    @Override // e.r.j.a.h_2
    public final e.r.d_2<n> a(Object value, e.r.d_2<?> completion) {
        return (e.r.d_2<n>) (e.r.d_2) new RestartVibrationContinuation((e.r.d_2) completion);
    }

    @Override // e.r.j.a.h_2
    public final Object s(Object result) {
        c.c.a.c.a.n1(result);
        // While ringing, only the vibration pattern is restarted; otherwise full ringing starts.
        if (Ringer.isRinging) {
            Ringer.startPatternVibration(Ringer.INSTANCE);
        } else {
            Ringer.startRinging(Ringer.INSTANCE);
        }
        return n.a;
    }

    // Runs the same body directly, without suspending, and returns Unit.
    @Override // e.t.a.p
    public Object n(Object scope, Object continuation) {
        e.r.d_2 completion = (e.r.d_2) continuation;
        if (completion != null) {
            completion.d();
        }
        n unit = n.a;
        c.c.a.c.a.n1(unit);
        if (Ringer.isRinging) {
            Ringer.startPatternVibration(Ringer.INSTANCE);
        } else {
            Ringer.startRinging(Ringer.INSTANCE);
        }
        return unit;
    }

    public RestartVibrationContinuation(e.r.d_2<? super RestartVibrationContinuation> completion) {
        super(2, (e.r.d_2) completion);
    }
}
