package ru.solnorix.vdv.ui.main.settings.service;

import app.support.ByteReader;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreGetter extends Lambda implements Function0 {
    public final Lazy owner;

    public final Object invoke() {
        // Passes the shared owner and the text "owner.viewModelStore" to ByteReader.resolve, and returns the result
        // unchanged.
        return ByteReader.resolve(this.owner, "owner.viewModelStore");
    }

    public ViewModelStoreGetter(Lazy owner) {
        super(0);
        this.owner = owner;
    }
}
