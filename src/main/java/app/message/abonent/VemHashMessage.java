/*
 * Builds an ABONENT_VEM_HASH packet with fixed number 3 and id 2 whose payload is the calling type
 * code followed by the hash bytes exactly as given.
 */
package app.message.abonent;

import kotlin.collections.ArraysKt;
import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

public final class VemHashMessage extends Packet {
    public VemHashMessage(VemAddress sender, VemAddress receiver, Packet.DeviceType callingType, byte[] hash) {
        // No length or padding is added, so the payload is hash.length + 1 bytes; a 32-byte hash,
        // for example, gives 33 bytes.
        super(MessageType.ABONENT_VEM_HASH, (byte) 3, (byte) 2, sender, receiver, ArraysKt.plus(new byte[]{callingType.code}, hash), null, 64);
        Intrinsics.checkNotNullParameter(sender, "sender");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        Intrinsics.checkNotNullParameter(callingType, "callingType");
        Intrinsics.checkNotNullParameter(hash, "hash");
    }
}
