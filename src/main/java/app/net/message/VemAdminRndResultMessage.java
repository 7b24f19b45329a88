/*
 * Builds an outgoing VEM_ADMIN_RND_RESULT packet whose payload is the result int converted by
 * intToBytes, with 0x02 and 0x04 as its byte fields.
 */
package app.net.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

import static app.util.AndroidVersionUtils.intToBytes;

public final class VemAdminRndResultMessage extends Packet {
    public VemAdminRndResultMessage(VemAddress sender, VemAddress receiver, int result) {
        super(MessageType.VEM_ADMIN_RND_RESULT, (byte)0x02, (byte)0x04, sender, receiver, intToBytes(result), null, 64);
    }
}
