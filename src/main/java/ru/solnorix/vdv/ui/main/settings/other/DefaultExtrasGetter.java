package ru.solnorix.vdv.ui.main.settings.other;

import b.n.n;
import b.n.x0;

import e.d_2;
import e.t.a.a;
import e.t.b.l;

public final class DefaultExtrasGetter extends l implements a {
    public final d_2 owner;

    public final Object e() {
        x0 storeOwner = androidx.core.app.AppOpsManagerCompat.a(this.owner);
        // Only an owner that is also n is asked for extras.
        n ownerWithDefaults = storeOwner instanceof n ? (n) storeOwner : null;
        b.n.y0.a extras = null;
        if (ownerWithDefaults != null) {
            extras = ownerWithDefaults.b();
        }

        // If the owner is not n, or its b() returned null, the result falls back to
        // b.n.y0.a.a_2.b.
        if (extras == null) {
            extras = b.n.y0.a.a_2.b;
        }

        return extras;
    }

    public DefaultExtrasGetter(a producer, d_2 owner) {
        super(0);
        this.owner = owner;
    }
}
