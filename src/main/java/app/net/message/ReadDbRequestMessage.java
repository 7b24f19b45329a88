/*
 * Builds READ_DB_REQUEST packets carrying a 16-bit position and parses them from received frames.
 * The constructor turns the position into bytes with shortToBytes. parse requires 25 bytes and
 * checks the XOR of indexes 0 to 23 against index 24. It then reads the addresses and converts
 * indexes 22 and 23 back with bytesToShort.
 */
package app.net.message;

import java.io.IOException;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.support.ByteReader;
import kotlin.ranges.IntRange;

import static app.util.AndroidVersionUtils.bytesToShort;
import static app.util.AndroidVersionUtils.shortToBytes;
import static kotlin.collections.ArraysKt.sliceArray;

public final class ReadDbRequestMessage extends Packet {
    public ReadDbRequestMessage(VemAddress sender, VemAddress receiver, short position) {
        super(MessageType.READ_DB_REQUEST, (byte) 0x04, (byte) 0x01, sender, receiver, shortToBytes(position), null, 64);
    }

    public static final ReadDbRequestMessage parse(byte[] buffer) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException {
        if (buffer.length < 25) {
            // A 25-byte frame is the 22 bytes before the position, the two position bytes and the
            // checksum byte.
            throw new WrongLengthException(25, buffer.length);
        }

        // XOR checksum over the frame, stored in the byte after it
        byte checksum = 0;
        for (int i = 0; i < 24; i++) {
            checksum = (byte) (buffer[i] ^ checksum);
        }

        if (checksum != buffer[24]) {
            throw new ChecksumException(buffer[24], checksum, buffer);
        }

        VemAddress sender = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        // The inclusive range 22..23 yields exactly the two bytes bytesToShort converts, in
        // whatever byte order that helper defines.
        short position = bytesToShort(sliceArray(buffer, new IntRange(22, 23)));
        return new ReadDbRequestMessage(sender, receiver, position);
    }
}
