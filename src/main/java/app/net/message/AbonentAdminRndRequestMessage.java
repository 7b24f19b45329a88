/*
 * Builds an outgoing ABONENT_ADMIN_RND_REQUEST packet carrying an int converted by intToBytes, and
 * keeps that int for callers.
 */
package app.net.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

import static app.util.AndroidVersionUtils.intToBytes;

public final class AbonentAdminRndRequestMessage extends Packet {
    /**
     * Holds the value as given, so readers need not decode the payload bytes back into an int.
     */
    public final int rnd;

    public AbonentAdminRndRequestMessage(VemAddress sender, VemAddress receiver, int rnd) {
        super(MessageType.ABONENT_ADMIN_RND_REQUEST, (byte)0x04, (byte)0x03, sender, receiver, intToBytes(rnd), null, 64);
        this.rnd = rnd;
    }
}
