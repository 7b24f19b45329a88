/*
 * Carries a passwords request whose payload is two leading bytes plus a base block, and rebuilds
 * it from an encrypted frame. parse needs at least 183 bytes and checks the XOR of bytes 0 to 181
 * against byte 182. It then decrypts the 160 bytes from offset 22 and reads both addresses from
 * the clear header. Decrypted bytes 0 and 1 become the leading pair, and bytes 2 to 153 become the
 * base.
 */
package app.vem.admin.message;

import app.support.ByteReader;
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

public final class AdminVemPasswordsRequest extends Packet {
  public AdminVemPasswordsRequest(VemAddress sender, VemAddress receiver,
      byte firstByte, byte secondByte, byte[] base, Cipher cipher) {
    // The payload is the two bytes followed by base, so a 152-byte base gives a 154-byte payload.
    super(MessageType.ADMIN_VEM_PASSWORDS_REQUEST, (byte) 4, (byte) 2, sender,
        receiver, ArraysKt.plus(new byte[]{firstByte, secondByte}, base), null);
    Intrinsics.checkNotNullParameter(sender, "sender");
    Intrinsics.checkNotNullParameter(receiver, "receiver");
    Intrinsics.checkNotNullParameter(base, "base");
  }

  public static final AdminVemPasswordsRequest parse(byte[] buffer,
      Cipher cipher)
      throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
    Intrinsics.checkNotNullParameter(buffer, "buffer");
    Intrinsics.checkNotNullParameter(cipher, "cipher");
    // Only a minimum is enforced. Bytes after index 182 are neither checksummed nor decrypted.
    if (buffer.length < 183) {
      throw new WrongLengthException(183, buffer.length);
    } else {
      byte checksum = 0;

      // XOR of the first 182 bytes, checked against byte 182
      for (int i = 0; i < 182; ++i) {
        checksum = (byte) (checksum ^ buffer[i]);
      }

      if (checksum != buffer[182]) {
        throw new ChecksumException(buffer[182], checksum, buffer);
      } else {
        // The cipher must already be initialised for decryption. doFinal resets it afterwards, so
        // the same instance can parse the next frame.
        byte[] decrypted = cipher.doFinal(buffer, 22, 160);
        VemAddress senderAddress = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiverAddress = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        byte firstByte = decrypted[0];
        byte secondByte = decrypted[1];
        Intrinsics.checkNotNullExpressionValue(decrypted, "decryptedData");
        // IntRange is inclusive, so 2..153 copies 152 bytes. A decrypted result shorter than 154
        // bytes makes the slice throw.
        return new AdminVemPasswordsRequest(senderAddress, receiverAddress, firstByte, secondByte, ArraysKt.sliceArray(decrypted, new IntRange(2, 153)), null);
      }
    }
  }
}
