/*
 * Carries a one-byte settings response and rebuilds it from an encrypted frame of at least 39
 * bytes. parse checks the XOR of bytes 0 to 37 against byte 38 and decrypts the 16 bytes at
 * offsets 22 to 37. It decodes both addresses from the clear header and keeps only the first
 * decrypted byte.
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

public final class AdminVemSettingsResponse extends Packet {
  public AdminVemSettingsResponse(VemAddress sender, VemAddress receiver, byte value, Cipher cipher) {
    // The payload is the single value byte.
    super(MessageType.ADMIN_VEM_SETTINGS_RESPONSE, (byte) 2, (byte) 4, sender, receiver, new byte[]{value}, null);
    Intrinsics.checkNotNullParameter(sender, "sender");
    Intrinsics.checkNotNullParameter(receiver, "receiver");
  }

  public static final AdminVemSettingsResponse parse(byte[] buffer, Cipher cipher) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
    Intrinsics.checkNotNullParameter(buffer, "buffer");
    Intrinsics.checkNotNullParameter(cipher, "cipher");
    // Only a lower bound applies. A longer buffer is accepted and its tail is never read.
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
        // The cipher must be ready to decrypt. If padding leaves an empty result, decrypted[0]
        // throws ArrayIndexOutOfBoundsException.
        byte[] decrypted = cipher.doFinal(buffer, 22, 16);
        VemAddress senderAddress = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiverAddress = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        byte value = decrypted[0];
        return new AdminVemSettingsResponse(senderAddress, receiverAddress, value, null);
      }
    }
  }
}
