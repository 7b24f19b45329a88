/*
 * Builds an ABONENT_KEEP_ALIVE packet with no payload, taking its number and id from the caller
 * rather than fixing them as most sibling messages do.
 */
package app.message.abonent;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

public final class KeepAliveMessage extends Packet {
    public KeepAliveMessage(VemAddress sender, VemAddress receiver, byte number, byte id) {
        super(MessageType.ABONENT_KEEP_ALIVE, number, id, sender, receiver, null, null, 96);
        Intrinsics.checkNotNullParameter(sender, "sender");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
    }
}
