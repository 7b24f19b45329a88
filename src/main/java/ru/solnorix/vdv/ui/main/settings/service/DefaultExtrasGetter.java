package ru.solnorix.vdv.ui.main.settings.service;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DefaultExtrasGetter extends Lambda implements Function0 {
    public final Lazy owner;
    public final Function0 producer;

    public final Object invoke() {
        // A caller's own producer is asked first; the owner's defaults only stand in for it.
        Object produced = this.producer == null ? null : this.producer.invoke();
        if (produced != null) return produced;
        ViewModelStoreOwner storeOwner = (ViewModelStoreOwner) this.owner.getValue();
        // Only an owner that is also a HasDefaultViewModelProviderFactory is asked for extras.
        HasDefaultViewModelProviderFactory ownerWithDefaults = storeOwner instanceof HasDefaultViewModelProviderFactory ? (HasDefaultViewModelProviderFactory) storeOwner : null;
        CreationExtras extras = null;
        if (ownerWithDefaults != null) {
            extras = ownerWithDefaults.getDefaultViewModelCreationExtras();
        }

        // If the owner has no defaults, or they are null, the result falls back to
        // CreationExtras.Empty.
        if (extras == null) {
            extras = CreationExtras.Empty.INSTANCE;
        }

        return extras;
    }

    public DefaultExtrasGetter(Function0 producer, Lazy owner) {
        super(0);
        this.producer = producer;
        this.owner = owner;
    }
}
