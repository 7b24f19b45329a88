/*
 * Builds outgoing protocol frames and turns incoming byte buffers back into typed messages. Packet
 * is abstract, so concrete message classes call its constructor, which lays out a two-byte type
 * code, subtype, counter, sender and receiver address bytes, data that is block-encrypted when a
 * cipher is given, and a trailing XOR checksum. PacketParser, reached through the static
 * Companion, reverses this. It matches bytes 0..1 to a MessageType and drops types missing from
 * the static allowedTypes set. It then either decodes fixed offsets itself after a length and
 * checksum check, or hands the buffer to that message class's own parse. allowedTypes is shared
 * static state that every parse and readHeader call reads.
 */
package app.protocol;

import kotlin.ranges.RangesKt;
import kotlin.ranges.IntRange;
import kotlin.collections.ArraysKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

import app.util.AndroidVersionUtils;
import app.support.ByteReader;

import app.message.abonent.VemHashMessage;
import app.message.abonent.VemInitMessage;
import app.message.abonent.VemRandomMessage;
import app.message.abonent.KeepAliveMessage;
import app.message.abonent.ReconnectRequestMessage;
import app.message.abonent.ResultMessage;
import app.message.abonent.TokenResendMessage;
import app.message.abonent.TokenResendResponseMessage;
import app.message.account.GroupAccountUpdateRequest;
import app.message.account.GroupAccountUpdateResponse;
import app.message.account.VemAccountUpdateRequest;
import app.message.account.VemAccountUpdateResponse;
import app.net.message.AbonentAdminRndRequestMessage;
import app.net.message.AbonentAdminResultMessage;
import app.net.message.AbonentAdminRndResultMessage;
import app.net.message.AdminHashMessage;
import app.net.message.AdminInitMessage;
import app.net.message.AdminKeepAliveMessage;
import app.net.message.AdminResultMessage;
import app.net.message.AdminRndMessage;
import app.net.message.LicenseCheckRequestMessage;
import app.net.message.LicenseCheckResponseMessage;
import app.net.message.ReadDbRequestMessage;
import app.net.message.ReadDbResponseMessage;
import app.net.message.VemAdminResultMessage;
import app.net.message.VemAdminRndRequestMessage;
import app.net.message.VemAdminRndResultMessage;
import app.protocol.abonent.AbonentMessageRequest;
import app.protocol.abonent.AbonentMessageResponse;
import app.protocol.message.AbonentCall;
import app.protocol.message.GoogleAbonentCall;
import app.protocol.message.GoogleAbonentResponse;
import app.protocol.message.SnapshotRequest;
import app.protocol.message.SnapshotResponse;
import app.protocol.message.SoundMessage;
import app.protocol.vem.LoadRequest;
import app.protocol.vem.LoadResponse;
import app.protocol.vem.VemKeepAliveMessage;
import app.protocol.vem.VemResultMessage;
import app.protocol.vem.VemRndMessage;
import app.vem.admin.message.AdminVemBootloaderRequest;
import app.vem.admin.message.AdminVemBootloaderResponse;
import app.vem.admin.message.AdminVemPasswordsRequest;
import app.vem.admin.message.AdminVemPasswordsResponse;
import app.vem.admin.message.AdminVemResetRequest;
import app.vem.admin.message.AdminVemResetResponse;
import app.vem.admin.message.AdminVemSettingsRequest;
import app.vem.admin.message.AdminVemSettingsResponse;
import app.vem.admin.message.BudBvdControlRequest;
import app.vem.admin.message.BudBvdControlResponse;
import app.vem.admin.message.VemAdminPasswordsRequest;
import app.vem.admin.message.VemAdminPasswordsResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Базовый класс для всех пакетов.
 * Разбор пакетов выполняется по двухбайтовому Magic Number.
 */
public abstract class Packet {
    /** Экземпляр парсера пакетов. */
    public static final PacketParser Companion = new PacketParser(null);

    /**
     * Поле, содержащее множество Magic Number, которые допустимо парсить.
     * Любой Magic Number не из этого поля гарантирует возврат null при парсинге.
     * По умолчанию - пустое множество, то есть ни один пакет не будет распарсен.
     */
    static public Set<? extends MessageType> allowedTypes = SetsKt.emptySet();

    /**
     * Двухбайтовый тип пакета.
     */
    public final MessageType magicNumber;

    /**
     * Однобайтовый подтип пакета.
     */
    public final byte subtype;

    /**
     * Счетчик пакета.
     */
    public final byte counter;

    /**
     * Адрес отправителя.
     */
    public final VemAddress sender;

    /**
     * Адрес получателя.
     */
    public final VemAddress receiver;

    /**
     * Данные пакета.
     */
    public final byte[] data;

    /**
     * Полный буфер пакета: заголовок, адреса, данные (зашифрованные, если задан шифр)
     * и контрольная сумма XOR последним байтом.
     */
    public final byte[] frame;

    /**
     * @param magicNumber Двухбайтовый тип пакета
     * @param subtype Однобайтовый подтип пакета
     * @param counter Счетчик пакета
     * @param senderAddress Адрес отправителя
     * @param receiverAddress Адрес получателя
     * @param data Данные пакета
     * @param packetCipher Шифр для данных в буфере пакета. Если null - данные шифроваться не будут.
     */
    public Packet(MessageType magicNumber, byte subtype, byte counter, VemAddress senderAddress, VemAddress receiverAddress, byte[] data, Cipher packetCipher) {
        byte[] encrypted;
        int newSize;
        int i;

        // Required references are checked on entry and throw at once when null. packetCipher is
        // the one reference argument that may be null, and null means the data goes into the frame
        // as plaintext.
        Intrinsics.checkNotNullParameter(magicNumber, "magicNumber");
        Intrinsics.checkNotNullParameter(senderAddress, "senderAddress");
        Intrinsics.checkNotNullParameter(receiverAddress, "receiverAddress");
        Intrinsics.checkNotNullParameter(data, "data");
        this.magicNumber = magicNumber;
        this.subtype = subtype;
        this.counter = counter;
        this.sender = senderAddress;
        this.receiver = receiverAddress;
        // The field keeps the caller's array itself, so later writes to that array show through
        // data. frame is assembled with ArraysKt.plus, which builds new arrays, so frame does not
        // change along with it.
        this.data = data;
        // Encryption runs only when there is a cipher and at least one data byte; empty data skips
        // the cipher and the frame then carries no data bytes. Nothing here calls init, so the
        // cipher must already be initialized. It must also report a non-zero block size, because a
        // getBlockSize of 0 would make the remainder below throw ArithmeticException.
        if (packetCipher != null && data.length != 0) {
            // Данные дополняются нулями до кратного размеру блока
            if (data.length % packetCipher.getBlockSize() != 0) {
                // Rounds up to the next multiple of the block size. With a 16-byte block and 20
                // data bytes, 20 % 16 = 4, so newSize = 20 + (16 - 4) = 32 and 12 zero bytes
                // follow the data. A length of exactly 32 skips this branch and is used as is.
                newSize = data.length + (packetCipher.getBlockSize() - (data.length % packetCipher.getBlockSize()));
                encrypted = new byte[newSize];
                i = 0;
                while (i < newSize) {
                    encrypted[i] = (byte) 0;
                    i = i + 1;
                }
                // Plaintext goes to the front of the padded buffer; the bytes after it stay zero
                // and form the padding.
                System.arraycopy(this.data, 0, encrypted, 0, this.data.length);
            }
            else {
                // The data is already a whole number of blocks, so the caller's array is passed to
                // doFinal directly; doFinal(byte[]) returns its output in a new array.
                encrypted = data;
            }
            try {
                // doFinal encrypts the whole buffer in one call and then resets the cipher to its
                // initialized state, so the same Cipher object can encrypt the next packet.
                encrypted = packetCipher.doFinal(encrypted);
            } catch (BadPaddingException | IllegalBlockSizeException ex) {
                // Both checked exceptions are rethrown unchanged through sneakyThrow, so the
                // constructor needs no throws clause for them; the leading throw tells the
                // compiler this catch block ends here.
                throw sneakyThrow(ex);
            }
            Intrinsics.checkNotNullExpressionValue(encrypted, "cipher.doFinal(dataBuff)");
            // This reassigns the parameter, not the field. The data field keeps the original
            // unpadded plaintext, while the frame buffer below is built from the padded ciphertext.
            data = encrypted;
        }

        // Header layout: bytes 0..1 are the type code, byte 2 the subtype, byte 3 the counter,
        // then the sender bytes and the receiver bytes. The parser reads the addresses starting at
        // offsets 4 and 13. This array is used only to compute the checksum below.
        byte[] header = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(AndroidVersionUtils.shortToBytes(magicNumber.code), subtype)
                , counter), senderAddress.bytes), receiverAddress.bytes);
        // When a cipher ran, data here is the padded ciphertext, so the checksum covers the bytes
        // actually placed in the frame, not the plaintext.
        byte[] headerAndData = ArraysKt.plus(header, data);
        byte checksum = 0;
        // XOR over every header and data byte. For example, bytes 0x12 and 0x34 give 0x12 ^ 0x34 =
        // 0x26; byte order does not change the result.
        for(Byte b : headerAndData) {
            checksum = (byte) (checksum ^ b);
        }

        // The frame repeats the header-plus-data concatenation and appends the checksum, so its
        // length is header + data + 1. The XOR of all its bytes, checksum included, is always 0.
        // checkLengthAndChecksum and the variable-length branch of parse test the same property by
        // comparing the XOR of the preceding bytes with the final byte.
        this.frame = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(AndroidVersionUtils.shortToBytes(magicNumber.code), subtype)
                , counter), senderAddress.bytes), receiverAddress.bytes), data), checksum);
    }

    /**
     * @param magicNumber Двухбайтовый тип пакета
     * @param subtype Однобайтовый подтип пакета
     * @param counter Счетчик пакета
     * @param senderAddress Адрес отправителя
     * @param receiverAddress Адрес получателя
     * @param data Данные пакета
     * @param packetCipher Шифр для данных в буфере пакета. Не используется, если в mask задан бит 64.
     * @param mask Маска параметров по умолчанию: бит 32 заменяет данные пустым массивом.
     */
    public Packet(MessageType magicNumber, byte subtype, byte counter, VemAddress senderAddress, VemAddress receiverAddress, byte[] data, Cipher packetCipher, int mask) {
        // Bit 32 of the mask replaces the data with an empty array. The cipher argument is always
        // dropped when bit 64 is set; otherwise it encrypts the data.
        this(magicNumber, subtype, counter, senderAddress, receiverAddress, (mask & 32) != 0 ? new byte[0] : data, (mask & 64) != 0 ? null : packetCipher);
    }

    /** Пробрасывает проверяемое исключение без объявления его в throws. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at run time and the original exception
        // object is thrown as it is. At the call site T has no other bound and is inferred as
        // RuntimeException, so the caller need not declare it. The method never actually returns a
        // value.
        throw (T) thrown;
    }

    /**
     * Codes 0..4 are compared with the byte at index 22 in several layouts decoded by
     * PacketParser.parse. A byte that matches none of them leaves the result at NONE instead of
     * failing.
     */
    public enum DeviceType {
        NONE((byte)0),
        ANDROID((byte)1),
        APPLE((byte)2),
        HUAWEI((byte)3),
        SIP((byte)4);

        public final byte code;

        DeviceType(byte code) {
            this.code = code;
        }
    }


    public static final class WrongLengthException extends Exception {
        public WrongLengthException(int min, int max, int current) {
            super("Wrong buffer length discovered while parsing. Buffer length must be in rage " + min + ".." + max + " but " + current + " received");
        }

        public WrongLengthException(int min, int current) {
            // Delegates to the String constructor, so this form states only the required minimum
            // and the size received.
            this("Wrong buffer length discovered while parsing. Min buffer of size " + min + " required but received buffer size " + current);
        }

        public WrongLengthException(String msg) {
            super(msg);
            Intrinsics.checkNotNullParameter(msg, "msg");
        }
    }

    public static final class ChecksumException extends Exception {
        /**
         * Argument order matters: etalonSum is the byte found in the buffer and realSum is the
         * value computed from it, yet the message prints the computed value first. Formatting a
         * Byte with %02x gives two hex digits even for negative values, so -1 prints as ff.
         */
        public ChecksumException(byte etalonSum, byte realSum, byte[] buffer) throws IOException {
            // The buffer is appended as one unbroken hex string with no separator, prefix, postfix
            // or length limit (limit -1), so bytes 0x0A and 0xFF appear as 0aff.
            super("Buffer contains wrong checksum (" + String.format("0x%02x", Arrays.copyOf(new Object[]{realSum}, 1)) + " calculated but " + String.format("0x%02x", Arrays.copyOf(new Object[]{etalonSum}, 1)) + " found. Buffer: " + ArraysKt.joinToString(buffer, "", "", "", -1, "...", HexByteFormatter.INSTANCE));
            Intrinsics.checkNotNullParameter(buffer, "buffer");
        }

        /** Форматирует байт как две шестнадцатеричные цифры. */
        public static final class HexByteFormatter extends Lambda implements Function1 {
            /**
             * The formatter holds no state, so this one shared instance serves every exception
             * message.
             */
            public static final HexByteFormatter INSTANCE = new HexByteFormatter();

            @Override
            public Object invoke(Object value) {
                // Bytes arrive boxed and are read through Number. Masking with 255 turns the
                // signed byte into 0..255 before formatting, so -1 becomes 255 and prints as ff,
                // and 10 prints as 0a.
                String formatted = String.format("%02x", Arrays.copyOf(new Object[]{((Number) value).byteValue() & 255}, 1));
                Intrinsics.checkNotNullExpressionValue(formatted, "format(this, *args)");
                return formatted;
            }

            public HexByteFormatter() {
                // Arity 1 for Kotlin's Lambda base class, matching the single-argument invoke.
                super(1);
            }
        }
    }

    /**
     * Выборка пакетов в класс, наследуемый от Packet, в соответствии с двухбайтовым Magic Number.
     */
    public static final class PacketParser {
        /**
         * The marker argument is ignored; Packet.Companion is created by passing null.
         */
        public PacketParser(DefaultConstructorMarker marker) {}

        /**
         * Возвращает null, если тип пакета не найден, не разрешен или для него нужен шифр, а он не задан.
         */
        public Packet parse(byte[] buff, Cipher packetCipher) throws VemAddress.MalformedDataException, ChecksumException, WrongLengthException, IOException, BadPaddingException, IllegalBlockSizeException {
            // A null buffer fails here, before any type lookup.
            Intrinsics.checkNotNullParameter(buff, "buffer");


            MessageType messageType = null;
            // Stays NONE unless one of the device-byte loops below finds a matching code.
            DeviceType deviceType = DeviceType.NONE;

            // Linear search over the MessageType constants for the one whose code equals bytes
            // 0..1 decoded as a short; IntRange is inclusive. The first match wins. A buffer
            // shorter than two bytes makes sliceArray throw instead of returning null.
            for(MessageType type : MessageType.values()) {
                long typeCode = type.code;
                long bufferCode = AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(buff, new IntRange(0, 1)));
                if (typeCode == bufferCode) {
                    messageType = type;
                    break;
                }
            }

            // An unrecognised type code is not an error; the caller gets null.
            if (messageType == null)
                return null;

            // Type filtering happens before any length or checksum check, so a disallowed packet
            // returns null even when it is malformed.
            if (!allowedTypes.contains(messageType)) {
                return null;
            } else {
                // Branches are keyed by the constant's ordinal, its position in the MessageType
                // declaration, not by its code. Inserting, removing or reordering MessageType
                // constants shifts which branch decodes which type, so this switch has to stay in
                // step with that enum's order.
                switch(messageType.ordinal()) {
                    case 0:
                        // Fixed-size branches pass the full frame size. Here 23 means indices
                        // 0..21 hold type, subtype, counter and both addresses, and index 22 is
                        // the checksum, so this type carries no payload.
                        checkLengthAndChecksum(buff, 23);
                        VemAddress sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        VemAddress receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        return new app.protocol.vem.VemInitMessage(sender, receiver);
                    case 1:
                        // 27 bytes: a four-byte int at 22..25 and the checksum at 26. Cases 5, 7,
                        // 8, 10 and 19 use the same layout.
                        checkLengthAndChecksum(buff, 27);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        int rnd = AndroidVersionUtils.bytesToInt(ArraysKt.sliceArray(buff, new IntRange(22, 25)));
                        return new VemRndMessage(sender, receiver, rnd);
                    case 2:
                        // 55 bytes: the block read from 22..53 ends just before the checksum at
                        // index 54.
                        checkLengthAndChecksum(buff, 55);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        byte[] chlg = ByteReader.readBytes(22, 53, buff);
                        return new app.protocol.vem.VemHashMessage(sender, receiver, chlg);
                    case 3:
                        // 24 bytes: one result byte at 22 and the checksum at 23; cases 6, 9 and
                        // 25 share this shape.
                        checkLengthAndChecksum(buff, 24);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        byte result = buff[22];
                        return new VemResultMessage(sender, receiver, result);
                    case 4:
                        checkLengthAndChecksum(buff, 23);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        // No payload. Bytes 2 and 3, the positions the Packet constructor fills
                        // with subtype and counter, are passed on as separate values.
                        return new VemKeepAliveMessage(sender, receiver, buff[2], buff[3]);
                    case 5:
                        checkLengthAndChecksum(buff, 27);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        rnd = AndroidVersionUtils.bytesToInt(ArraysKt.sliceArray(buff, new IntRange(22, 25)));
                        return new VemAdminRndRequestMessage(sender, receiver, rnd);
                    case 6:
                        checkLengthAndChecksum(buff, 24);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        result = buff[22];
                        return new VemAdminResultMessage(sender, receiver, result);
                    case 7:
                        checkLengthAndChecksum(buff, 27);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        rnd = AndroidVersionUtils.bytesToInt(ArraysKt.sliceArray(buff, new IntRange(22, 25)));
                        return new VemAdminRndResultMessage(sender, receiver, rnd);
                    case 8:
                        checkLengthAndChecksum(buff, 27);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        rnd = AndroidVersionUtils.bytesToInt(ArraysKt.sliceArray(buff, new IntRange(22, 25)));
                        return new AbonentAdminRndRequestMessage(sender, receiver, rnd);
                    case 9:
                        checkLengthAndChecksum(buff, 24);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        result = buff[22];
                        return new AbonentAdminResultMessage(sender, receiver, result);
                    case 10:
                        checkLengthAndChecksum(buff, 27);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        rnd = AndroidVersionUtils.bytesToInt(ArraysKt.sliceArray(buff, new IntRange(22, 25)));
                        return new AbonentAdminRndResultMessage(sender, receiver, rnd);
                    case 11:
                        // 24 bytes: the device byte at 22 and the checksum at 23.
                        checkLengthAndChecksum(buff, 24);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);

                        // Maps the byte at 22 to a DeviceType by comparing codes; with no match,
                        // deviceType keeps its initial NONE. Cases 12, 13, 14, 16 and 17 repeat
                        // this lookup.
                        for(DeviceType type : DeviceType.values()) {
                            long deviceCode = type.code;
                            long bufferCode = buff[22];
                            if (deviceCode == bufferCode) {
                                deviceType = type;
                                break;
                            }
                        }
                        return new VemInitMessage(sender, receiver, deviceType);
                    case 12:
                        checkLengthAndChecksum(buff, 28);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);

                        for(DeviceType type : DeviceType.values()) {
                            long deviceCode = type.code;
                            long bufferCode = buff[22];
                            if (deviceCode == bufferCode) {
                                deviceType = type;
                                break;
                            }
                        }

                        // 28 bytes: the device byte at 22, then a four-byte int at 23..26 and the
                        // checksum at 27. The int sits one byte later than in the plain random
                        // layout because of the device byte.
                        int random = AndroidVersionUtils.bytesToInt(ArraysKt.sliceArray(buff, new IntRange(23, 26)));
                        return new VemRandomMessage(sender, receiver, deviceType, random);
                    case 13:
                        checkLengthAndChecksum(buff, 56);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);

                        for (DeviceType type : DeviceType.values()) {
                            long deviceCode = type.code;
                            long bufferCode = buff[22];
                            if (deviceCode == bufferCode) {
                                deviceType = type;
                                break;
                            }
                        }

                        // 56 bytes: the device byte at 22, a block from 23..54 and the checksum at
                        // 55.
                        byte[] hash = ByteReader.readBytes(23, 54, buff);
                        return new VemHashMessage(sender, receiver, deviceType, hash);
                    case 14:
                        checkLengthAndChecksum(buff, 25);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        // Bytes 2 and 3 are taken from the subtype and counter positions. The
                        // result byte follows the device byte at 23, and the checksum is at 24.
                        byte modelType = buff[2];
                        byte firmwareVersion = buff[3];

                        for(DeviceType type : DeviceType.values()) {
                            long deviceCode = type.code;
                            long bufferCode = buff[22];
                            if (deviceCode == bufferCode) {
                                deviceType = type;
                                break;
                            }
                        }

                        byte abonentResult = buff[23];
                        return new ResultMessage(sender, receiver, modelType, firmwareVersion, deviceType, abonentResult);
                    case 15:
                        checkLengthAndChecksum(buff, 23);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        return new KeepAliveMessage(sender, receiver, buff[2], buff[3]);
                    case 16:
                        // 157-byte frame: device 22, idG 23, chunk count 24, chunk index 25, a
                        // two-byte size at 26..27, the chunk window 28..155 and the checksum at
                        // 156. The window is read in full; tokenSize is passed along separately,
                        // and the chunk is not cut to that size here.
                        checkLengthAndChecksum(buff, 157);

                        short tokenSize = AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(buff, new IntRange(26, 27)));
                        byte[] tokenChunk = ByteReader.readBytes(28, 155, buff);

                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);

                        for(DeviceType type : DeviceType.values()) {
                            long deviceCode = type.code;
                            long bufferCode = buff[22];
                            if (deviceCode == bufferCode) {
                                deviceType = type;
                                break;
                            }
                        }

                        byte idG = buff[23];
                        byte chunkCount = buff[24];
                        byte chunkIndex = buff[25];
                        return new TokenResendMessage(sender, receiver, deviceType, idG, chunkCount, chunkIndex, tokenSize, tokenChunk);
                    case 17:
                        // 29-byte frame: device 22, chunk count 23, chunk index 24, a two-byte
                        // size at 25..26, status 27 and checksum 28. Case 16 has an idG byte where
                        // this one has none, so here count and index sit one byte earlier.
                        checkLengthAndChecksum(buff, 29);

                        tokenSize = AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(buff, new IntRange(25, 26)));
                        byte status = buff[27];

                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);

                        for(DeviceType type : DeviceType.values()) {
                            long deviceCode = type.code;
                            long bufferCode = buff[22];
                            if (deviceCode == bufferCode) {
                                deviceType = type;
                                break;
                            }
                        }

                        chunkCount = buff[23];
                        chunkIndex = buff[24];
                        return new TokenResendResponseMessage(sender, receiver, deviceType, chunkCount, chunkIndex, tokenSize, status);
                    case 18:
                        checkLengthAndChecksum(buff, 23);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        return new AdminInitMessage(sender, receiver);
                    case 19:
                        checkLengthAndChecksum(buff, 27);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        rnd = AndroidVersionUtils.bytesToInt(ArraysKt.sliceArray(buff, new IntRange(22, 25)));
                        return new AdminRndMessage(sender, receiver, rnd);
                    case 20:
                        // From here on, several types are decoded by their own message class,
                        // which does its own validation; this method only routes the buffer.
                        return AdminHashMessage.parse(buff);
                    case 21:
                        return AdminResultMessage.parse(buff);
                    case 22:
                        return AdminKeepAliveMessage.parse(buff);
                    case 23:
                        // Unlike most cipher-taking branches, this one passes the cipher on even
                        // when it is null and leaves that case to GoogleAbonentCall.parse.
                        return GoogleAbonentCall.parse(buff, packetCipher);
                    case 24:
                        // Types that need decryption return null when no cipher is supplied, as
                        // the method contract states, instead of throwing.
                        return packetCipher != null
                                ? GoogleAbonentResponse.parse(buff, packetCipher)
                                : null;
                    case 25:
                        checkLengthAndChecksum(buff, 24);
                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);
                        result = buff[22];
                        return new ReconnectRequestMessage(sender, receiver, result);
                    case 26:
                        return packetCipher != null
                                ? AbonentCall.parse(buff, packetCipher)
                                : null;
                    case 27:
                        return packetCipher != null
                                ? SnapshotRequest.parse(buff, packetCipher)
                                : null;
                    case 28:
                        return SnapshotResponse.parse(buff);
                    case 29:
                        return packetCipher != null
                                ? SoundMessage.parse(buff, packetCipher)
                                : null;
                    case 30:
                        return packetCipher != null
                                ? AbonentMessageRequest.parse(buff, packetCipher)
                                : null;
                    case 31:
                        return packetCipher != null
                                ? AbonentMessageResponse.parse(buff, packetCipher)
                                : null;
                    case 32:
                        return packetCipher != null
                                ? AdminVemPasswordsRequest.parse(buff, packetCipher)
                                : null;
                    case 33:
                        return packetCipher != null
                                ? AdminVemPasswordsResponse.parse(buff, packetCipher)
                                : null;
                    case 34:
                        return VemAdminPasswordsRequest.parse(buff);
                    case 35:
                        return packetCipher != null
                                ? VemAdminPasswordsResponse.parse(buff, packetCipher)
                                : null;
                    case 36:
                        return packetCipher != null
                                ? VemAccountUpdateRequest.parse(buff, packetCipher)
                                : null;
                    case 37:
                        return packetCipher != null
                                ? VemAccountUpdateResponse.parse(buff, packetCipher)
                                : null;
                    case 38:
                        return packetCipher != null
                                ? GroupAccountUpdateRequest.parse(buff, packetCipher)
                                : null;
                    case 39:
                        return packetCipher != null
                                ? GroupAccountUpdateResponse.parse(buff, packetCipher)
                                : null;
                    case 40:
                        return packetCipher != null
                                ? BudBvdControlRequest.parse(buff, packetCipher)
                                : null;
                    case 41:
                        return packetCipher != null
                                ? BudBvdControlResponse.parse(buff, packetCipher)
                                : null;
                    case 42:
                        return packetCipher != null
                                ? AdminVemSettingsRequest.parse(buff, packetCipher)
                                : null;
                    case 43:
                        return packetCipher != null
                                ? AdminVemSettingsResponse.parse(buff, packetCipher)
                                : null;
                    case 44:
                        return packetCipher != null
                                ? AdminVemResetRequest.parse(buff, packetCipher)
                                : null;
                    case 45:
                        return packetCipher != null
                                ? AdminVemResetResponse.parse(buff, packetCipher)
                                : null;
                    case 46:
                        // Пакет переменной длины: контрольная сумма в последнем байте
                        if (buff.length < 23) {
                            throw new WrongLengthException(23, buff.length);
                        }
                        // The checksum covers every byte before the last one, since lastIndex is
                        // size - 1. For a 30-byte buffer, bytes 0..28 are compared with byte 29.
                        int lastIndex = ArraysKt.getLastIndex(buff);
                        byte checksum = 0;
                        for (int i = 0; i < lastIndex; i++) {
                            checksum = (byte) (buff[i] ^ checksum);
                        }
                        if (checksum != ArraysKt.last(buff)) {
                            throw new ChecksumException(ArraysKt.last(buff), checksum, buff);
                        }

                        sender = ByteReader.readAddress(4, 12, buff, VemAddress.decoder);
                        receiver = ByteReader.readAddress(13, 21, buff, VemAddress.decoder);

                        // until excludes its end, so the payload runs from 22 up to but not
                        // including the checksum. That gives 22..28 (7 bytes) for a 30-byte buffer
                        // and an empty array for the minimum 23-byte buffer.
                        byte[] dataProg = ArraysKt.sliceArray(buff, RangesKt.until(22, ArraysKt.getLastIndex(buff)));

                        return new AdminVemBootloaderRequest(sender, receiver, dataProg);
                    case 47:
                        return AdminVemBootloaderResponse.parse(buff);
                    case 48:
                        return ReadDbRequestMessage.parse(buff);
                    case 49:
                        return packetCipher != null
                                ? ReadDbResponseMessage.parse(buff, packetCipher)
                                : null;
                    case 50:
                        return LicenseCheckRequestMessage.parse(buff);
                    case 51:
                        return LicenseCheckResponseMessage.parse(buff);
                    case 52:
                        return LoadRequest.parse(buff);
                    case 53:
                        return LoadResponse.parse(buff);
                    default:
                        // Reached only if MessageType declares constants beyond those handled
                        // above, that is with ordinal 54 or higher.
                        throw new NoWhenBranchMatchedException();
                }
            }
        }

        /**
         * Проверяет минимальную длину буфера и контрольную сумму XOR,
         * записанную в байте с индексом length - 1.
         */
        private static void checkLengthAndChecksum(byte[] buff, int length) throws WrongLengthException, ChecksumException, IOException {
            // Only a minimum length is enforced. A longer buffer passes, the checksum is taken at
            // index length - 1 rather than at the buffer's end, and any trailing bytes are
            // ignored.
            if (buff.length < length) {
                throw new WrongLengthException(length, buff.length);
            }
            byte checksum = 0;
            // XOR of bytes 0..length-2; for length 24 that is bytes 0..22, compared with byte 23.
            for (int i = 0; i < length - 1; i++) {
                checksum = (byte) (buff[i] ^ checksum);
            }
            if (checksum != buff[length - 1]) {
                // Passes the stored byte first and the computed one second, the order
                // ChecksumException expects.
                throw new ChecksumException(buff[length - 1], checksum, buff);
            }
        }

        /**
         * Читает тип пакета и адреса без проверки длины и контрольной суммы.
         * Третий элемент - разрешен ли тип для парсинга.
         */
        public Triple<MessageType, Pair<VemAddress, VemAddress>, Boolean> readHeader(byte[] buffer) throws VemAddress.MalformedDataException {
            // Unlike parse, this reads the addresses for any known type, allowed or not, and does
            // no length or checksum check, so a caller can see a packet's sender and receiver even
            // when parse would reject it.
            Intrinsics.checkNotNullParameter(buffer, "buffer");

            MessageType findRes = null;

            // Same type lookup as in parse; a buffer shorter than two bytes throws from
            // sliceArray.
            for(MessageType type : MessageType.values()) {
                long typeCode = type.code;
                long bufferCode = AndroidVersionUtils.bytesToShort(ArraysKt.sliceArray(buffer, new IntRange(0, 1)));
                if (typeCode == bufferCode) {
                    findRes = type;
                    break;
                }
            }

            // An unknown code gives (null, null, false) rather than null, so callers always get a
            // Triple. A known code gives the type, the sender and receiver pair, and whether
            // allowedTypes contains that type.
            return findRes != null
                    ? new Triple<>(findRes, new Pair<>(
                            ByteReader.readAddress(4, 12, buffer, VemAddress.decoder)
                            , ByteReader.readAddress(13, 21, buffer, VemAddress.decoder))
                            , allowedTypes.contains(findRes))
                    : new Triple<>(null, null, false);
        }
    }



}
