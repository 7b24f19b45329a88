/*
 * Builds and parses an admin-to-VEM settings request carrying one value byte. parse validates a
 * received buffer, decrypts its block and rebuilds the packet through the same constructor.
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

/**
 * Settings request from an admin node to a VEM; kinds 4 to 2, the reverse of its response.
 */
public final class AdminVemSettingsRequest extends Packet {
  public AdminVemSettingsRequest(VemAddress sender, VemAddress receiver, byte value, Cipher cipher) {
    super(MessageType.ADMIN_VEM_SETTINGS_REQUEST, (byte) 4, (byte) 2, sender, receiver, new byte[]{value}, null);
    Intrinsics.checkNotNullParameter(sender, "sender");
    Intrinsics.checkNotNullParameter(receiver, "receiver");
  }

  /**
   * Same layout as the response: a 16-byte encrypted block at 22..37 and the checksum at 38.
   */
  public static final AdminVemSettingsRequest parse(byte[] buffer, Cipher cipher) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
    Intrinsics.checkNotNullParameter(buffer, "buffer");
    Intrinsics.checkNotNullParameter(cipher, "cipher");
    // Shorter buffers are rejected with the expected 39 and the actual length; bytes past index 38
    // are ignored.
    if (buffer.length < 39) {
      throw new WrongLengthException(39, buffer.length);
    }
    byte checksum = 0;
    // XOR of bytes 0 to 37; for example, bytes 05 and 03 with all others zero give 06, which byte
    // 38 must equal.
    for (int i = 0; i < 38; ++i) {
      checksum = (byte) (checksum ^ buffer[i]);
    }
    if (checksum != buffer[38]) {
      throw new ChecksumException(buffer[38], checksum, buffer);
    }
    // Decryption comes after the checksum check, so a corrupted buffer is rejected before the
    // cipher is used; only the first decrypted byte becomes the value.
    byte[] decrypted = cipher.doFinal(buffer, 22, 16);
    return new AdminVemSettingsRequest(ByteReader.readAddress(4, 12, buffer, VemAddress.decoder),
        ByteReader.readAddress(13, 21, buffer, VemAddress.decoder), decrypted[0], null);
  }
}
