package app.support;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import java.util.Arrays;

import app.protocol.VemAddress;
import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;

/**
 * Reads fixed byte ranges out of a packet buffer (both ends inclusive), plus two small shared
 * helpers of the generated code.
 */
public final class ByteReader {

    private ByteReader() {
    }

    public static VemAddress readAddress(int from, int to, byte[] buffer, VemAddress.AddressDecoder decoder)
            throws VemAddress.MalformedDataException {
        return decoder.decode(readBytes(from, to, buffer));
    }

    public static byte[] readBytes(int from, int to, byte[] buffer) {
        return Arrays.copyOfRange(buffer, from, to + 1);
    }

    public static StringBuilder startBuilder(String text) {
        return new StringBuilder().append(text);
    }

    // The view model store of the lazily created owner.
    public static ViewModelStore resolve(Lazy owner, String message) {
        ViewModelStore store = ((ViewModelStoreOwner) owner.getValue()).getViewModelStore();
        Intrinsics.checkNotNullExpressionValue(store, message);
        return store;
    }
}
