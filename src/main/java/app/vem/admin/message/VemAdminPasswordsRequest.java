/*
 * Carries an unencrypted one-byte passwords request and rebuilds it from a frame of at least 24
 * bytes. parse checks the XOR of bytes 0 to 22 against byte 23 and decodes both addresses from the
 * header. The byte at offset 22, the first after the header, is taken as the password id.
 */
package app.vem.admin.message;

import app.support.ByteReader;
import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class VemAdminPasswordsRequest extends Packet {
  public VemAdminPasswordsRequest(VemAddress sender, VemAddress receiver,
                                  byte passwordId) {
    // Like the bootloader packets, this passes 64 as the final Packet argument and takes no
    // cipher.
    super(MessageType.VEM_ADMIN_PASSWORDS_REQUEST, (byte) 4,
        (byte) 2, sender, receiver, new byte[]{passwordId},
        null, 64);
    Intrinsics.checkNotNullParameter(sender, "sender");
    Intrinsics.checkNotNullParameter(receiver, "receiver");
  }

  public static final VemAdminPasswordsRequest parse(byte[] buffer) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException {
    Intrinsics.checkNotNullParameter(buffer, "buffer");
    // A 24-byte frame is exactly the header, one payload byte and the checksum. Longer buffers
    // pass, and their extra bytes are ignored.
    if (buffer.length < 24) {
      throw new WrongLengthException(24, buffer.length);
    } else {
      byte checksum = 0;

      // XOR of the first 23 bytes, checked against byte 23
      for (int i = 0; i < 23; ++i) {
        checksum = (byte) (checksum ^ buffer[i]);
      }

      if (checksum != buffer[23]) {
        throw new ChecksumException(buffer[23], checksum, buffer);
      } else {
        VemAddress senderAddress = ByteReader.readAddress(4, 12, buffer, VemAddress.decoder);
        VemAddress receiverAddress = ByteReader.readAddress(13, 21, buffer, VemAddress.decoder);
        // The id is read in the clear, because this frame is never decrypted.
        byte passwordId = buffer[22];
        return new VemAdminPasswordsRequest(senderAddress, receiverAddress, passwordId);
      }
    }
  }
}
