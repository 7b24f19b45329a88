/*
 * Supplies the ViewModelStore for the lazy view model by passing the shared owner lazy and a path
 * string to ByteReader.resolve and casting the result; a result of another type fails with
 * ClassCastException.
 */
package ru.solnorix.vdv.ui.main.settings;

import androidx.lifecycle.ViewModelStore;

import app.support.ByteReader;

import kotlin.Lazy;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class ViewModelStoreProvider extends Lambda implements Function0 {
    public final Lazy owner;

    public ViewModelStoreProvider(Lazy owner) {
        super(0);
        this.owner = owner;
    }

    @NotNull
    public final ViewModelStore invoke() {
        return (ViewModelStore) ByteReader.resolve(this.owner, "owner.viewModelStore");
    }
}
