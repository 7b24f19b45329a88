package app.protocol.vem;

import e.t.b.k;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

public final class VemHashMessage extends Packet {
   /**
    * Hash is passed as the body as given. Kinds are fixed, 2 to 1.
    */
   public VemHashMessage(VemAddress sender, VemAddress receiver, byte[] hash) {
      k.e(sender, "sender");
      k.e(receiver, "receiver");
      k.e(hash, "hash");
      super(MessageType.VEM_HASH, (byte)2, (byte)1, sender, receiver, hash, null, 64);
   }
}
