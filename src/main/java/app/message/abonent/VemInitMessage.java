/*
 * Builds an ABONENT_VEM_INIT packet with fixed number 3 and id 2, the same pair the hash message
 * uses, whose payload is only the one calling-type code byte.
 */
package app.message.abonent;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

public final class VemInitMessage extends Packet {
    public VemInitMessage(VemAddress sender, VemAddress receiver, Packet.DeviceType callingType) {
        super(MessageType.ABONENT_VEM_INIT, (byte) 3, (byte) 2, sender, receiver, new byte[]{callingType.code}, null, 64);
        Intrinsics.checkNotNullParameter(sender, "sender");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        Intrinsics.checkNotNullParameter(callingType, "callingType");
    }
}
