package app.message.abonent;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import e.p.g_2;
import e.t.b.Intrinsics;

public final class TokenResendMessage extends Packet {
    public TokenResendMessage(VemAddress sender, VemAddress receiver, Packet.DeviceType callingType, byte n0, byte n1, byte n2, short commandId, byte[] token) {
        // Payload order: calling type code, n0, n1, n2, the encoded commandId, then the token
        // padded to at least 128 bytes.
        super(MessageType.ABONENT_TOKEN_RESEND, (byte) 3, (byte) 1, sender, receiver, g_2.D(g_2.D(g_2.C(g_2.C(g_2.C(new byte[]{callingType.code}, n0), n1), n2), c.c.a.c.a.q1(commandId)), padToken(token)), null, 64);
        Intrinsics.e(sender, "sender");
        Intrinsics.e(receiver, "receiver");
        Intrinsics.e(callingType, "callingType");
        Intrinsics.e(token, "token");
    }

    // Tokens shorter than 128 bytes are zero-padded to 128 bytes
    private static byte[] padToken(byte[] token) {
        if (token.length < 128) {
            byte[] newToken = new byte[128];
            int i = 0;
            while (i < 128) {
                newToken[i] = 0;
                i++;
            }
            System.arraycopy(token, 0, newToken, 0, token.length);
            return newToken;
        }
        // Tokens of 128 bytes or more are sent whole and never truncated. A 100-byte token gains
        // 28 trailing zeros.
        return token;
    }
}
