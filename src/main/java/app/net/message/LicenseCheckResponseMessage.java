/*
 * Builds LICENSE_CHECK_RESPONSE packets with a one-byte result and parses them from received
 * frames. parse demands at least 24 bytes and checks the XOR of indexes 0 to 22 against index 23.
 * It reads the sender and receiver, then rebuilds the message with the byte at index 22 as the
 * result.
 */
package app.net.message;

import java.io.IOException;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.support.ByteReader;

public final class LicenseCheckResponseMessage extends Packet {
    public LicenseCheckResponseMessage(VemAddress sender, VemAddress receiver, byte result) {
        super(MessageType.LICENSE_CHECK_RESPONSE, (byte) 0x01, (byte) 0x04, sender, receiver, new byte[]{result}, null, 64);
    }

    public static final LicenseCheckResponseMessage parse(byte[] buffer) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException {
        // Buffers longer than 24 bytes pass, with their trailing bytes ignored.
        if (buffer.length < 24) {
            throw new WrongLengthException(24, buffer.length);
        }

        // XOR checksum over the frame, stored in the byte after it
        byte b = 0;
        for (int i = 0; i < 23; i++) {
            b = (byte) (buffer[i] ^ b);
        }

        if (b != buffer[23]) {
            throw new ChecksumException(buffer[23], b, buffer);
        }

        VemAddress sender = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        // The parsed result goes through the same public constructor used when building a response
        // to send.
        return new LicenseCheckResponseMessage(sender, receiver, buffer[22]);
    }
}
