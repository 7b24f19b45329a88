package ru.solnorix.vdv.ui.main.settings.connection;

import androidx.core.app.AppOpsManagerCompat;

import b.l.b.w;
import b.n.n;
import b.n.u0;
import b.n.x0;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Prefers the owner's factory when the owner is an n and returns one. Otherwise it uses the
 * fragment's own. A null result from both throws NullPointerException at the not-null check.
 */
public final class ConnectionFragment$ViewModelFactoryProvider extends Lambda implements Function0 {
    public final w fragment;
    public final Lazy lazyOwner;

    public ConnectionFragment$ViewModelFactoryProvider(w fragment, Lazy lazyOwner) {
        super(0);
        this.fragment = fragment;
        this.lazyOwner = lazyOwner;
    }

    @Override
    public Object invoke() {
        x0 owner = AppOpsManagerCompat.a(this.lazyOwner);
        n defaultViewModelProviderFactory = owner instanceof n ? (n) owner : null;
        u0.b_2 factory = defaultViewModelProviderFactory != null ? defaultViewModelProviderFactory.w() : null;
        if (factory == null) {
            factory = this.fragment.w();
        }

        Intrinsics.checkNotNullExpressionValue(factory, "(owner as? HasDefaultVie\u2026tViewModelProviderFactory");
        return factory;
    }
}
