package ru.solnorix.vdv.ui.main.settings.service;

import b.l.b.w;
import b.n.n;
import b.n.u0;
import b.n.x0;

import e.d_2;
import e.t.a.a;
import e.t.b.k;
import e.t.b.l;

/**
 * Uses the owner's factory when it has one, otherwise the fragment's own.
 */
public final class DefaultFactoryGetter extends l implements a {
    public final w fragment;
    public final d_2 owner;

    public final Object e() {
        x0 storeOwner = androidx.core.app.AppOpsManagerCompat.a(this.owner);
        u0.b_2 factory = null;
        n castOwner;
        n hasDefaultViewModelProviderFactory;
        // Only an owner that is also n can supply a factory.
        if (storeOwner instanceof n) {
            castOwner = (n) storeOwner;
            hasDefaultViewModelProviderFactory = castOwner;
        } else {
            castOwner = null;
            hasDefaultViewModelProviderFactory = (n) castOwner;
        }

        if (hasDefaultViewModelProviderFactory != null) {
            castOwner = hasDefaultViewModelProviderFactory;
            factory = castOwner.w();
        }
        // Reached when the owner is not n or its w() returned null.
        if (factory == null)
            factory = this.fragment.w();

        k.d(factory,
                "(owner as? HasDefaultVie\u2026tViewModelProviderFactory");
        return factory;
    }

    public DefaultFactoryGetter(w fragment, d_2 owner) {
        super(0);
        this.fragment = fragment;
        this.owner = owner;
    }
}
