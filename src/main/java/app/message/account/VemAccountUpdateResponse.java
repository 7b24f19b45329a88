/*
 * Builds and parses VEM account update responses whose encrypted payload is a commandId followed
 * by one result byte. parse needs a buffer of at least 39 bytes. It compares byte 38 with the XOR
 * of bytes 0–37, then decrypts the 16 bytes at offset 22. It reads commandId and result from that
 * plaintext and the addresses from the clear header. The packet it returns uses a null cipher.
 */
package app.message.account;

import app.support.ByteReader;
import app.util.AndroidVersionUtils;
import kotlin.ranges.IntRange;
import kotlin.collections.ArraysKt;
import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class VemAccountUpdateResponse extends Packet {
    public VemAccountUpdateResponse(VemAddress sender, VemAddress receiver, short commandId, byte result, Cipher cipher) {
        super(MessageType.VEM_ACCOUNT_UPDATE_RESPONSE, (byte) 1, (byte) 4, sender, receiver, ArraysKt.plus(AndroidVersionUtils.shortToBytes(commandId), result), cipher);
        Intrinsics.checkNotNullParameter(sender, "sender");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
    }

    public static final VemAccountUpdateResponse parse(byte[] buffer, Cipher cipher) throws VemAddress.MalformedDataException, Packet.WrongLengthException, Packet.ChecksumException, IOException, BadPaddingException, IllegalBlockSizeException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        Intrinsics.checkNotNullParameter(cipher, "cipher");
        // A buffer below 39 bytes is refused before the checksum loop reads index 38.
        if (buffer.length < 39) {
            throw new Packet.WrongLengthException(39, buffer.length);
        }
        // XOR checksum over the first 38 bytes, stored in byte 38
        byte checksum = 0;
        // XOR over bytes 0–37; three bytes 0xFF, 0x0F and 0xF0 with the rest zero, for example,
        // give 0x00.
        for (byte i = 0; i < 38; i = (byte) (i + 1)) {
            checksum = (byte) (buffer[i] ^ checksum);
        }
        if (checksum != buffer[38]) {
            throw new Packet.ChecksumException(buffer[38], checksum, buffer);
        }
        // The ciphertext is always the 16 bytes at 22–37; any cipher failure propagates as an
        // exception.
        byte[] decryptedData = cipher.doFinal(buffer, 22, 16);
        Intrinsics.checkNotNullExpressionValue(decryptedData, "decryptedData");
        short commandId = AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(decryptedData, new IntRange(0, 1)));
        // With no password field, result follows the two commandId bytes at plaintext byte 2.
        byte result = decryptedData[2];
        // Addresses are read from unencrypted ranges 4–12 and 13–21 of the original buffer.
        VemAddress sender = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        return new VemAccountUpdateResponse(sender, receiver, commandId, result, null);
    }
}
