package app.protocol.vem;

import e.t.b.k;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

public final class VemInitMessage extends Packet {
   /**
    * Carries no body. Kinds are fixed, 2 to 1, like the hash message.
    */
   public VemInitMessage(VemAddress sender, VemAddress receiver) {
      k.e(sender, "sender");
      k.e(receiver, "receiver");
      super(MessageType.VEM_INIT, (byte)2, (byte)1, sender, receiver, (byte[])null, null, 96);
   }
}
