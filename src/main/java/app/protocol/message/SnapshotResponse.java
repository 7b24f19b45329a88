/*
 * Builds and parses the snapshot reply, a variable-length frame with a part count at offset 22
 * followed by two bytes per part and then the checksum. parse derives the checksum position from
 * the count, validates the length twice and slices the part bytes; no cipher is involved.
 */
package app.protocol.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.support.ByteReader;
import app.util.AndroidVersionUtils;
import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

import java.io.IOException;

public final class SnapshotResponse extends Packet {
    public SnapshotResponse(VemAddress sender, VemAddress receiver, byte partCount, byte[] parts) {
        super(MessageType.SNAPSHOT_RESPONSE, (byte) 3, (byte) 2, sender, receiver, ArraysKt.plus(new byte[]{partCount}, parts), null);
    }

    public static final SnapshotResponse parse(byte[] buffer) throws ChecksumException, IOException, VemAddress.MalformedDataException, WrongLengthException {
        byte[] parts;
        if (buffer.length < 24) {
            throw new WrongLengthException(24, buffer.length);
        }
        byte checksum = 0;
        byte partCount = buffer[22];
        boolean inRange = true;
        // The byte is signed, so values from 0x80 up read as negative and fall outside 1-20 like 0
        // or 21. Any such count is treated as zero parts, yet the raw partCount is still passed to
        // the constructor.
        if (1 > partCount || partCount >= 21) {
            inRange = false;
        }
        byte validCount = partCount;
        if (!inRange) {
            validCount = 0;
        }
        // Two bytes per part follow the count; the checksum byte comes right after them
        int checksumIndex = (validCount * 2) + 23;
        // The first check of 24 bytes only covers the zero-part case; this one covers the declared
        // parts.
        if (buffer.length < checksumIndex + 1) {
            throw new WrongLengthException(checksumIndex + 1, buffer.length);
        }
        for (int i = 0; i < checksumIndex; i++) {
            checksum = (byte) (checksum ^ buffer[i]);
        }
        if (checksum != buffer[checksumIndex]) {
            throw new ChecksumException(buffer[checksumIndex], checksum, buffer);
        }
        if (validCount > 0) {
            // until excludes checksumIndex, so the slice stops right before the checksum byte.
            parts = ArraysKt.sliceArray(buffer, RangesKt.until(23, checksumIndex));
        } else {
            parts = new byte[0];
        }
        return new SnapshotResponse(ByteReader.readAddress(4, 12, buffer, VemAddress.decoder), ByteReader.readAddress(13, 21, buffer, VemAddress.decoder), partCount, parts);
    }
}
