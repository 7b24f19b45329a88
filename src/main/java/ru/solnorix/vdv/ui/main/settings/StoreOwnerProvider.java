/*
 * Adapts any producer to a ViewModelStoreOwner by casting its result. A producer whose result is
 * not an owner throws ClassCastException when first invoked.
 */
package ru.solnorix.vdv.ui.main.settings;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

final class StoreOwnerProvider extends Lambda implements Function0 {
    final Function0 ownerProvider;

    StoreOwnerProvider(Function0 ownerProvider) {
        super(0);
        this.ownerProvider = ownerProvider;
    }

    @NotNull
    public final ViewModelStoreOwner invoke() {
        return (ViewModelStoreOwner)this.ownerProvider.invoke();
    }
}
