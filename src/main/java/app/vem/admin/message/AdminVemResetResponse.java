/*
 * Carries a reset response whose whole payload is the ver bytes, and rebuilds it from an encrypted
 * frame of at least 39 bytes. parse checks the XOR of bytes 0 to 37 against byte 38 and decrypts
 * the 16 bytes at offsets 22 to 37. It decodes the two addresses from the clear header.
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

public final class AdminVemResetResponse extends Packet {
  public AdminVemResetResponse(VemAddress sender, VemAddress receiver, byte[] ver, Cipher cipher) {
    super(MessageType.ADMIN_VEM_RESET_RESPONSE, (byte) 2, (byte) 4, sender, receiver, ver, null);
    Intrinsics.checkNotNullParameter(sender, "sender");
    Intrinsics.checkNotNullParameter(receiver, "receiver");
    Intrinsics.checkNotNullParameter(ver, "ver");
  }

  public static final AdminVemResetResponse parse(byte[] buffer, Cipher cipher) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
    Intrinsics.checkNotNullParameter(buffer, "buffer");
    Intrinsics.checkNotNullParameter(cipher, "cipher");
    // Bytes after index 38 pass the check but are not used.
    if (buffer.length < 39) {
      throw new WrongLengthException(39, buffer.length);
    } else {
      byte checksum = 0;

      // XOR of the first 38 bytes, checked against byte 38
      for (int i = 0; i < 38; ++i) {
        checksum = (byte) (checksum ^ buffer[i]);
      }

      if (checksum != buffer[38]) {
        throw new ChecksumException(buffer[38], checksum, buffer);
      } else {
        // Unlike the fixed-field parsers, every decrypted byte is kept as ver. Its length
        // therefore follows the cipher's padding: at most 16 bytes, fewer if padding is stripped.
        byte[] decrypted = cipher.doFinal(buffer, 22, 16);
        VemAddress.AddressDecoder decoder = VemAddress.decoder;
        VemAddress senderAddress = ByteReader.readAddress(4, 12, buffer, decoder);
        // The receiver is decoded directly from the inclusive slice 13..21, nine bytes. The sender
        // goes through ByteReader.readAddress with 4 and 12.
        VemAddress receiverAddress = decoder.decode(ArraysKt.sliceArray(buffer, new IntRange(13, 21)));
        Intrinsics.checkNotNullExpressionValue(decrypted, "decryptedData");
        return new AdminVemResetResponse(senderAddress, receiverAddress, decrypted, null);
      }
    }
  }
}
