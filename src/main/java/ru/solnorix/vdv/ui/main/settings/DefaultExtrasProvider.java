package ru.solnorix.vdv.ui.main.settings;


import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.Lazy;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies creation extras for the view model from the shared owner.
 * A producer the caller passes, when it yields extras, comes before the owner.
 */
final class DefaultExtrasProvider extends Lambda implements Function0 {
    final Lazy owner;
    final Function0 extrasProducer;

    DefaultExtrasProvider(Function0 extrasProducer, Lazy owner) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.owner = owner;
    }

    @NotNull
    public final CreationExtras invoke() {
        // A caller's own producer is asked first; the owner's defaults only stand in for it.
        Object produced = this.extrasProducer == null ? null : this.extrasProducer.invoke();
        if (produced != null) return (CreationExtras) produced;
        ViewModelStoreOwner storeOwner = (ViewModelStoreOwner) this.owner.getValue();
        // Only owners implementing HasDefaultViewModelProviderFactory carry default extras.
        boolean hasDefaults = storeOwner instanceof HasDefaultViewModelProviderFactory;

        CreationExtras extras = null;
        HasDefaultViewModelProviderFactory defaultsOwner;
        if (hasDefaults) {
            defaultsOwner = (HasDefaultViewModelProviderFactory)storeOwner;
        } else {
            defaultsOwner = null;
        }

        if (defaultsOwner != null) {
            extras = defaultsOwner.getDefaultViewModelCreationExtras();
        }

        // Never returns null. An owner without that interface, or one returning null extras,
        // yields CreationExtras.Empty.
        return extras == null ? CreationExtras.Empty.INSTANCE : extras;
    }
}
