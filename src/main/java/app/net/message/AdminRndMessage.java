/*
 * Builds an outgoing ADMIN_RND packet whose payload is the int converted by intToBytes, with 0x01
 * and 0x04 as its byte fields.
 */
package app.net.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

import static app.util.AndroidVersionUtils.intToBytes;

public final class AdminRndMessage extends Packet {
    public AdminRndMessage(VemAddress sender, VemAddress receiver, int rnd) {
        super(MessageType.ADMIN_RND, (byte) 0x01, (byte) 0x04, sender, receiver, intToBytes(rnd), null, 64);
    }
}
