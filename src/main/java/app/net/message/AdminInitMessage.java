/*
 * Builds an outgoing ADMIN_INIT packet that has no payload and passes 96 rather than 64 as the
 * last constructor argument.
 */
package app.net.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

public final class AdminInitMessage extends Packet {
    public AdminInitMessage(VemAddress sender, VemAddress receiver) {
        super(MessageType.ADMIN_INIT, (byte) 0x04, (byte) 0x01, sender, receiver, null, null, 96);
    }
}
