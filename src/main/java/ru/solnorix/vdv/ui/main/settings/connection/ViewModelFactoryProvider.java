/*
 * Supplies the ViewModelProvider.Factory used to create a view model. invoke resolves the lazy
 * owner, takes that owner's default factory when it offers one and otherwise falls back to the
 * fragment's default factory. As a Kotlin Function0, it is called by the view model lazy whenever
 * that lazy needs a factory.
 */
package ru.solnorix.vdv.ui.main.settings.connection;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Prefers the owner's factory when the owner has a default one. Otherwise it uses the
 * fragment's own. A null result from both throws NullPointerException at the not-null check.
 */
public final class ViewModelFactoryProvider extends Lambda implements Function0 {
    public final Fragment fragment;
    public final Lazy lazyOwner;

    public ViewModelFactoryProvider(Fragment fragment, Lazy lazyOwner) {
        super(0);
        this.fragment = fragment;
        this.lazyOwner = lazyOwner;
    }

    @Override
    public Object invoke() {
        // The Lazy resolves the owner on its first getValue; later calls return the same object.
        ViewModelStoreOwner owner = (ViewModelStoreOwner) this.lazyOwner.getValue();
        HasDefaultViewModelProviderFactory defaultViewModelProviderFactory = owner instanceof HasDefaultViewModelProviderFactory ? (HasDefaultViewModelProviderFactory) owner : null;
        ViewModelProvider.Factory factory = defaultViewModelProviderFactory != null ? defaultViewModelProviderFactory.getDefaultViewModelProviderFactory() : null;
        if (factory == null) {
            // Reached only when the owner does not implement HasDefaultViewModelProviderFactory or
            // returned null as its factory.
            factory = this.fragment.getDefaultViewModelProviderFactory();
        }

        Intrinsics.checkNotNullExpressionValue(factory, "(owner as? HasDefaultVie\u2026tViewModelProviderFactory");
        return factory;
    }
}
