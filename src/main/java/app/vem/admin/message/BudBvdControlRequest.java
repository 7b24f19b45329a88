/*
 * Carries a variable-length control request and rebuilds it from an encrypted frame of 39 to 151
 * bytes. parse checks the trailing XOR checksum over every earlier byte and requires the encrypted
 * span to be a whole number of cipher blocks. It decrypts that span and keeps all of it as the
 * body, and both addresses come from the clear header.
 */
package app.vem.admin.message;

import app.support.ByteReader;
import kotlin.ranges.IntRange;
import kotlin.collections.ArraysKt;
import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class BudBvdControlRequest extends Packet {
  public BudBvdControlRequest(VemAddress sender, VemAddress receiver, byte[] body, Cipher cipher) {
    // The body goes to Packet unchanged, so its length is whatever the caller or the decryption
    // produced.
    super(MessageType.BUD_BVD_CONTROL_REQUEST, (byte) 4, (byte) 2, sender, receiver, body, null);
    Intrinsics.checkNotNullParameter(sender, "sender");
    Intrinsics.checkNotNullParameter(receiver, "receiver");
    Intrinsics.checkNotNullParameter(body, "body");
  }

  public static final BudBvdControlRequest parse(byte[] buffer, Cipher cipher) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
    Intrinsics.checkNotNullParameter(buffer, "buffer");
    Intrinsics.checkNotNullParameter(cipher, "cipher");
    // Both bounds are inclusive, which allows an encrypted span of 16 to 128 bytes.
    if (buffer.length >= 39 && buffer.length <= 151) {
      byte checksum = 0;
      int lastIndex = ArraysKt.getLastIndex(buffer);

      // XOR of all bytes except the last one, which holds the checksum
      for (int i = 0; i < lastIndex; ++i) {
        checksum = (byte) (checksum ^ buffer[i]);
      }

      if (checksum != ArraysKt.last(buffer)) {
        throw new ChecksumException(ArraysKt.last(buffer), checksum, buffer);
      } else {
        // encrypted payload lies between the 22-byte header and the checksum byte
        int dataLength = buffer.length - 23;
        // With a 16-byte block, a 39-byte frame gives 16 and passes. A 40-byte frame gives 17, 17
        // % 16 = 1, and is rejected before decryption. This check follows the checksum, so a frame
        // failing both reports ChecksumException.
        if (dataLength % cipher.getBlockSize() != 0) {
          throw new WrongLengthException("Data length is " + dataLength + " not multiple by " + cipher.getBlockSize() + ". " + dataLength + " % " + cipher.getBlockSize() + " = " + dataLength % cipher.getBlockSize() + ". Can't decrypt data.");
        } else {
          // Decryption reads from offset 22 for dataLength bytes, so the checksum byte is never
          // fed to the cipher.
          byte[] decryptedData = cipher.doFinal(buffer, 22, dataLength);
          VemAddress.AddressDecoder decoder = VemAddress.decoder;
          VemAddress senderAddress = ByteReader.readAddress(4, 12, buffer, decoder);
          // The receiver is decoded straight from the inclusive nine-byte slice 13..21, while the
          // sender uses ByteReader.readAddress.
          VemAddress receiverAddress = decoder.decode(ArraysKt.sliceArray(buffer, new IntRange(13, 21)));
          Intrinsics.checkNotNullExpressionValue(decryptedData, "decryptedData");
          return new BudBvdControlRequest(senderAddress, receiverAddress, decryptedData, null);
        }
      }
    } else {
      // The exception receives both inclusive bounds and the actual length.
      throw new WrongLengthException(39, 151, buffer.length);
    }
  }
}
