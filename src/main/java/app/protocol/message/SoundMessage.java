/*
 * Builds and parses the sound message. Its payload is sound type, flags, volume and sound bytes,
 * handed to Packet with the cipher; flags is not kept as a field. parse accepts a frame of at
 * least 167 bytes with a valid checksum, decrypts 144 bytes at offset 22 and rebuilds the message
 * with a null cipher.
 */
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

public final class SoundMessage extends Packet {
    public final byte soundType;
    public final byte volume;
    public final byte[] soundData;

    public SoundMessage(byte senderType, byte receiverType, VemAddress sender, VemAddress receiver, byte soundType, byte flags, byte volume, byte[] sound, Cipher cipher) {
        super(MessageType.SOUND, senderType, receiverType, sender, receiver, ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(new byte[]{soundType}, flags), volume), sound), cipher);
        this.soundType = soundType;
        this.volume = volume;
        this.soundData = sound;
    }

    public static final SoundMessage parse(byte[] buffer, Cipher cipher) throws ChecksumException, BadPaddingException, IOException, VemAddress.MalformedDataException, IllegalBlockSizeException, WrongLengthException {
        if (buffer.length < 167) {
            throw new WrongLengthException(167, buffer.length);
        }
        // XOR of all bytes before the checksum byte must equal it
        byte checksum = 0;
        for (int i = 0; i < 166; i++) {
            checksum = (byte) (checksum ^ buffer[i]);
        }
        if (checksum != buffer[166]) {
            throw new ChecksumException(buffer[166], checksum, buffer);
        }
        // The block covers offsets 22 to 165, ending right before the checksum at 166; the types
        // and addresses before it are read in clear.
        byte[] decryptedData = cipher.doFinal(buffer, 22, 144);
        byte senderType = buffer[2];
        byte receiverType = buffer[3];
        VemAddress.AddressDecoder companion = VemAddress.decoder;
        // Decrypted byte 0 is sound type, 1 flags and 2 volume. The inclusive range 3..130 gives
        // 128 sound bytes, and decrypted bytes after 130 are not read.
        return new SoundMessage(senderType, receiverType, ByteReader.readAddress(4, 12, buffer, companion), ByteReader.readAddress(13, 21, buffer, companion), decryptedData[0], decryptedData[1], decryptedData[2], ArraysKt.sliceArray(decryptedData, new IntRange(3, 130)), null);
    }
}
