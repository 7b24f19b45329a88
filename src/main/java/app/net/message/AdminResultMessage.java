/*
 * Builds ADMIN_RESULT packets carrying one result byte and parses them from received frames. parse
 * needs at least 24 bytes and checks the XOR of indexes 0 to 22 against index 23. It then reads
 * both addresses and takes the result from index 22, the only payload byte.
 */
package app.net.message;

import java.io.IOException;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.support.ByteReader;

public final class AdminResultMessage extends Packet {
    public AdminResultMessage(VemAddress sender, VemAddress receiver, byte result) {
        super(MessageType.ADMIN_RESULT, (byte) 0x01, (byte) 0x04, sender, receiver, new byte[]{result}, null, 64);
    }

    public static final AdminResultMessage parse(byte[] buffer) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException {
        // Longer buffers pass; anything after index 23 is ignored.
        if (buffer.length < 24) {
            throw new WrongLengthException(24, buffer.length);
        }

        // XOR checksum over the frame, stored in the byte after it
        byte checksum = 0;
        for (int i = 0; i < 23; i++) {
            checksum = (byte) (buffer[i] ^ checksum);
        }

        if (checksum != buffer[23]) {
            throw new ChecksumException(buffer[23], checksum, buffer);
        }

        VemAddress sender = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        // The result byte sits between the receiver address and the checksum, so a corrupted
        // result is caught by the checksum test above.
        return new AdminResultMessage(sender, receiver, buffer[22]);
    }
}
