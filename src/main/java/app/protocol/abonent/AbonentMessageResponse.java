/*
 * Builds and parses ABONENT_MESSAGE_RESPONSE packets whose payload is only a header byte and a key
 * id. The constructor hands the cipher to Packet together with that two-byte payload. parse works
 * on a fixed layout: an XOR checksum of bytes 0 to 37 is compared with byte 38, then 16 bytes at
 * offset 22 are decrypted and their first two bytes become header and keyId.
 */
package app.protocol.abonent;

import kotlin.jvm.internal.Intrinsics;

import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;

import app.support.ByteReader;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class AbonentMessageResponse extends Packet {

   public AbonentMessageResponse(VemAddress sender, VemAddress receiver, byte header, byte keyId, Cipher cipher) {
      super(MessageType.ABONENT_MESSAGE_RESPONSE, (byte)3, (byte)4, sender, receiver, new byte[]{header, keyId}, cipher);
      Intrinsics.checkNotNullParameter(sender, "sender");
      Intrinsics.checkNotNullParameter(receiver, "receiver");
   }

   public static final AbonentMessageResponse parse(byte[] buffer, Cipher cipher) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
      Intrinsics.checkNotNullParameter(buffer, "buffer");
      Intrinsics.checkNotNullParameter(cipher, "cipher");
      // Shorter frames throw WrongLengthException(39, length). Bytes past index 38 are neither
      // checksummed nor read.
      if (buffer.length >= 39) {
         byte checksum = (byte)0;
         int index = 0;

         // XOR checksum over the first 38 bytes
         while(true) {
            byte value = checksum;
            if (index >= 38) {
               if (value != buffer[38]) {
                  value = buffer[38];
                  throw new ChecksumException(value, checksum, buffer);
               } else {
                  // The decrypted block covers offsets 22 to 37, ending just before the checksum
                  // byte.
                  byte[] decryptedData = cipher.doFinal(buffer, 22, 16);
                  return new AbonentMessageResponse(
                     ByteReader.readAddress(4, 12, buffer, VemAddress.decoder),
                     ByteReader.readAddress(13, 21, buffer, VemAddress.decoder),
                     decryptedData[0],
                     decryptedData[1],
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
