package ru.solnorix.vdv.ui.main.settings.connection;

import androidx.core.app.AppOpsManagerCompat;

import b.n.n;
import b.n.x0;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Uses the owner's extras when the owner is an n and returns non-null. Otherwise it falls back to
 * the shared default object b.n.y0.a.a_2.b.
 */
public final class ConnectionFragment$CreationExtrasProvider extends Lambda implements Function0 {
    public final Lazy lazyOwner;

    public ConnectionFragment$CreationExtrasProvider (Function0 extrasProducer, Lazy lazyOwner) {
        super(0);
        this.lazyOwner = lazyOwner;
    }

    @Override
    public Object invoke() {
        x0 owner = AppOpsManagerCompat.a(this.lazyOwner);
        n extrasOwner = owner instanceof n ? (n) owner : null;
        b.n.y0.a extras = extrasOwner != null ? extrasOwner.b() : null;
        return extras == null ? b.n.y0.a.a_2.b : extras;
    }
}
