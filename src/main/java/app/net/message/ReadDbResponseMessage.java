/*
 * Builds READ_DB_RESPONSE packets whose payload is an error code, a position and a data part, and
 * parses received frames of at least 203 bytes. parse verifies the XOR checksum over indexes 0 to
 * 201 before decrypting, so a corrupted frame never reaches the cipher. It then decrypts indexes
 * 26 to 201 with the caller's Cipher and rebuilds the message with the plaintext as its part.
 */
package app.net.message;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.support.ByteReader;
import kotlin.collections.ArraysKt;
import kotlin.ranges.IntRange;

import static app.util.AndroidVersionUtils.bytesToShort;
import static app.util.AndroidVersionUtils.shortToBytes;
import static kotlin.collections.ArraysKt.sliceArray;

public final class ReadDbResponseMessage extends Packet {
    public ReadDbResponseMessage(VemAddress sender, VemAddress receiver, short errorCode, short position, byte[] part, Cipher cipher) {
        // The payload order is error code bytes, then position bytes, then the part, which parse
        // reads back from indexes 22, 24 and 26.
        super(MessageType.READ_DB_RESPONSE, (byte) 0x01, (byte) 0x04, sender, receiver,
                ArraysKt.plus(ArraysKt.plus(shortToBytes(errorCode), shortToBytes(position)), part), null, 64);
    }

    /**
     * The cipher must already be initialised for decryption; padding or block-size failures from
     * doFinal propagate as the declared exceptions.
     */
    public static final ReadDbResponseMessage parse(byte[] buffer, Cipher cipher) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
        // 203 bytes is 26 leading bytes, 176 encrypted bytes ending at index 201 (26 + 176 = 202),
        // and the checksum at index 202.
        if (buffer.length < 203) {
            throw new WrongLengthException(203, buffer.length);
        }

        // XOR checksum over the frame, stored in the byte after it
        byte checksum = 0;
        for (int i = 0; i < 202; i++) {
            checksum = (byte) (buffer[i] ^ checksum);
        }

        if (checksum != buffer[202]) {
            throw new ChecksumException(buffer[202], checksum, buffer);
        }

        // The encrypted part follows the two 16-bit header fields
        byte[] decryptedData = cipher.doFinal(buffer, 26, 176);
        VemAddress sender = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        short errorCode = bytesToShort(sliceArray(buffer, new IntRange(22, 23)));
        short position = bytesToShort(sliceArray(buffer, new IntRange(24, 25)));
        // The part handed on is the decrypted data, so the rebuilt message holds plaintext rather
        // than the received ciphertext.
        return new ReadDbResponseMessage(sender, receiver, errorCode, position, decryptedData, null);
    }
}
