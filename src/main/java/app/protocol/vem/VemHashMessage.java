/*
 * Builds a VEM_HASH packet from sender kind 2 to receiver kind 1. The given hash bytes are the
 * whole payload, and 64 is the last Packet argument.
 */
package app.protocol.vem;

import kotlin.jvm.internal.Intrinsics;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

public final class VemHashMessage extends Packet {
   public VemHashMessage(VemAddress sender, VemAddress receiver, byte[] hash) {
      super(MessageType.VEM_HASH, (byte)2, (byte)1, sender, receiver, hash, null, 64);
      Intrinsics.checkNotNullParameter(sender, "sender");
      Intrinsics.checkNotNullParameter(receiver, "receiver");
      Intrinsics.checkNotNullParameter(hash, "hash");
   }
}
