/*
 * Returns the fragment it was built with each time it is invoked; ConnectionFragment passes itself
 * here, making it the owner its view model resolves.
 */
package ru.solnorix.vdv.ui.main.settings.connection;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FragmentOwnerProvider extends Lambda implements Function0 {
    public final Fragment fragment;

    public FragmentOwnerProvider (Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public Object invoke() {
        return this.fragment;
    }
}
