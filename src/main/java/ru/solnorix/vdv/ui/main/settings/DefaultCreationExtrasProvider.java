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

    @Override
    public Object invoke() {
        ViewModelStoreOwner owner = (ViewModelStoreOwner) this.lazyOwner.getValue();
        HasDefaultViewModelProviderFactory factoryOwner;
        if (owner instanceof HasDefaultViewModelProviderFactory) {
            factoryOwner = (HasDefaultViewModelProviderFactory)owner;
        } else {
            factoryOwner = null;
        }

        CreationExtras extras = factoryOwner != null ? factoryOwner.getDefaultViewModelCreationExtras() : null;
        // Owners without a default factory, or with null default extras, fall back to
        // CreationExtras.Empty. The extrasProducer argument is not stored.
        return extras == null ? CreationExtras.Empty.INSTANCE : extras;
    }

    public DefaultCreationExtrasProvider(Function0 extrasProducer, Lazy lazyOwner) {
        super(0);
        this.lazyOwner = lazyOwner;
    }
}
