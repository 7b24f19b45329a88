package app.audiocall;

import android.net.Uri;

import androidx.core.app.AppOpsManagerCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.CoroutineScope;

import f.a.e2.o;
import f.a.m0;
import f.a.y;

/**
 * Turns a Uri into a launched PrepareBannerJob, so the snapshotUri write happens inside that
 * coroutine rather than in the caller.
 */
public final class PrepareBannerLambda extends Lambda implements Function1 {
    public final AudioCallViewModel viewModel;

    public PrepareBannerLambda(AudioCallViewModel viewModel) {
        super(1);
        this.viewModel = viewModel;
    }

    @Override
    public Object invoke(Object value) {
        // A value that is not a Uri throws ClassCastException. A null passes through and is
        // published as null.
        Uri uri = (Uri) value;
        CoroutineScope scope = AppOpsManagerCompat.J(this.viewModel);
        y dispatcher = m0.a;
        c.c.a.c.a.C0(scope, o.b, null, new PrepareBannerJob(this.viewModel, uri, null), 2, null);
        return Unit.INSTANCE;
    }
}
