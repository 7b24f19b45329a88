package app.message.abonent;

import app.util.AndroidVersionUtils;
import kotlin.collections.ArraysKt;
import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

public final class TokenResendResponseMessage extends Packet {
    public final byte status;

    public TokenResendResponseMessage(VemAddress sender, VemAddress receiver, Packet.DeviceType callingType, byte chunkCount, byte chunkIndex, short tokenSize, byte status) {
        // Payload order: calling type code, chunkCount, chunkIndex, encoded tokenSize, then status
        // last. Unlike the request, there is no leading n0 and no token.
        super(MessageType.TOKEN_RESEND_RESPONSE, (byte) 1, (byte) 3, sender, receiver, ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(new byte[]{callingType.code}, chunkCount), chunkIndex), AndroidVersionUtils.shortToBytes(tokenSize)), status), null, 64);
        Intrinsics.checkNotNullParameter(sender, "sender");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        Intrinsics.checkNotNullParameter(callingType, "callingType");
        this.status = status;
    }
}
