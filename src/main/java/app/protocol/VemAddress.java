/*
 * Represents an address made of vem, group, device and abonent numbers plus a suffix byte. The
 * constructor computes the derived fields once: a combined abonent key, a node type and the byte
 * form. Ordering compares vem, then group, then device, then the abonent key, and equality uses
 * those fields plus the suffix. AddressDecoder rebuilds an address from a 9-byte big-endian
 * buffer, and toString prints every part as an unsigned number.
 */
package app.protocol;

import app.util.AndroidVersionUtils;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class VemAddress implements Comparable<VemAddress> {
    /**
     * Shared decoder instance; the decoder holds no state.
     */
    public static final AddressDecoder decoder = new AddressDecoder(null);
    /**
     * Every part is zero, so its type is Server.
     */
    public static final VemAddress EMPTY = new VemAddress((short) 0, (short) 0, (short) 0, (short) 0, (byte) 0);

    public final byte suffix;
    public final short group;

    // The four parts followed by the suffix byte, as produced by the short encoder.
    public final byte[] bytes;

    public final short device;
    public final short abonent;

    // Abonent number shifted left by eight, combined with the suffix; used for ordering and equality.
    public final int abonentKey;
    /**
     * Set from the first zero part, checked from vem downward, so a zero vem gives Server even
     * when lower parts are set.
     */
    public final NodeType type;
    public final short vem;

    public enum NodeType {
        Server,
        Company,
        Group,
        Vem,
        Abonent
    }

    @Override
    public int compareTo(VemAddress other) {
        Intrinsics.checkNotNullParameter(other, "other");
        short left = this.vem;
        short right = other.vem;
        if (left == right) {
            left = this.group;
            right = other.group;
            if (left == right) {
                left = this.device;
                right = other.device;
                if (left == right) {
                    // These differences cannot overflow, since shorts differ by at most 65535 and
                    // keys lie in 0 to 16777215.
                    return this.abonentKey == other.abonentKey ? 0 : this.abonentKey - other.abonentKey;
                }
            }
        }
        return left - right;
    }

    public VemAddress() {
        // Mask 31 sets all five bits, so every part is 0.
        this((short) 0, (short) 0, (short) 0, (short) 0, (byte) 0, 31);
    }

    public VemAddress(short vem, short group, short device, short abonent, byte suffix) {
        this.vem = vem;
        this.group = group;
        this.device = device;
        this.abonent = abonent;
        this.suffix = suffix;
        // Example: abonent 3 and suffix 1 give (3 << 8) | 1 = 769. The masks keep negative shorts
        // and bytes unsigned.
        this.abonentKey = ((abonent & 65535) << 8) | (suffix & 255);
        // For 7-2-0-5-0, device is the first zero, giving Group. Only an address with all four
        // numbers nonzero is Abonent.
        NodeType nodeType = this.vem == 0 ? NodeType.Server : this.group == 0 ? NodeType.Company : this.device == 0 ? NodeType.Group : abonent == 0 ? NodeType.Vem : NodeType.Abonent;
        this.type = nodeType;
        this.bytes = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(AndroidVersionUtils.toBytes(this.vem), AndroidVersionUtils.toBytes(this.group)), AndroidVersionUtils.toBytes(this.device)), AndroidVersionUtils.toBytes(abonent)), suffix);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal;
        if (obj == null || !(obj instanceof VemAddress)) {
            return false;
        }
        if (this.vem == ((VemAddress) obj).vem && this.group == ((VemAddress) obj).group && this.device == ((VemAddress) obj).device && this.abonentKey == ((VemAddress) obj).abonentKey && this.suffix == ((VemAddress) obj).suffix) {
            equal = true;
        } else {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Uses the signed fields. Addresses that are equal under equals have equal fields, so
        // their hashes match.
        return (((((((this.vem * 31) + this.group) * 31) + this.device) * 31) + this.abonent) * 31) + this.suffix;
    }

    @Override
    public String toString() {
        int vemValue;
        int groupValue;
        int deviceValue;
        int abonentValue;
        int suffixValue;
        short vem = this.vem;
        if (vem < 0) {
            // Adding 65536 shows a negative short as unsigned, so -1 prints as 65535.
            vemValue = vem + 65536;
        } else {
            vemValue = vem;
        }
        short group = this.group;
        if (group < 0) {
            groupValue = group + 65536;
        } else {
            groupValue = group;
        }
        short device = this.device;
        if (device < 0) {
            deviceValue = device + 65536;
        } else {
            deviceValue = device;
        }
        short abonent = this.abonent;
        if (abonent < 0) {
            abonentValue = abonent + 65536;
        } else {
            abonentValue = abonent;
        }
        byte suffix = this.suffix;
        if (suffix < 0) {
            suffixValue = suffix + 256;
        } else {
            suffixValue = suffix;
        }
        return vemValue + "-" + groupValue + "-" + deviceValue + "-" + abonentValue + "-" + suffixValue;
    }

    public VemAddress(short vem, short group, short device, short abonent, byte suffix, int mask) {
        // Each mask bit zeroes one part: 1 zeroes vem, 2 group, 4 device, 8 abonent and 16 suffix.
        this((mask & 1) != 0 ? 0 : vem, (mask & 2) != 0 ? 0 : group, (mask & 4) != 0 ? 0 : device, (mask & 8) != 0 ? 0 : abonent, (mask & 16) != 0 ? 0 : suffix);
    }

    public static final class MalformedDataException extends Exception {
        public final String message;

        public MalformedDataException(String message, int mask) {
            super((mask & 1) != 0 ? "" : null);
            this.message = (mask & 1) != 0 ? "" : null;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    public static final class AddressDecoder {
        public AddressDecoder(DefaultConstructorMarker marker) {
        }

        public final VemAddress decode(byte[] buffer) throws MalformedDataException {
            Intrinsics.checkNotNullParameter(buffer, "buffer");
            // Any length other than 9 is rejected before any byte is read.
            if (buffer.length != 9) {
                throw new MalformedDataException(null, 1);
            }
            // Each byte pair is read big-endian as one unsigned 16-bit value and cast to short, so
            // bytes 0x01 and 0x02 give 258. Byte 8 is taken as the suffix.
            return new VemAddress((short) (((buffer[0] & 255) << 8) | (buffer[1] & 255)), (short) (((buffer[2] & 255) << 8) | (buffer[3] & 255)), (short) (((buffer[4] & 255) << 8) | (buffer[5] & 255)), (short) ((buffer[7] & 255) | ((buffer[6] & 255) << 8)), buffer[8]);
        }
    }
}
