package app.vem.admin.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import e.t.b.Intrinsics;
import e.v.d_2;

import java.io.IOException;

public final class AdminVemBootloaderResponse extends Packet {
  public AdminVemBootloaderResponse(VemAddress sender, VemAddress receiver,
      byte[] answer) {
    super(MessageType.ADMIN_VEM_BOOTLOADER_RESPONSE, (byte) 2, (byte) 4,
        sender, receiver, answer, null, 64);
    Intrinsics.e(sender, "sender");
    Intrinsics.e(receiver, "receiver");
    Intrinsics.e(answer, "answer");
  }

  /**
   * Parses a bootloader response. No cipher is involved, so the answer is taken from the frame
   * without decryption. A checksum mismatch throws before either address is read.
   */
  public static final AdminVemBootloaderResponse parse(byte[] buffer)
      throws VemAddress.MalformedDataException, ChecksumException, IOException {
    Intrinsics.e(buffer, "buffer");
    int lastIndex = c.c.a.c.a.d0(buffer);
    byte checksum = 0;

    // XOR of all bytes except the last one, which holds the checksum
    for (int i = 0; i < lastIndex; ++i) {
      checksum = (byte) (checksum ^ buffer[i]);
    }

    if (checksum != c.c.a.c.a.B0(buffer)) {
      throw new ChecksumException(c.c.a.c.a.B0(buffer), checksum,
          buffer);
    } else {
      // One decoder instance is used for both the sender and the receiver fields.
      VemAddress.AddressDecoder decoder;
      return new AdminVemBootloaderResponse(
          c.a.a.a.a.i(4, 12, buffer, decoder =
              VemAddress.decoder),
          c.a.a.a.a.i(13, 21, buffer, decoder),
          c.c.a.c.a.b1(buffer,
              d_2.c(22,
                  c.c.a.c.a.d0(buffer))));
    }
  }
}
