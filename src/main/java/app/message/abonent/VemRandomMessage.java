package app.message.abonent;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import e.p.g_2;
import e.t.b.Intrinsics;

public final class VemRandomMessage extends Packet {
    public final int random;

    public VemRandomMessage(VemAddress sender, VemAddress receiver, Packet.DeviceType callingType, int random) {
        // The payload is the calling type code, then the encoded random. The int is also kept in
        // the field.
        super(MessageType.ABONENT_VEM_RND, (byte) 2, (byte) 3, sender, receiver, g_2.D(new byte[]{callingType.code}, c.c.a.c.a.o1(random)), null, 64);
        Intrinsics.e(sender, "sender");
        Intrinsics.e(receiver, "receiver");
        Intrinsics.e(callingType, "callingType");
        this.random = random;
    }
}
