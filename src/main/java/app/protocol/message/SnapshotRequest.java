package app.protocol.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.support.ByteReader;
import app.util.AndroidVersionUtils;
import kotlin.collections.ArraysKt;
import kotlin.ranges.IntRange;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Request carrying image dimensions and format as clear bytes ahead of an encrypted image block.
 */
public final class SnapshotRequest extends Packet {

    public final short width;
    public final short height;
    public final byte format;
    public final byte[] imageData;

    public SnapshotRequest(VemAddress sender, VemAddress receiver, short width, short height, byte format, byte flags, byte[] imgData, Cipher cipher) {
        // Payload is width and height at two bytes each, format, flags, then the image bytes;
        // flags is not kept as a field.
        super(MessageType.SNAPSHOT_REQUEST, (byte) 2, (byte) 3, sender, receiver, ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(AndroidVersionUtils.shortToBytes(width), AndroidVersionUtils.shortToBytes(height)), format), flags), imgData), null);
        this.width = width;
        this.height = height;
        this.format = format;
        this.imageData = imgData;
    }

    /**
     * Requires a non-null cipher. The frame is at least 221 bytes, with the checksum at 220.
     */
    public static final SnapshotRequest parse(byte[] buffer, Cipher cipher) throws ChecksumException, BadPaddingException, IOException, VemAddress.MalformedDataException, IllegalBlockSizeException, WrongLengthException {
        if (buffer.length < 221) {
            throw new WrongLengthException(221, buffer.length);
        }
        // XOR of all bytes before the checksum byte must equal it
        byte checksum = 0;
        for (int i = 0; i < 220; i++) {
            checksum = (byte) (checksum ^ buffer[i]);
        }
        if (checksum != buffer[220]) {
            throw new ChecksumException(buffer[220], checksum, buffer);
        }
        // Width (22-23), height (24-25), format (26) and flags (27) lie before the 192-byte
        // encrypted block at 28-219 and are read unencrypted.
        byte[] decryptedData = cipher.doFinal(buffer, 28, 192);
        VemAddress.AddressDecoder companion = VemAddress.decoder;
        // imageData holds the whole decrypted block.
        return new SnapshotRequest(ByteReader.readAddress(4, 12, buffer, companion), ByteReader.readAddress(13, 21, buffer, companion), AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(buffer, new IntRange(22, 23))), AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(buffer, new IntRange(24, 25))), buffer[26], buffer[27], decryptedData, null);
    }
}
