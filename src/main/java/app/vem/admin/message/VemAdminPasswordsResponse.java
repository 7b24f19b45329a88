/*
 * Carries a passwords response whose payload is a type byte plus a base block, and rebuilds it
 * from an encrypted frame of at least 183 bytes. parse checks the XOR of bytes 0 to 181 against
 * byte 182, decrypts the 160 bytes from offset 22 and decodes both addresses from the clear
 * header. Decrypted byte 0 becomes the type and bytes 1 to 152 become the base.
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

public final class VemAdminPasswordsResponse extends Packet {
  public VemAdminPasswordsResponse(VemAddress sender, VemAddress receiver,
      byte passwordType, byte[] base, Cipher cipher) {
    // The payload is the type byte followed by base, so a 152-byte base gives 153 bytes.
    super(MessageType.VEM_ADMIN_PASSWORDS_RESPONSE, (byte) 2, (byte) 4,
        sender, receiver, ArraysKt.plus(new byte[]{passwordType}, base), null);
    Intrinsics.checkNotNullParameter(sender, "sender");
    Intrinsics.checkNotNullParameter(receiver, "receiver");
    Intrinsics.checkNotNullParameter(base, "base");
  }

  public static final VemAdminPasswordsResponse parse(byte[] buffer, Cipher cipher)
      throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
    Intrinsics.checkNotNullParameter(buffer, "buffer");
    Intrinsics.checkNotNullParameter(cipher, "cipher");
    // Bytes beyond index 182 are accepted but neither checksummed nor decrypted.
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
        // 160 bytes is ten 16-byte blocks. The cipher must already be set up for decryption, and
        // doFinal leaves it reset for reuse.
        byte[] decrypted = cipher.doFinal(buffer, 22, 160);
        VemAddress.AddressDecoder decoder = VemAddress.decoder;
        VemAddress senderAddress = ByteReader.readAddress(4, 12, buffer, decoder);
        VemAddress receiverAddress = ByteReader.readAddress(13, 21, buffer, decoder);
        byte passwordType = decrypted[0];
        Intrinsics.checkNotNullExpressionValue(decrypted, "decryptedData");
        // IntRange is inclusive, so 1..152 copies 152 bytes. A decrypted result shorter than 153
        // bytes makes the slice throw.
        return new VemAdminPasswordsResponse(senderAddress, receiverAddress, passwordType, ArraysKt.sliceArray(decrypted, new IntRange(1, 152)), null);
      }
    }
  }
}
