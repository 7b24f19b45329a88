/*
 * Builds an outgoing ABONENT_ADMIN_RESULT packet whose payload is the single result byte, with
 * 0x01 and 0x04 as its byte fields.
 */
package app.net.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

public final class AbonentAdminResultMessage extends Packet {
    public AbonentAdminResultMessage(VemAddress sender, VemAddress receiver, byte result) {
        super(MessageType.ABONENT_ADMIN_RESULT, (byte)0x01, (byte)0x04, sender, receiver, new byte[] {result}, null, 64);
    }
}
