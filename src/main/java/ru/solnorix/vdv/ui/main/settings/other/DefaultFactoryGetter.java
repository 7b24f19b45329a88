/*
 * Chooses the ViewModelProvider.Factory used to build the fragment's view model. It reads the
 * shared Lazy store owner. If that owner implements HasDefaultViewModelProviderFactory and returns
 * a factory, that factory is used. Otherwise it falls back to the fragment's own default factory.
 */
package ru.solnorix.vdv.ui.main.settings.other;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DefaultFactoryGetter extends Lambda implements Function0 {
    public final Fragment fragment;
    /**
     * The same Lazy is handed to the store and extras getters, so all three work with one owner
     * instance.
     */
    public final Lazy owner;

    public final Object invoke() {
        ViewModelStoreOwner storeOwner = (ViewModelStoreOwner) this.owner.getValue();
        ViewModelProvider.Factory factory = null;
        HasDefaultViewModelProviderFactory factoryOwner;
        // Only an owner that is also a HasDefaultViewModelProviderFactory can supply a factory.
        if (storeOwner instanceof HasDefaultViewModelProviderFactory) {
            factoryOwner = (HasDefaultViewModelProviderFactory) storeOwner;
        } else {
            factoryOwner = null;
        }

        if (factoryOwner != null) {
            factory = factoryOwner.getDefaultViewModelProviderFactory();
        }
        // Reached when the owner has no default factory or it is null.
        if (factory == null)
            factory = this.fragment.getDefaultViewModelProviderFactory();

        // Throws NullPointerException if both sources gave null, so the caller never receives a
        // null factory.
        Intrinsics.checkNotNullExpressionValue(factory,
                "(owner as? HasDefaultVie\u2026tViewModelProviderFactory");
        return factory;
    }

    public DefaultFactoryGetter(Fragment fragment, Lazy owner) {
        super(0);
        this.fragment = fragment;
        this.owner = owner;
    }
}
