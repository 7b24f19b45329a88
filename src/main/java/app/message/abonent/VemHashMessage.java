package app.message.abonent;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import e.p.g_2;
import e.t.b.Intrinsics;

public final class VemHashMessage extends Packet {
    public VemHashMessage(VemAddress sender, VemAddress receiver, Packet.DeviceType callingType, byte[] hash) {
        // The payload is the calling type code followed by the hash as given. The hash length is
        // not checked.
        super(MessageType.ABONENT_VEM_HASH, (byte) 3, (byte) 2, sender, receiver, g_2.D(new byte[]{callingType.code}, hash), null, 64);
        Intrinsics.e(sender, "sender");
        Intrinsics.e(receiver, "receiver");
        Intrinsics.e(callingType, "callingType");
        Intrinsics.e(hash, "hash");
    }
}
