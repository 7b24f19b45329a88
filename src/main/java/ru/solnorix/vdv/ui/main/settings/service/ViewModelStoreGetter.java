package ru.solnorix.vdv.ui.main.settings.service;

import e.d_2;
import e.t.a.a;
import e.t.b.l;

public final class ViewModelStoreGetter extends l implements a {
    public final d_2 owner;

    public final Object e() {
        // Passes the shared owner and the text "owner.viewModelStore" to m, and returns the result
        // unchanged.
        return c.a.a.a.a.m(this.owner, "owner.viewModelStore");
    }

    public ViewModelStoreGetter(d_2 owner) {
        super(0);
        this.owner = owner;
    }
}
