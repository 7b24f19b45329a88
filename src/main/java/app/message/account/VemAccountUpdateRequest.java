/*
 * Builds and parses VEM account update requests carrying a commandId, a password and a trailing
 * byte v, encrypted through the Cipher given to Packet. parse expects the same 39-byte frame as
 * the group account messages. Byte 38 must match the XOR of bytes 0–37, and bytes 22–37 are then
 * decrypted into the payload fields. The addresses are taken from the clear bytes ahead of the
 * ciphertext. The returned object is created with a null cipher.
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

public final class VemAccountUpdateRequest extends Packet {
    public VemAccountUpdateRequest(VemAddress sender, VemAddress receiver, short commandId, byte[] password, byte v, Cipher cipher) {
        super(MessageType.VEM_ACCOUNT_UPDATE_REQUEST, (byte) 4, (byte) 1, sender, receiver, ArraysKt.plus(ArraysKt.plus(AndroidVersionUtils.shortToBytes(commandId), password), v), cipher);
        Intrinsics.checkNotNullParameter(sender, "sender");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        Intrinsics.checkNotNullParameter(password, "password");
    }

    public static final VemAccountUpdateRequest parse(byte[] buffer, Cipher cipher) throws VemAddress.MalformedDataException, Packet.WrongLengthException, Packet.ChecksumException, IOException, BadPaddingException, IllegalBlockSizeException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        Intrinsics.checkNotNullParameter(cipher, "cipher");
        // Frames shorter than 39 bytes are rejected up front; longer ones pass, and their extra
        // bytes are never read.
        if (buffer.length < 39) {
            throw new Packet.WrongLengthException(39, buffer.length);
        }
        // XOR checksum over the first 38 bytes, stored in byte 38
        byte checksum = 0;
        // Running XOR of bytes 0–37, so a single flipped bit anywhere in that range changes the
        // result and triggers ChecksumException.
        for (byte i = 0; i < 38; i = (byte) (i + 1)) {
            checksum = (byte) (buffer[i] ^ checksum);
        }
        if (checksum != buffer[38]) {
            throw new Packet.ChecksumException(buffer[38], checksum, buffer);
        }
        // Exactly 16 bytes from offset 22 are decrypted; BadPaddingException and
        // IllegalBlockSizeException from doFinal reach the caller unchanged.
        byte[] decryptedData = cipher.doFinal(buffer, 22, 16);
        Intrinsics.checkNotNullExpressionValue(decryptedData, "decryptedData");
        // Decrypted layout: commandId at bytes 0–1, password from 2 to 9, then byte 10, which is
        // passed on as v.
        short commandId = AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(decryptedData, new IntRange(0, 1)));
        byte[] password = ByteReader.readBytes(2, 9, decryptedData);
        byte result = decryptedData[10];
        // Sender and receiver are read from ranges 4–12 and 13–21 of the raw buffer, which is not
        // encrypted.
        VemAddress sender = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        // The decoded byte is passed into the v parameter, and the new packet gets a null cipher.
        return new VemAccountUpdateRequest(sender, receiver, commandId, password, result, null);
    }
}
