/*
 * Builds and parses the reply to the call message, with types reversed (3 to 2). Its payload is
 * the calling-type code followed by one byte. parse accepts a frame of at least 39 bytes with a
 * valid checksum, decrypts 16 bytes at offset 22 and reads both values from the decrypted block
 * rather than from the clear buffer.
 */
package app.protocol.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.support.ByteReader;
import kotlin.collections.ArraysKt;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class GoogleAbonentResponse extends Packet {
    public GoogleAbonentResponse(VemAddress sender, VemAddress receiver, Packet.DeviceType callingType, byte payloadByte, Cipher cipher) {
        super(MessageType.GOOGLE_ABONENT_RESPONSE, (byte) 3, (byte) 2, sender, receiver, ArraysKt.plus(new byte[]{callingType.code}, payloadByte), cipher);
    }

    public static final GoogleAbonentResponse parse(byte[] buffer, Cipher cipher) throws ChecksumException, BadPaddingException, IOException, VemAddress.MalformedDataException, IllegalBlockSizeException, WrongLengthException {
        if (buffer.length < 39) {
            throw new WrongLengthException(39, buffer.length);
        }
        // XOR of all bytes before the checksum byte must equal it
        byte checksum = 0;
        for (int i = 0; i < 38; i++) {
            checksum = (byte) (checksum ^ buffer[i]);
        }
        if (checksum != buffer[38]) {
            throw new ChecksumException(buffer[38], checksum, buffer);
        }
        // Unlike the call parser, this path has no clear-byte fallback, so cipher must be non-null
        // or doFinal cannot be called. The block spans 22 to 37, and the checksum sits at 38.
        byte[] decryptedData = cipher.doFinal(buffer, 22, 16);
        VemAddress sender = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        Packet.DeviceType[] values = Packet.DeviceType.values();
        Packet.DeviceType callingType = null;
        // The code is decrypted byte 0, and the first five constants are checked. For no match,
        // NONE is substituted when constructing the result.
        for (int i = 0; i < 5; i++) {
            if (values[i].code == decryptedData[0]) {
                callingType = values[i];
                break;
            }
        }
        return new GoogleAbonentResponse(sender, receiver, callingType == null ? Packet.DeviceType.NONE : callingType, decryptedData[1], null);
    }
}
