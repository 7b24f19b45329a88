/*
 * Returns the fragment it was built with on every call, so that fragment becomes the source for
 * the view model store owner.
 */
package ru.solnorix.vdv.ui.main.settings;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class OwnerFragmentProvider extends Lambda implements Function0 {
    public final Fragment ownerFragment;

    @Override
    public Object invoke() {
        return this.ownerFragment;
    }

    public OwnerFragmentProvider(Fragment fragment) {
        super(0);
        this.ownerFragment = fragment;
    }
}
