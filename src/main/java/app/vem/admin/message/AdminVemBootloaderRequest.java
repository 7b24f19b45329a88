/*
 * Builds an outgoing bootloader request whose payload is the given program bytes. It hands the
 * message type, the bytes 4 and 2, both addresses and 64 to the Packet constructor, and offers no
 * parser.
 */
package app.vem.admin.message;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

public final class AdminVemBootloaderRequest extends Packet {
  public AdminVemBootloaderRequest(VemAddress sender, VemAddress receiver,
      byte[] dataProg) {
    super(MessageType.ADMIN_VEM_BOOTLOADER_REQUEST, (byte) 4, (byte) 2, sender,
        receiver, dataProg, null, 64);
    Intrinsics.checkNotNullParameter(sender, "sender");
    Intrinsics.checkNotNullParameter(receiver, "receiver");
    Intrinsics.checkNotNullParameter(dataProg, "dataProg");
  }
}
