/*
 * Models a bootloader response and rebuilds one from a received frame. parse checks a trailing XOR
 * checksum, then decodes the sender and receiver addresses from fixed header offsets. The bytes
 * between the 22-byte header and the checksum become the answer.
 */
package app.vem.admin.message;

import app.support.ByteReader;
import kotlin.ranges.RangesKt;
import kotlin.collections.ArraysKt;
import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class AdminVemBootloaderResponse extends Packet {
  public AdminVemBootloaderResponse(VemAddress sender, VemAddress receiver,
      byte[] answer) {
    super(MessageType.ADMIN_VEM_BOOTLOADER_RESPONSE, (byte) 2, (byte) 4,
        sender, receiver, answer, null, 64);
    Intrinsics.checkNotNullParameter(sender, "sender");
    Intrinsics.checkNotNullParameter(receiver, "receiver");
    Intrinsics.checkNotNullParameter(answer, "answer");
  }

  public static final AdminVemBootloaderResponse parse(byte[] buffer)
      throws VemAddress.MalformedDataException, ChecksumException, IOException {
    Intrinsics.checkNotNullParameter(buffer, "buffer");
    int lastIndex = ArraysKt.getLastIndex(buffer);
    byte checksum = 0;

    // XOR of all bytes except the last one, which holds the checksum
    for (int i = 0; i < lastIndex; ++i) {
      // For the frame {0x10, 0x22, 0x32}, the XOR of the first two bytes is 0x32, which equals the
      // last byte, so the frame passes.
      checksum = (byte) (checksum ^ buffer[i]);
    }

    // No length check comes first. For an empty buffer lastIndex is -1, the loop does nothing and
    // ArraysKt.last throws NoSuchElementException.
    if (checksum != ArraysKt.last(buffer)) {
      throw new ChecksumException(ArraysKt.last(buffer), checksum,
          buffer);
    } else {
      // until excludes lastIndex. A 30-byte frame therefore yields bytes 22 to 28 as the answer,
      // and the checksum at 29 stays out.
      return new AdminVemBootloaderResponse(
          ByteReader.readAddress(4, 12, buffer,
              VemAddress.decoder),
          ByteReader.readAddress(13, 21, buffer, VemAddress.decoder),
          ArraysKt.sliceArray(buffer,
              RangesKt.until(22,
                  ArraysKt.getLastIndex(buffer))));
    }
  }
}
