package app.storage;

import static c.c.a.c.a.n1;

import android.content.SharedPreferences;

import e.n;
import e.r.d_2;
import e.r.j.a.e_2;
import e.r.j.a.h_2;
import e.t.a.p;
import e.t.b.k;

/**
 * Writes the captured timestamp under LAST_CACHE_CLEAN in the app preferences. When those
 * preferences are null nothing is written and it still returns normally.
 */
@e_2(c = "ru.solnorix.vdv.storage.StorageManagerImpl$lastCacheClean$1", f = "StorageManagerImpl.kt", l = {}, m = "invokeSuspend")
public final class LastCacheCleanWriter extends h_2 implements p {
    public final long timestamp;

    public LastCacheCleanWriter(long timestamp, d_2<? super LastCacheCleanWriter> completion) {
        super(2, (d_2) completion);
        this.timestamp = timestamp;
    }

    @Override
    public final d_2<n> a(Object value, d_2<?> completion) {
        // Each call gets a fresh instance carrying the same timestamp.
        return (d_2<n>) (d_2) new LastCacheCleanWriter(this.timestamp, (d_2) completion);
    }

    @Override
    public Object n(Object scope, Object completion) {
        d_2 continuation = (d_2) completion;
        long timestamp = this.timestamp;
        if (continuation != null) {
            continuation.d();
        }
        n result = n.a;
        n1(result);
        SharedPreferences sharedPreferences = AppPreferences.preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            k.d(edit, "editor");
            // apply() updates the in-memory values at once and writes to disk in the background,
            // without reporting a failure.
            edit.putLong("LAST_CACHE_CLEAN", timestamp);
            edit.apply();
        }
        return result;
    }

    @Override
    public final Object s(Object obj) {
        n1(obj);
        long timestamp = this.timestamp;
        SharedPreferences sharedPreferences = AppPreferences.preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            k.d(edit, "editor");
            edit.putLong("LAST_CACHE_CLEAN", timestamp);
            edit.apply();
        }
        return n.a;
    }
}
