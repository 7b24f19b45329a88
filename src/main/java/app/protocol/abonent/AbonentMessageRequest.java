/*
 * Builds and parses ABONENT_MESSAGE_REQUEST packets whose payload is a header byte, a key id, a
 * length byte and the message bytes. The constructor lays out that payload in plain form. parse
 * checks a variable-length frame by its trailing XOR checksum, decrypts everything from offset 22
 * up to that checksum with the caller's cipher, and reads the sender and receiver addresses from
 * the unencrypted head.
 */
package app.protocol.abonent;

import kotlin.ranges.RangesKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

import app.support.ByteReader;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class AbonentMessageRequest extends Packet {
   /**
    * Key id byte from the payload, kept for callers alongside the message.
    */
   public final byte keyId;
   public final byte[] payload;

   public AbonentMessageRequest(VemAddress sender, VemAddress receiver, byte header, byte keyId, byte[] message, Cipher cipher) {
      // The length byte is the message length cast to byte, so lengths above 255 wrap. For
      // example, 300 is written as 44.
      super(MessageType.ABONENT_MESSAGE_REQUEST, (byte)4, (byte)3, sender, receiver, ArraysKt.plus(new byte[]{header, keyId, (byte)message.length}, message), null);
      Intrinsics.checkNotNullParameter(sender, "sender");
      Intrinsics.checkNotNullParameter(receiver, "receiver");
      Intrinsics.checkNotNullParameter(message, "message");
      this.keyId = keyId;
      this.payload = message;
   }

   public static final AbonentMessageRequest parse(byte[] buffer, Cipher cipher) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
      Intrinsics.checkNotNullParameter(buffer, "buffer");
      Intrinsics.checkNotNullParameter(cipher, "cipher");
      // Frames shorter than 39 bytes throw WrongLengthException carrying the required and actual
      // lengths.
      if (buffer.length >= 39) {
         byte checksum = (byte)0;
         int index = 0;
         // Using the last index as the end makes the loop XOR every byte except the final checksum
         // byte, whatever the frame length.
         int checksumEnd = ArraysKt.getLastIndex(buffer);

         // XOR checksum over the bytes before the checksum byte
         while(true) {
            byte value = checksum;
            if (index >= checksumEnd) {
               if (value != ArraysKt.last(buffer)) {
                  value = ArraysKt.last(buffer);
                  // The exception receives both the checksum byte from the frame and the computed
                  // one.
                  throw new ChecksumException(value, checksum, buffer);
               } else {
                  // Decrypts buffer.length - 23 bytes, starting at 22 and stopping just before the
                  // checksum byte.
                  byte[] decryptedData = cipher.doFinal(buffer, 22, buffer.length - 22 - 1);
                  byte header = decryptedData[0];
                  byte keyId = decryptedData[1];
                  // Masking with 255 reads the length as unsigned, so a byte of -56 means 200.
                  int length = decryptedData[2] & 255;
                  int messageLength = length;
                  // Clamps to the bytes actually decrypted. If the length byte says 200 but 19
                  // bytes were decrypted, the message is 16 bytes.
                  if (length > decryptedData.length - 3) {
                     messageLength = decryptedData.length - 3;
                  }

                  Intrinsics.checkNotNullExpressionValue(decryptedData, "decryptedData");
                  return new AbonentMessageRequest(
                     ByteReader.readAddress(4, 12, buffer, VemAddress.decoder),
                     ByteReader.readAddress(13, 21, buffer, VemAddress.decoder),
                     header,
                     keyId,
                     ArraysKt.sliceArray(decryptedData, RangesKt.until(3, messageLength + 3)),
                     null
                  );
               }
            }

            checksum = (byte)(buffer[index] ^ checksum);
            ++index;
         }
      } else {
         throw new WrongLengthException(39, buffer.length);
      }
   }
}
