/*
 * Builds a VEM_INIT packet from sender kind 2 to receiver kind 1. It has no payload and passes 96
 * as the last Packet argument.
 */
package app.protocol.vem;

import kotlin.jvm.internal.Intrinsics;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

public final class VemInitMessage extends Packet {
   public VemInitMessage(VemAddress sender, VemAddress receiver) {
      super(MessageType.VEM_INIT, (byte)2, (byte)1, sender, receiver, (byte[])null, null, 96);
      Intrinsics.checkNotNullParameter(sender, "sender");
      Intrinsics.checkNotNullParameter(receiver, "receiver");
   }
}
