/*
 * Builds an outgoing VEM_ADMIN_RND_REQUEST packet carrying the int converted by intToBytes, with
 * 0x04 and 0x02 as its byte fields.
 */
package app.net.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

import static app.util.AndroidVersionUtils.intToBytes;

public final class VemAdminRndRequestMessage extends Packet {
    public VemAdminRndRequestMessage(VemAddress sender, VemAddress receiver, int rnd) {
        super(MessageType.VEM_ADMIN_RND_REQUEST, (byte)0x04, (byte)0x02, sender, receiver, intToBytes(rnd), null, 64);
    }
}
