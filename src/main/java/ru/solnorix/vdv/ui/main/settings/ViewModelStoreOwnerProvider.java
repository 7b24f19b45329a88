/*
 * Invokes the wrapped provider and casts its result to ViewModelStoreOwner, so a provider that
 * returns any other type fails with ClassCastException here.
 */
package ru.solnorix.vdv.ui.main.settings;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreOwnerProvider extends Lambda implements Function0 {
    public final Function0 ownerProvider;

    @Override
    public Object invoke() {
        return (ViewModelStoreOwner)this.ownerProvider.invoke();
    }

    public ViewModelStoreOwnerProvider(Function0 ownerProvider) {
        super(0);
        this.ownerProvider = ownerProvider;
    }
}
