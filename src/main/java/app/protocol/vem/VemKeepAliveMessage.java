/*
 * Builds a VEM_KEEP_ALIVE packet with no payload. The caller supplies both kind bytes, and 96 is
 * the last Packet argument.
 */
package app.protocol.vem;

import kotlin.jvm.internal.Intrinsics;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

public final class VemKeepAliveMessage extends Packet {
   public VemKeepAliveMessage(VemAddress sender, VemAddress receiver, byte senderKind, byte receiverKind) {
      super(MessageType.VEM_KEEP_ALIVE, senderKind, receiverKind, sender, receiver, (byte[])null, null, 96);
      Intrinsics.checkNotNullParameter(sender, "sender");
      Intrinsics.checkNotNullParameter(receiver, "receiver");
   }
}
