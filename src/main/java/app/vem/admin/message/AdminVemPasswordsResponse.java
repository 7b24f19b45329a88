/*
 * Carries a three-byte passwords response and rebuilds it from an encrypted frame of at least 39
 * bytes. parse checks the XOR of bytes 0 to 37 against byte 38 and decrypts the 16-byte span at
 * offsets 22 to 37. It reads both addresses from the clear header and keeps only the first three
 * decrypted bytes.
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

public final class AdminVemPasswordsResponse extends Packet {
  public AdminVemPasswordsResponse(VemAddress sender, VemAddress receiver,
      byte firstByte, byte secondByte, byte thirdByte, Cipher cipher) {
    // The payload is exactly the three bytes in order, the same shape parse extracts from the
    // decrypted block.
    super(MessageType.ADMIN_VEM_PASSWORDS_RESPONSE, (byte) 2, (byte) 4,
        sender, receiver, new byte[]{firstByte, secondByte, thirdByte}, null);
    Intrinsics.checkNotNullParameter(sender, "sender");
    Intrinsics.checkNotNullParameter(receiver, "receiver");
  }

  public static final AdminVemPasswordsResponse parse(byte[] buffer,
      Cipher cipher)
      throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
    Intrinsics.checkNotNullParameter(buffer, "buffer");
    Intrinsics.checkNotNullParameter(cipher, "cipher");
    // Longer buffers also pass this check, but anything after index 38 is ignored.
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
        // With a padding transformation the returned array can be shorter than 16 bytes. Fewer
        // than three bytes makes decrypted[2] throw ArrayIndexOutOfBoundsException.
        byte[] decrypted = cipher.doFinal(buffer, 22, 16);
        VemAddress senderAddress = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiverAddress = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        byte firstByte = decrypted[0];
        byte secondByte = decrypted[1];
        byte thirdByte = decrypted[2];
        return new AdminVemPasswordsResponse(senderAddress, receiverAddress, firstByte, secondByte, thirdByte, null);
      }
    }
  }
}
