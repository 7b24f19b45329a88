/*
 * Coroutine body that stores one timestamp as a long under LAST_CACHE_CLEAN in
 * AppPreferences.preferences. invoke writes directly without building a new instance, and
 * invokeSuspend does the same write after create. When preferences is null the write is skipped
 * silently and Unit is still returned.
 */
package app.storage;

import android.content.SharedPreferences;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

@DebugMetadata(c = "ru.solnorix.vdv.storage.StorageManagerImpl$lastCacheClean$1", f = "StorageManagerImpl.kt", l = {}, m = "invokeSuspend")
public final class LastCacheCleanWriter extends SuspendLambda implements Function2<Object, Object, Object> {
    // Value written as LAST_CACHE_CLEAN; create copies it into each new instance.
    public final long timestamp;

    public LastCacheCleanWriter(long timestamp, Continuation<? super LastCacheCleanWriter> completion) {
        // Arity 2 matches the Function2 this body implements.
        super(2, (Continuation) completion);
        this.timestamp = timestamp;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // The value argument is ignored; only timestamp and the new completion carry over.
        return (Continuation<Unit>) (Continuation) new LastCacheCleanWriter(this.timestamp, (Continuation) completion);
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        Continuation continuation = (Continuation) completion;
        long timestamp = this.timestamp;
        if (continuation != null) {
            continuation.getContext();
        }
        Unit result = Unit.INSTANCE;
        ResultKt.throwOnFailure(result);
        SharedPreferences sharedPreferences = AppPreferences.preferences;
        // A null preferences is not an error here, unlike in AppPreferences.getString.
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            Intrinsics.checkNotNullExpressionValue(edit, "editor");
            edit.putLong("LAST_CACHE_CLEAN", timestamp);
            edit.apply();
        }
        return result;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure, so nothing is written in that
        // case.
        ResultKt.throwOnFailure(result);
        long timestamp = this.timestamp;
        SharedPreferences sharedPreferences = AppPreferences.preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            Intrinsics.checkNotNullExpressionValue(edit, "editor");
            edit.putLong("LAST_CACHE_CLEAN", timestamp);
            edit.apply();
        }
        return Unit.INSTANCE;
    }
}
