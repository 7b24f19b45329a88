package app.message.account;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import e.p.g_2;
import e.t.b.Intrinsics;
import e.v.IntRange;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class GroupAccountUpdateResponse
        extends Packet {
    public GroupAccountUpdateResponse(VemAddress sender, VemAddress receiver, short accountId, byte accountType, Cipher cipher) {
        super(MessageType.GROUP_ACCOUNT_UPDATE_RESPONSE, (byte) 1, (byte) 4, sender, receiver, g_2.C(c.c.a.c.a.q1(accountId), accountType), null);
        Intrinsics.e(sender, "sender");
        Intrinsics.e(receiver, "receiver");
    }

    public static final GroupAccountUpdateResponse parse(byte[] buffer, Cipher cipher) throws VemAddress.MalformedDataException, Packet.WrongLengthException, Packet.ChecksumException, IOException, BadPaddingException, IllegalBlockSizeException {
        Intrinsics.e(buffer, "buffer");
        Intrinsics.e(cipher, "cipher");
        // The buffer needs at least 39 bytes: 38 checked bytes, then the checksum. Any later bytes
        // are ignored.
        if (buffer.length < 39) {
            throw new Packet.WrongLengthException(39, buffer.length);
        }
        // XOR checksum over the first 38 bytes, stored in byte 38
        byte checksum = 0;
        // The checksum also covers the encrypted bytes, so corruption fails before decryption. The
        // byte counter only works while the bound stays below 128.
        for (byte i = 0; i < 38; i = (byte) (i + 1)) {
            checksum = (byte) (buffer[i] ^ checksum);
        }
        if (checksum != buffer[38]) {
            throw new Packet.ChecksumException(buffer[38], checksum, buffer);
        }
        // This decrypts bytes 22 to 37 with the caller's cipher. Padding or block-size errors
        // propagate.
        byte[] decryptedData = cipher.doFinal(buffer, 22, 16);
        Intrinsics.d(decryptedData, "decryptedData");
        // Decrypted layout: accountId at bytes 0–1 and accountType at byte 2. The rest of the
        // block is not read.
        short accountId = c.c.a.c.a.A1(c.c.a.c.a.b1(decryptedData, new IntRange(0, 1)));
        byte accountType = decryptedData[2];
        VemAddress sender = c.a.a.a.a.i(4, 12, buffer, VemAddress.decoder);
        VemAddress receiver = c.a.a.a.a.i(13, 21, buffer, VemAddress.decoder);
        GroupAccountUpdateResponse accountUpdateResponse = new GroupAccountUpdateResponse(sender, receiver, accountId, accountType, null);
        return accountUpdateResponse;
    }
}
