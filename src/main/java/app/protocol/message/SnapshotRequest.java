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
 * Request carrying part index, part count and resend flag as clear bytes ahead of an encrypted image
 * block.
 */
public final class SnapshotRequest extends Packet {

    public final short partIndex;
    public final short partCount;
    public final byte resend;
    public final byte[] imageData;

    public SnapshotRequest(VemAddress sender, VemAddress receiver, short partIndex, short partCount, byte resend, byte flags, byte[] imgData, Cipher cipher) {
        // Payload is partIndex and partCount at two bytes each, resend, flags, then the image
        // bytes; flags is not kept as a field.
        super(MessageType.SNAPSHOT_REQUEST, (byte) 2, (byte) 3, sender, receiver, ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(AndroidVersionUtils.shortToBytes(partIndex), AndroidVersionUtils.shortToBytes(partCount)), resend), flags), imgData), null);
        this.partIndex = partIndex;
        this.partCount = partCount;
        this.resend = resend;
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
        // Part index (22-23), part count (24-25), resend (26) and flags (27) lie before the
        // 192-byte encrypted block at 28-219 and are read unencrypted.
        byte[] decryptedData = cipher.doFinal(buffer, 28, 192);
        VemAddress.AddressDecoder companion = VemAddress.decoder;
        // imageData holds the whole decrypted block.
        return new SnapshotRequest(ByteReader.readAddress(4, 12, buffer, companion), ByteReader.readAddress(13, 21, buffer, companion), AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(buffer, new IntRange(22, 23))), AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(buffer, new IntRange(24, 25))), buffer[26], buffer[27], decryptedData, null);
    }
}
