/*
 * Builds an ABONENT_RESULT packet whose number and id come from the caller and whose two-byte
 * payload is the calling type code followed by the result code.
 */
package app.message.abonent;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

public final class ResultMessage extends Packet {
    /**
     * Holds the same value as the second payload byte, so it can be read without slicing the
     * payload.
     */
    public final byte resultCode;

    public ResultMessage(VemAddress sender, VemAddress receiver, byte number, byte id, Packet.DeviceType callingType, byte resultCode) {
        super(MessageType.ABONENT_RESULT, number, id, sender, receiver, new byte[]{callingType.code, resultCode}, null, 64);
        Intrinsics.checkNotNullParameter(sender, "sender");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        Intrinsics.checkNotNullParameter(callingType, "callingType");
        this.resultCode = resultCode;
    }
}
