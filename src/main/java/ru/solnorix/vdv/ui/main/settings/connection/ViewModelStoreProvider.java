/*
 * Supplies the store producer that ConnectionFragment passes to createViewModelLazy: each invoke
 * hands the shared lazy owner and "owner.viewModelStore" to ByteReader.resolve and returns its
 * result.
 */
package ru.solnorix.vdv.ui.main.settings.connection;

import app.support.ByteReader;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreProvider extends Lambda implements Function0 {
    public final Lazy lazyOwner;

    public ViewModelStoreProvider(Lazy lazyOwner) {
        super(0);
        this.lazyOwner = lazyOwner;
    }

    @Override
    public Object invoke() {
        return ByteReader.resolve(this.lazyOwner, "owner.viewModelStore");
    }
}
