/*
 * Builds ADMIN_KEEP_ALIVE packets and parses them from received frames. Its two byte fields come
 * from the caller rather than being fixed, and it carries no payload. parse therefore only checks
 * the length and checksum before reading the sender, the receiver and those two bytes.
 */
package app.net.message;

import java.io.IOException;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.support.ByteReader;

public final class AdminKeepAliveMessage extends Packet {
    public AdminKeepAliveMessage(VemAddress sender, VemAddress receiver, byte availableMessages, byte status) {
        super(MessageType.ADMIN_KEEP_ALIVE, availableMessages, status, sender, receiver, null, null, 96);
    }

    public static final AdminKeepAliveMessage parse(byte[] buffer) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException {
        // A 23-byte frame is the minimum: 22 bytes covered by the checksum, plus the checksum byte
        // itself. Longer buffers pass with their extra bytes ignored.
        if (buffer.length < 23) {
            throw new WrongLengthException(23, buffer.length);
        }

        // XOR checksum over the frame, stored in the byte after it
        byte checksum = 0;
        for (int i = 0; i < 22; i++) {
            checksum = (byte) (buffer[i] ^ checksum);
        }

        if (checksum != buffer[22]) {
            throw new ChecksumException(buffer[22], checksum, buffer);
        }

        VemAddress sender = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        // Index 2 becomes availableMessages and index 3 becomes status, matching the constructor's
        // argument order.
        return new AdminKeepAliveMessage(sender, receiver, buffer[2], buffer[3]);
    }
}
