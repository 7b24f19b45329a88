/*
 * Builds and parses LOAD_REQUEST packets. They carry the sender's kind byte and address, an EMPTY
 * receiver and no payload, with 96 as the last Packet argument. parse needs at least 23 bytes and
 * checks an XOR of bytes 0 to 21 against byte 22. It then takes the kind from byte 2 and the
 * address from bytes 4 to 12.
 */
package app.protocol.vem;

import kotlin.jvm.internal.Intrinsics;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

import app.support.ByteReader;

import java.io.IOException;

public final class LoadRequest extends Packet {

   public LoadRequest(byte senderKind, VemAddress sender) {
      super(MessageType.LOAD_REQUEST, senderKind, (byte)1, sender, VemAddress.EMPTY, (byte[])null, null, 96);
      Intrinsics.checkNotNullParameter(sender, "sender");
   }

   public static final LoadRequest parse(byte[] buffer) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException {
      Intrinsics.checkNotNullParameter(buffer, "buffer");
      // A shorter buffer throws WrongLengthException(23, length). Bytes after index 22 are
      // ignored.
      if (buffer.length >= 23) {
         byte checksum = (byte)0;
         int index = 0;

         // XOR checksum over the first 22 bytes
         while(true) {
            byte value = checksum;
            if (index >= 22) {
               if (value != buffer[22]) {
                  value = buffer[22];
                  throw new ChecksumException(value, checksum, buffer);
               } else {
                  // The receiver address in the frame is never read, so a parsed request always
                  // has EMPTY as receiver.
                  return new LoadRequest(buffer[2], ByteReader.readAddress(4, 12, buffer, VemAddress.decoder));
               }
            }

            checksum = (byte)(buffer[index] ^ checksum);
            ++index;
         }
      } else {
         throw new WrongLengthException(23, buffer.length);
      }
   }
}
