/*
 * Builds a VEM_RESULT packet from sender kind 1 to receiver kind 2. The payload is the single
 * result byte, and 64 is the last Packet argument.
 */
package app.protocol.vem;

import kotlin.jvm.internal.Intrinsics;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

public final class VemResultMessage extends Packet {
   public VemResultMessage(VemAddress sender, VemAddress receiver, byte result) {
      super(MessageType.VEM_RESULT, (byte)1, (byte)2, sender, receiver, new byte[]{result}, null, 64);
      Intrinsics.checkNotNullParameter(sender, "sender");
      Intrinsics.checkNotNullParameter(receiver, "receiver");
   }
}
