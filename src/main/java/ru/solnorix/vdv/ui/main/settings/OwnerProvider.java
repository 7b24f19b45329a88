/*
 * Returns the fragment it was built with and roots the owner chain, so the view model is scoped to
 * that fragment.
 */
package ru.solnorix.vdv.ui.main.settings;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

final class OwnerProvider extends Lambda implements Function0 {
    final Fragment fragment;

    OwnerProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @NotNull
    public final Fragment invoke() {
        return this.fragment;
    }
}
