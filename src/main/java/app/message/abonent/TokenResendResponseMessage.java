package app.message.abonent;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import e.p.g_2;
import e.t.b.Intrinsics;

public final class TokenResendResponseMessage extends Packet {
    public final byte status;

    public TokenResendResponseMessage(VemAddress sender, VemAddress receiver, Packet.DeviceType callingType, byte n0, byte n1, short commandId, byte status) {
        // Payload order: calling type code, n0, n1, encoded commandId, then status last. Unlike
        // the request, there is no n2 and no token.
        super(MessageType.TOKEN_RESEND_RESPONSE, (byte) 1, (byte) 3, sender, receiver, g_2.C(g_2.D(g_2.C(g_2.C(new byte[]{callingType.code}, n0), n1), c.c.a.c.a.q1(commandId)), status), null, 64);
        Intrinsics.e(sender, "sender");
        Intrinsics.e(receiver, "receiver");
        Intrinsics.e(callingType, "callingType");
        this.status = status;
    }
}
