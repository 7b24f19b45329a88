package ru.solnorix.vdv.ui.main.settings.other;

import b.l.b.w;

import e.t.a.a;
import e.t.b.l;

public final class FragmentGetter extends l implements a {
    public final w fragment;

    /**
     * Returns the fragment passed to the constructor, the same reference on every call.
     */
    public final Object e() {
        return this.fragment;
    }

    public FragmentGetter(w fragment) {
        super(0);
        this.fragment = fragment;
    }
}
