/*
 * Supplies the ViewModelProvider.Factory used to build a view model. The owner held in the lazy is
 * asked for its default factory first, and this fragment's own default factory is used when the
 * owner has none. The owner is read through the shared lazy, so the function that produces it runs
 * at most once for that lazy rather than on every call.
 */
package ru.solnorix.vdv.ui.main.settings;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DefaultFactoryProvider extends Lambda implements Function0 {
    public final Fragment ownerFragment;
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

        ViewModelProvider.Factory factory;
        if (factoryOwner != null) {
            factory = factoryOwner.getDefaultViewModelProviderFactory();
            if (factory != null) {
                return factory;
            }
        }

        // Reached when the owner does not implement HasDefaultViewModelProviderFactory or returns
        // a null factory. The fragment's factory is checked for null before it is returned.
        factory = this.ownerFragment.getDefaultViewModelProviderFactory();
        Intrinsics.checkNotNullExpressionValue(factory, "(owner as? HasDefaultVie…tViewModelProviderFactory");
        return factory;
    }

    public DefaultFactoryProvider(Fragment ownerFragment, Lazy lazyOwner) {
        super(0);
        this.ownerFragment = ownerFragment;
        this.lazyOwner = lazyOwner;
    }
}
