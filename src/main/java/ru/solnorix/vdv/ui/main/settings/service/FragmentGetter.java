/*
 * Returns the stored fragment on every call; wrapped in StoreOwnerGetter, it makes the fragment
 * the owner of its own view model.
 */
package ru.solnorix.vdv.ui.main.settings.service;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FragmentGetter extends Lambda implements Function0 {
    public final Fragment fragment;

    public final Object invoke() {
        return this.fragment;
    }

    public FragmentGetter(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }
}
