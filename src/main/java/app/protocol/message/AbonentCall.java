/*
 * Builds and parses the abonent call message. Its payload is the mode byte, the VPN address bytes,
 * the VPN password bytes, the serialized camera credentials and a two-byte session id, and it goes
 * to Packet together with the cipher. The static parse accepts a frame of at least 71 bytes with a
 * valid checksum, decrypts 48 bytes starting at offset 22, and rebuilds the message through the
 * main constructor with a null cipher. The second constructor replaces selected arguments with
 * defaults according to mask bits, then delegates to the first.
 */
package app.protocol.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.support.ByteReader;
import app.util.AndroidVersionUtils;
import camera.credentials.CameraCredentials;
import kotlin.collections.ArraysKt;
import kotlin.ranges.IntRange;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class AbonentCall extends Packet {

    public final byte mode;
    public final short sessionId;

    public AbonentCall(byte senderType, byte receiverType, VemAddress sender, VemAddress receiver, byte mode, byte[] vpnIp, byte[] vpnPassword, CameraCredentials cameraCredentials, short sessionId, Cipher cipher) {
        super(MessageType.ABONENT_CALL, senderType, receiverType, sender, receiver, ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(new byte[]{mode}, vpnIp), vpnPassword), AndroidVersionUtils.serialize(cameraCredentials)), AndroidVersionUtils.shortToBytes(sessionId)), cipher);
        this.mode = mode;
        this.sessionId = sessionId;
    }

    // Bits of mask select default values; arguments without their bit are passed on as given.
    public AbonentCall(byte type2, byte type, VemAddress sender, VemAddress receiver, byte mode, byte[] rtspIp, byte[] rtspPassword, CameraCredentials cameraCredentials, short sessionId, Cipher cipher, int mask) {
        // Mask 32 replaces the address: four zero bytes when type2 is 2, otherwise the fixed
        // four-byte value. Mask 64 gives an eight-byte zero password, 128 a default
        // CameraCredentials and 256 a session id of 0. For example, mask 96 (32|64) with type2 2
        // zeroes both address and password, while credentials and sessionId pass through.
        this(type2, type, sender, receiver, mode, (mask & 32) != 0 ? (type2 == 2 ? new byte[]{0, 0, 0, 0} : new byte[]{-91, 90, 0, 0}) : rtspIp, (mask & 64) != 0 ? new byte[]{0, 0, 0, 0, 0, 0, 0, 0} : rtspPassword, (mask & 128) != 0 ? new CameraCredentials() : cameraCredentials, (mask & 256) != 0 ? (short) 0 : sessionId, cipher);
    }

    public static final AbonentCall parse(byte[] buffer, Cipher cipher) throws ChecksumException, BadPaddingException, IOException, VemAddress.MalformedDataException, IllegalBlockSizeException, WrongLengthException {
        if (buffer.length < 71) {
            throw new WrongLengthException(71, buffer.length);
        }
        // XOR of all bytes before the checksum byte must equal it
        byte checksum = 0;
        // Indices 0 to 69 are folded and compared with index 70; the length check above keeps
        // buffer[70] in range.
        for (int i = 0; i < 70; i++) {
            checksum = (byte) (checksum ^ buffer[i]);
        }
        if (checksum != buffer[70]) {
            throw new ChecksumException(buffer[70], checksum, buffer);
        }
        // Bytes 2 and 3 (types) and 4 to 21 (addresses) are read in clear; only offsets 22 to 69
        // are deciphered.
        byte[] decryptedData = cipher.doFinal(buffer, 22, 48);
        // Decrypted layout: mode at 0, address 1-4, password 5-12, credential fields at 13-16, a
        // short at 17-18, and 19-26 and 27-34, then the session id at 35-36.
        return new AbonentCall(buffer[2], buffer[3], ByteReader.readAddress(4, 12, buffer, VemAddress.decoder), ByteReader.readAddress(13, 21, buffer, VemAddress.decoder), decryptedData[0], ByteReader.readBytes(1, 4, decryptedData), ByteReader.readBytes(5, 12, decryptedData), new CameraCredentials(ByteReader.readBytes(13, 16, decryptedData), AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(decryptedData, new IntRange(17, 18))), ByteReader.readBytes(19, 26, decryptedData), ByteReader.readBytes(27, 34, decryptedData)), AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(decryptedData, new IntRange(35, 36))), null);
    }
}
