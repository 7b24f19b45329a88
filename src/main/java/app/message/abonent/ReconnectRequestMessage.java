/*
 * Builds an ABONENT_RECONNECT_REQUEST packet with fixed number 1 and id 3, whose entire payload is
 * the single resendOrRecaptcha byte the caller passes.
 */
package app.message.abonent;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

public final class ReconnectRequestMessage extends Packet {
    public ReconnectRequestMessage(VemAddress sender, VemAddress receiver, byte resendOrRecaptcha) {
        super(MessageType.ABONENT_RECONNECT_REQUEST, (byte) 1, (byte) 3, sender, receiver, new byte[]{resendOrRecaptcha}, null, 64);
        Intrinsics.checkNotNullParameter(sender, "sender");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
    }
}
