/*
 * Carries a two-byte reset request and rebuilds it from an encrypted frame of at least 39 bytes.
 * parse checks the XOR of bytes 0 to 37 against byte 38 and decrypts the 16 bytes at offsets 22 to
 * 37. It decodes both addresses from the clear header and keeps the first two decrypted bytes.
 */
package app.vem.admin.message;

import app.support.ByteReader;
import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class AdminVemResetRequest extends Packet {
  public AdminVemResetRequest(VemAddress sender, VemAddress receiver, byte firstByte, byte secondByte, Cipher cipher) {
    // The null checks below run only after super has received the arguments, because Java requires
    // the super call first.
    super(MessageType.ADMIN_VEM_RESET_REQUEST, (byte) 4, (byte) 2, sender, receiver, new byte[]{firstByte, secondByte}, null);
    Intrinsics.checkNotNullParameter(sender, "sender");
    Intrinsics.checkNotNullParameter(receiver, "receiver");
  }

  public static final AdminVemResetRequest parse(byte[] buffer, Cipher cipher) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
    Intrinsics.checkNotNullParameter(buffer, "buffer");
    Intrinsics.checkNotNullParameter(cipher, "cipher");
    // A 39-byte frame is the 22-byte header, one 16-byte encrypted block and the checksum byte.
    // Extra bytes are not examined.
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
        // Decryption happens before address decoding, so a padding or block-size failure surfaces
        // before any MalformedDataException.
        byte[] decrypted = cipher.doFinal(buffer, 22, 16);
        VemAddress senderAddress = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiverAddress = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        byte firstByte = decrypted[0];
        byte secondByte = decrypted[1];
        // Decrypted bytes after the first two are dropped, so the rebuilt packet holds a two-byte
        // payload.
        return new AdminVemResetRequest(senderAddress, receiverAddress, firstByte, secondByte, null);
      }
    }
  }
}
