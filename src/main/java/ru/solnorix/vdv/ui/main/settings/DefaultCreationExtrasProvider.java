package ru.solnorix.vdv.ui.main.settings;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies creation extras for the view model. The result is never null.
 */
public final class DefaultCreationExtrasProvider extends Lambda implements Function0 {
    public final Lazy lazyOwner;
    public final Function0 extrasProducer;

    @Override
    public Object invoke() {
        // A caller's own producer is asked first; the owner's defaults only stand in for it.
        Object produced = this.extrasProducer == null ? null : this.extrasProducer.invoke();
        if (produced != null) return produced;
        ViewModelStoreOwner owner = (ViewModelStoreOwner) this.lazyOwner.getValue();
        HasDefaultViewModelProviderFactory factoryOwner;
        if (owner instanceof HasDefaultViewModelProviderFactory) {
            factoryOwner = (HasDefaultViewModelProviderFactory)owner;
        } else {
            factoryOwner = null;
        }

        CreationExtras extras = factoryOwner != null ? factoryOwner.getDefaultViewModelCreationExtras() : null;
        // Owners without a default factory, or with null default extras, fall back to
        // CreationExtras.Empty.
        return extras == null ? CreationExtras.Empty.INSTANCE : extras;
    }

    public DefaultCreationExtrasProvider(Function0 extrasProducer, Lazy lazyOwner) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.lazyOwner = lazyOwner;
    }
}
