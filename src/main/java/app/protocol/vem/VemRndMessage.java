/*
 * Builds a VEM_RND packet from sender kind 1 to receiver kind 2. The payload is the rnd integer
 * converted by AndroidVersionUtils.intToBytes, and 64 is the last Packet argument.
 */
package app.protocol.vem;

import kotlin.jvm.internal.Intrinsics;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

import app.util.AndroidVersionUtils;

public final class VemRndMessage extends Packet {
   public VemRndMessage(VemAddress sender, VemAddress receiver, int rnd) {
      super(MessageType.VEM_RND, (byte)1, (byte)2, sender, receiver, AndroidVersionUtils.intToBytes(rnd), null, 64);
      Intrinsics.checkNotNullParameter(sender, "sender");
      Intrinsics.checkNotNullParameter(receiver, "receiver");
   }
}
