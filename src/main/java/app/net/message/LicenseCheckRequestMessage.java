/*
 * Builds LICENSE_CHECK_REQUEST packets from a license string and parses them back. The constructor
 * sends the string's UTF-8 bytes as its payload. parse checks for a minimum length of 31 bytes and
 * for the XOR checksum at index 30. It then reads both addresses and decodes the license field
 * back into a string.
 */
package app.net.message;

import java.io.IOException;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.support.ByteReader;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;

import static kotlin.collections.ArraysKt.sliceArray;

public final class LicenseCheckRequestMessage extends Packet {
    public LicenseCheckRequestMessage(VemAddress sender, VemAddress receiver, String license) {
        super(MessageType.LICENSE_CHECK_REQUEST, (byte) 0x04, (byte) 0x01, sender, receiver, license.getBytes(Charsets.UTF_8), null, 64);
    }

    public static final LicenseCheckRequestMessage parse(byte[] buffer) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException {
        // Longer buffers are accepted and their extra bytes ignored.
        if (buffer.length < 31) {
            throw new WrongLengthException(31, buffer.length);
        }

        // XOR checksum over the frame, stored in the byte after it
        byte b = 0;
        for (int i = 0; i < 30; i++) {
            b = (byte) (buffer[i] ^ b);
        }

        if (b != buffer[30]) {
            throw new ChecksumException(buffer[30], b, buffer);
        }

        VemAddress sender = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        // Kotlin's IntRange is inclusive, so this slice is exactly eight bytes, indexes 22 to 29,
        // ending just before the checksum at 30.
        byte[] licenseBytes = sliceArray(buffer, new IntRange(22, 29));
        return new LicenseCheckRequestMessage(sender, receiver, new String(licenseBytes, Charsets.UTF_8));
    }
}
