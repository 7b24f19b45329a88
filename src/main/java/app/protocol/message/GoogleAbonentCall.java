/*
 * Builds and parses the call message with fixed sender type 2 and receiver type 3. Its payload is
 * a calling-type code, one byte, phone bytes, IP bytes and four zero bytes. parse accepts a frame
 * of at least 40 bytes with a valid checksum and reads both addresses in clear. It maps byte 22 to
 * a DeviceType, then takes the remaining fields either from a 16-byte block decrypted at offset 23
 * or, when no cipher is given, straight from the buffer.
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

public final class GoogleAbonentCall extends Packet {
    public GoogleAbonentCall(VemAddress sender, VemAddress receiver, Packet.DeviceType callingType, byte payloadByte, byte[] phone, byte[] ip, Cipher cipher) {
        // Payload is the calling type code, payloadByte, phone, ip, then four zero bytes.
        super(MessageType.GOOGLE_ABONENT_CALL, (byte) 2, (byte) 3, sender, receiver, ArraysKt.plus(new byte[]{callingType.code}, ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(new byte[]{payloadByte}, phone), ip), new byte[4])), null);
    }

    public static final GoogleAbonentCall parse(byte[] buffer, Cipher cipher) throws ChecksumException, BadPaddingException, IOException, VemAddress.MalformedDataException, IllegalBlockSizeException, WrongLengthException {
        byte[] decrypted;
        Byte firstByte;
        if (buffer.length < 40) {
            throw new WrongLengthException(40, buffer.length);
        }
        // XOR of all bytes before the checksum byte must equal it
        byte checksum = 0;
        for (int i = 0; i < 39; i++) {
            checksum = (byte) (checksum ^ buffer[i]);
        }
        if (checksum != buffer[39]) {
            throw new ChecksumException(buffer[39], checksum, buffer);
        }
        if (cipher == null) {
            decrypted = null;
        } else {
            // The block covers offsets 23 to 38, ending just before the checksum at 39; the
            // calling-type code at 22 stays outside it, in clear.
            decrypted = cipher.doFinal(buffer, 23, 16);
        }
        VemAddress sender = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        Packet.DeviceType[] values = Packet.DeviceType.values();
        Packet.DeviceType callingType = null;
        // Only the first five DeviceType constants are compared; an unmatched code leaves
        // callingType null, which becomes NONE below.
        for (int i = 0; i < 5; i++) {
            if (values[i].code == buffer[22]) {
                callingType = values[i];
                break;
            }
        }
        if (callingType == null) {
            callingType = Packet.DeviceType.NONE;
        }
        if (decrypted == null) {
            firstByte = null;
        } else {
            firstByte = decrypted[0];
        }
        // Without a cipher the fields are taken unencrypted from the buffer
        byte byteValue = firstByte == null ? buffer[23] : firstByte.byteValue();
        byte[] decryptedPhone;
        if (decrypted == null) {
            decryptedPhone = null;
        } else {
            decryptedPhone = ByteReader.readBytes(1, 7, decrypted);
        }
        // Decrypted offsets are buffer offsets minus 23: phone at 1-7 matches buffer 24-30, and IP
        // at 8-11 below matches 31-34. Each field therefore sits at the same frame position
        // whether or not it was encrypted.
        byte[] phone = decryptedPhone == null ? ByteReader.readBytes(24, 30, buffer) : decryptedPhone;
        byte[] decryptedIp = null;
        if (decrypted != null) {
            decryptedIp = ByteReader.readBytes(8, 11, decrypted);
        }
        byte[] ip = decryptedIp == null ? ByteReader.readBytes(31, 34, buffer) : decryptedIp;
        // The parsed message is built with a null cipher; the fields are already decoded.
        return new GoogleAbonentCall(sender, receiver, callingType, byteValue, phone, ip, null);
    }
}
