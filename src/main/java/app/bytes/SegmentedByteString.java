/*
 * Presents bytes held in several arrays as one okio ByteString without first copying them into a
 * single array. The directory pairs each array with the cumulative end position of its slice and
 * the slice's start inside that array. Each positional method uses that table the same way: it
 * finds the starting segment, stops each step at that segment's end, and moves on to the next one.
 * Hashing, digesting and flattening walk every slice in order. The text forms and toByteString
 * first flatten into a new array through joinSegments, while write$okio hands the same arrays to a
 * Buffer as shared segments.
 */
package app.bytes;

import app.util.AndroidVersionUtils;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import okio.Buffer;
import okio.ByteString;
import okio.Segment;

public final class SegmentedByteString extends ByteString {
    /**
     * Backing arrays. Only the slice that directory describes belongs to the content, and the
     * order of the arrays is the order of the bytes.
     */
    public final transient byte[][] segments;

    // First segments.length entries: cumulative end position of each segment;
    // next segments.length entries: start offset of each segment inside its array.
    public final transient int[] directory;

    public SegmentedByteString(byte[][] segments, int[] directory) {
        // The base class gets empty data, so the overridden methods here read content from
        // segments and directory.
        super(ByteString.EMPTY.getData$okio());
        Intrinsics.checkNotNullParameter(segments, "segments");
        Intrinsics.checkNotNullParameter(directory, "directory");
        this.segments = segments;
        this.directory = directory;
    }

    @Override
    public ByteString digest$okio(String algorithm) {
        Intrinsics.checkNotNullParameter(algorithm, "algorithm");
        MessageDigest instance;
        try {
            instance = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked IllegalArgumentException that
            // wraps the checked one.
            throw new IllegalArgumentException(e);
        }
        byte[][] segments = this.segments;
        int length = segments.length;
        int index = 0;
        int previousEnd = 0;
        // Each slice length is its cumulative end minus the previous end. With directory {3, 5, 0,
        // 10}, segment 0 feeds 3 bytes from index 0 and segment 1 feeds 2 bytes from index 10.
        while (index < length) {
            int[] directory = this.directory;
            int offset = directory[length + index];
            int end = directory[index];
            instance.update(this.segments[index], offset, end - previousEnd);
            index++;
            previousEnd = end;
        }
        byte[] digest = instance.digest();
        Intrinsics.checkNotNullExpressionValue(digest, "digest.digest()");
        return new ByteString(digest);
    }

    @Override
    public int getSize$okio() {
        // The last cumulative end is the total length, so at least one segment is needed here.
        return this.directory[this.segments.length - 1];
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != this) {
            // The size check runs first. Then rangeEquals compares segment by segment against any
            // ByteString, so content decides equality, not representation.
            return (obj instanceof ByteString) && ((ByteString) obj).size() == size() && rangeEquals(0, (ByteString) obj, 0, size());
        }
        return true;
    }

    @Override
    public byte internalGet$okio(int pos) {
        // Rejects a pos outside 0 until size before any segment is looked up.
        AndroidVersionUtils.checkOffsetAndCount((long) this.directory[this.segments.length - 1], (long) pos, 1L);
        int segmentIndex = AndroidVersionUtils.segmentIndex(this, pos);
        int segmentStart = segmentIndex == 0 ? 0 : this.directory[segmentIndex - 1];
        int[] directory = this.directory;
        byte[][] segments = this.segments;
        // With directory {3, 5, 0, 10}, pos 4 lies in segment 1, whose content starts at 3, so the
        // array index is (4 - 3) + 10 = 11.
        return segments[segmentIndex][(pos - segmentStart) + directory[segments.length + segmentIndex]];
    }

    @Override
    public boolean rangeEquals(int offset, ByteString byteString, int otherOffset, int byteCount) {
        Intrinsics.checkNotNullParameter(byteString, "other");
        // Only this side's range is checked here; the other ByteString checks its own range in its
        // rangeEquals call.
        if (offset < 0 || offset > size() - byteCount) {
            return false;
        }
        int endOffset = byteCount + offset;
        int segmentIndex = AndroidVersionUtils.segmentIndex(this, offset);
        while (offset < endOffset) {
            int segmentStart = segmentIndex == 0 ? 0 : this.directory[segmentIndex - 1];
            int[] directory = this.directory;
            int segmentSize = directory[segmentIndex] - segmentStart;
            byte[][] segments = this.segments;
            int segmentOffset = directory[segments.length + segmentIndex];
            // Each chunk stops at the earlier of the requested end and this segment's end. For
            // offset 2, byteCount 3 and directory {3, 5, ...}, the first pass compares 1 byte and
            // the second pass compares 2.
            int count = Math.min(endOffset, segmentSize + segmentStart) - offset;
            if (!byteString.rangeEquals(otherOffset, segments[segmentIndex], (offset - segmentStart) + segmentOffset, count)) {
                return false;
            }
            // Both cursors advance by the same count, so the next segment is compared against the
            // matching part of other.
            otherOffset += count;
            offset += count;
            segmentIndex++;
        }
        return true;
    }

    @Override
    public boolean rangeEquals(int offset, byte[] byteArray, int otherOffset, int byteCount) {
        Intrinsics.checkNotNullParameter(byteArray, "other");
        // An out-of-range request on either side returns false instead of throwing.
        if (offset < 0 || offset > size() - byteCount || otherOffset < 0 || otherOffset > byteArray.length - byteCount) {
            return false;
        }
        int endOffset = byteCount + offset;
        int segmentIndex = AndroidVersionUtils.segmentIndex(this, offset);
        while (offset < endOffset) {
            int segmentStart = segmentIndex == 0 ? 0 : this.directory[segmentIndex - 1];
            int[] directory = this.directory;
            int segmentSize = directory[segmentIndex] - segmentStart;
            byte[][] segments = this.segments;
            int segmentOffset = directory[segments.length + segmentIndex];
            int count = Math.min(endOffset, segmentSize + segmentStart) - offset;
            if (!AndroidVersionUtils.arrayRangeEquals(segments[segmentIndex], (offset - segmentStart) + segmentOffset, byteArray, otherOffset, count)) {
                return false;
            }
            otherOffset += count;
            offset += count;
            segmentIndex++;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A cached value of 0 means not yet computed, so content that hashes to 0 is recomputed on
        // each call.
        int cached = getHashCode$okio();
        if (cached != 0) {
            return cached;
        }
        byte[][] segments = this.segments;
        int length = segments.length;
        int index = 0;
        int previousEnd = 0;
        int result = 1;
        while (index < length) {
            int[] directory = this.directory;
            int pos = directory[length + index];
            int end = directory[index];
            byte[] segment = this.segments[index];
            int limit = (end - previousEnd) + pos;
            while (pos < limit) {
                // Uses the same polynomial as java.util.Arrays.hashCode, starting from 1, so the
                // result equals hashing the flattened bytes.
                result = (result * 31) + segment[pos];
                pos++;
            }
            index++;
            previousEnd = end;
        }
        setHashCode$okio(result);
        return result;
    }

    @Override
    public void write$okio(Buffer buffer, int offset, int byteCount) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        int endOffset = offset + byteCount;
        int segmentIndex = AndroidVersionUtils.segmentIndex(this, offset);
        while (offset < endOffset) {
            int segmentStart = segmentIndex == 0 ? 0 : this.directory[segmentIndex - 1];
            int[] directory = this.directory;
            int segmentSize = directory[segmentIndex] - segmentStart;
            byte[][] segments = this.segments;
            int segmentOffset = directory[segments.length + segmentIndex];
            int count = Math.min(endOffset, segmentSize + segmentStart) - offset;
            int start = (offset - segmentStart) + segmentOffset;
            byte[] data = this.segments[segmentIndex];
            // The new Segment points at this segment's array over [start, start + count) and is
            // marked shared and not owned, so the bytes are not copied.
            Segment segment = new Segment(data, start, start + count, true, false);
            Segment head = buffer.head;
            // An empty buffer gets the segment as a one-element circular list. Otherwise the
            // segment is pushed after the tail, which is head.prev.
            if (head == null) {
                segment.prev = segment;
                segment.next = segment;
                buffer.head = segment;
            } else {
                Intrinsics.checkNotNull(head);
                Segment tail = head.prev;
                Intrinsics.checkNotNull(tail);
                tail.push(segment);
            }
            offset += count;
            segmentIndex++;
        }
        buffer.setSize$okio(buffer.size() + (long) size());
    }

    /**
     * Copies each slice in order into a new array of size() bytes. toByteArray and toByteString go
     * through this, so each call allocates a fresh copy.
     */
    public byte[] joinSegments() {
        byte[] result = new byte[size()];
        byte[][] segments = this.segments;
        int length = segments.length;
        int index = 0;
        int previousEnd = 0;
        int resultPos = 0;
        while (index < length) {
            int[] directory = this.directory;
            int offset = directory[length + index];
            int end = directory[index];
            byte[] segment = this.segments[index];
            int count = end - previousEnd;
            // resultPos is the write position in the result, while offset is where the slice
            // starts in its own array.
            ArraysKt.copyInto(segment, result, resultPos, offset, offset + count);
            resultPos += count;
            index++;
            previousEnd = end;
        }
        return result;
    }

    @Override
    public String base64() {
        return toByteString().base64();
    }

    @Override
    public String hex() {
        return toByteString().hex();
    }

    @Override
    public ByteString toAsciiLowercase() {
        return toByteString().toAsciiLowercase();
    }

    @Override
    public String toString() {
        return toByteString().toString();
    }

    @Override
    public byte[] toByteArray() {
        return joinSegments();
    }

    /**
     * Wraps a new contiguous copy, so the result does not share arrays with segments.
     */
    public final ByteString toByteString() {
        return new ByteString(joinSegments());
    }
}
