package ru.solnorix.vdv.ui.main.settings.other;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class StoreOwnerGetter extends Lambda implements Function0 {
    public final Function0 fragmentGetter;

    public final Object invoke() {
        // Casts the wrapped getter's result to ViewModelStoreOwner. Anything else throws ClassCastException here.
        return (ViewModelStoreOwner) this.fragmentGetter.invoke();
    }

    public StoreOwnerGetter(Function0 fragmentGetter) {
        super(0);
        this.fragmentGetter = fragmentGetter;
    }
}
