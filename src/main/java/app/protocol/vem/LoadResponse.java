/*
 * Builds and parses LOAD_RESPONSE packets. They go from an EMPTY sender with kind 1 to a receiver
 * of the given kind, and the payload is the load integer converted by
 * AndroidVersionUtils.intToBytes. parse needs at least 27 bytes and checks an XOR of bytes 0 to 26
 * against byte 26. It then reads the receiver kind from byte 3, the receiver address from bytes 13
 * to 21, and the load from the payload bytes.
 */
package app.protocol.vem;

import kotlin.ranges.IntRange;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

import app.support.ByteReader;
import app.util.AndroidVersionUtils;

import java.io.IOException;

public final class LoadResponse extends Packet {

   public LoadResponse(byte receiverKind, VemAddress receiver, int load) {
      super(MessageType.LOAD_RESPONSE, (byte)1, receiverKind, VemAddress.EMPTY, receiver, AndroidVersionUtils.intToBytes(load), null, 64);
      Intrinsics.checkNotNullParameter(receiver, "receiver");
   }

   public static final LoadResponse parse(byte[] buffer) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException {
      Intrinsics.checkNotNullParameter(buffer, "buffer");
      if (buffer.length >= 27) {
         byte checksum = (byte)0;
         int index = 0;

         // XOR checksum over the first 26 bytes
         while(true) {
            byte value = checksum;
            // The checksum covers bytes 0 to 25 and sits at byte 26. Bytes after it are ignored.
            if (index >= 26) {
               if (value != buffer[26]) {
                  value = buffer[26];
                  throw new ChecksumException(value, checksum, buffer);
               } else {
                  return new LoadResponse(
                     buffer[3],
                     ByteReader.readAddress(13, 21, buffer, VemAddress.decoder),
                     AndroidVersionUtils.bytesToInt(ArraysKt.sliceArray(buffer, new IntRange(22, 25)))
                  );
               }
            }

            checksum = (byte)(buffer[index] ^ checksum);
            ++index;
         }
      } else {
         throw new WrongLengthException(27, buffer.length);
      }
   }
}
