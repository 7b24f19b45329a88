package app.protocol.vem;

import e.t.b.k;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

public final class VemResultMessage extends Packet {
   /**
    * One-byte body holding the result. Kinds run 1 to 2, opposite to init.
    */
   public VemResultMessage(VemAddress sender, VemAddress receiver, byte result) {
      k.e(sender, "sender");
      k.e(receiver, "receiver");
      super(MessageType.VEM_RESULT, (byte)1, (byte)2, sender, receiver, new byte[]{result}, null, 64);
   }
}
