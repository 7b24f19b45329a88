/*
 * Builds an outgoing ABONENT_ADMIN_RND_RESULT packet whose payload is the result int converted by
 * intToBytes, with 0x03 and 0x04 as its byte fields.
 */
package app.net.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

import static app.util.AndroidVersionUtils.intToBytes;

public final class AbonentAdminRndResultMessage extends Packet {
    public AbonentAdminRndResultMessage(VemAddress sender, VemAddress receiver, int result) {
        super(MessageType.ABONENT_ADMIN_RND_RESULT, (byte)0x03, (byte)0x04, sender, receiver, intToBytes(result), null, 64);
    }
}
