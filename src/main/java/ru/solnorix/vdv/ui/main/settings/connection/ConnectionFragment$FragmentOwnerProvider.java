package ru.solnorix.vdv.ui.main.settings.connection;

import b.l.b.w;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the fragment itself, making it the owner of the view model store.
 */
public final class ConnectionFragment$FragmentOwnerProvider extends Lambda implements Function0 {
    public final w fragment;

    public ConnectionFragment$FragmentOwnerProvider (w fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public Object invoke() {
        return this.fragment;
    }
}
