package ru.solnorix.vdv.ui.main.settings.service;

import b.n.x0;

import e.t.a.a;
import e.t.b.l;

public final class StoreOwnerGetter extends l implements a {
    public final a fragmentGetter;

    public final Object e() {
        // Casts the wrapped getter's result to x0. Anything else throws ClassCastException here.
        return (x0) this.fragmentGetter.e();
    }

    public StoreOwnerGetter(a fragmentGetter) {
        super(0);
        this.fragmentGetter = fragmentGetter;
    }
}
