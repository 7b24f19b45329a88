/*
 * Builds an ABONENT_TOKEN_RESEND packet with fixed number 3 and id 1 that sends one chunk of a
 * token. The chunk count, chunk index and total token size travel with it. The constructor joins
 * the fields into one payload with ArraysKt.plus, and padToken makes sure the token part is never
 * shorter than 128 bytes.
 */
package app.message.abonent;

import app.util.AndroidVersionUtils;
import kotlin.collections.ArraysKt;
import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

public final class TokenResendMessage extends Packet {
    public TokenResendMessage(VemAddress sender, VemAddress receiver, Packet.DeviceType callingType, byte n0, byte chunkCount, byte chunkIndex, short tokenSize, byte[] token) {
        // Payload order: calling type code, n0, chunkCount, chunkIndex, the encoded tokenSize, then
        // the token padded to at least 128 bytes.
        super(MessageType.ABONENT_TOKEN_RESEND, (byte) 3, (byte) 1, sender, receiver, ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(new byte[]{callingType.code}, n0), chunkCount), chunkIndex), AndroidVersionUtils.shortToBytes(tokenSize)), padToken(token)), null, 64);
        Intrinsics.checkNotNullParameter(sender, "sender");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        Intrinsics.checkNotNullParameter(callingType, "callingType");
        Intrinsics.checkNotNullParameter(token, "token");
    }

    // Tokens shorter than 128 bytes are zero-padded to 128 bytes
    private static byte[] padToken(byte[] token) {
        // For example, a 100-byte token gives a new 128-byte array with the token in bytes 0–99
        // and zeros in 100–127. A token of 128 bytes or more is returned as the same array, so the
        // payload then grows with the token's length.
        if (token.length < 128) {
            byte[] newToken = new byte[128];
            int i = 0;
            while (i < 128) {
                newToken[i] = 0;
                i++;
            }
            // The copy runs only when the token is shorter than 128 bytes, so it always fits
            // inside the new array.
            System.arraycopy(token, 0, newToken, 0, token.length);
            return newToken;
        }
        return token;
    }
}
