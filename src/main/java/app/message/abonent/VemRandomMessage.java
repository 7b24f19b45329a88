/*
 * Builds an ABONENT_VEM_RND packet with fixed number 2 and id 3 whose payload is the calling type
 * code followed by the random int encoded by intToBytes.
 */
package app.message.abonent;

import app.util.AndroidVersionUtils;
import kotlin.collections.ArraysKt;
import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

public final class VemRandomMessage extends Packet {
    /**
     * Keeps the int that was serialized into the payload, so a holder can read it back directly.
     */
    public final int random;

    public VemRandomMessage(VemAddress sender, VemAddress receiver, Packet.DeviceType callingType, int random) {
        super(MessageType.ABONENT_VEM_RND, (byte) 2, (byte) 3, sender, receiver, ArraysKt.plus(new byte[]{callingType.code}, AndroidVersionUtils.intToBytes(random)), null, 64);
        Intrinsics.checkNotNullParameter(sender, "sender");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        Intrinsics.checkNotNullParameter(callingType, "callingType");
        this.random = random;
    }
}
