/*
 * Builds ADMIN_HASH packets for sending and parses them back from received frames. parse requires
 * at least 55 bytes and verifies the XOR checksum held at index 54. It then reads the sender and
 * receiver addresses and the hash that lies between them and the checksum. The message is rebuilt
 * through the same constructor used for sending.
 */
package app.net.message;

import java.io.IOException;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.support.ByteReader;

public final class AdminHashMessage extends Packet {
    public AdminHashMessage(VemAddress sender, VemAddress receiver, byte[] hash) {
        super(MessageType.ADMIN_HASH, (byte) 0x04, (byte) 0x01, sender, receiver, hash, null, 64);
    }

    public static final AdminHashMessage parse(byte[] buffer) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException {
        // Only a short buffer is rejected; any bytes past index 54 are ignored.
        if (buffer.length < 55) {
            throw new WrongLengthException(55, buffer.length);
        }

        // XOR checksum over the frame, stored in the byte after it
        byte checksum = 0;
        for (int i = 0; i < 54; i++) {
            checksum = (byte) (buffer[i] ^ checksum);
        }

        if (checksum != buffer[54]) {
            throw new ChecksumException(buffer[54], checksum, buffer);
        }

        VemAddress sender = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        // The hash spans indexes 22 to 53, ending just before the checksum byte, so the checksum
        // also covers it.
        byte[] hash = ByteReader.readBytes(22, 53, buffer);
        return new AdminHashMessage(sender, receiver, hash);
    }
}
