/*
 * Plain data holder for a stored message. It has six constructor fields plus an id assigned after
 * construction, and value-based equals, hashCode and toString.
 */
package app.storage.message;

import kotlin.jvm.internal.Intrinsics;

/**
 * equals, hashCode and toString cover every field except id. Two messages that differ only in
 * id compare equal.
 */
public final class Message {
    public long msgId;
    public String address;
    public String date;
    public String text;
    public int type;
    public boolean bookmarked;
    public int id;

    /**
     * address, date and text must be non-null, or the constructor throws. id starts at 0.
     */
    public Message(final long msgId, final String address, final String date, final String text, final int type, final boolean bookmarked) {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(date, "date");
        Intrinsics.checkNotNullParameter(text, "text");

        this.msgId = msgId;
        this.address = address;
        this.date = date;
        this.text = text;
        this.type = type;
        this.bookmarked = bookmarked;
    }

    @Override
    public boolean equals(Object other) {
        // Compares msgId, address, date, text, type and bookmarked in that order and returns false
        // at the first mismatch. A null or non-Message argument fails the instanceof test.
        if (this == other) {
            return true;
        } else if (!(other instanceof Message)) {
            return false;
        } else {
            Message message = (Message)other;
            if (this.msgId != message.msgId) {
                return false;
            } else if (!Intrinsics.areEqual(this.address, message.address)) {
                return false;
            } else if (!Intrinsics.areEqual(this.date, message.date)) {
                return false;
            } else if (!Intrinsics.areEqual(this.text, message.text)) {
                return false;
            } else if (this.type != message.type) {
                return false;
            } else {
                return this.bookmarked == message.bookmarked;
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds the same six fields equals checks, multiplying the running total by 31 before each
        // addition, so equal messages hash alike. With msgId 1, Long.hashCode gives 1, and the
        // next step is 31 plus the address hash.
        int result = Long.hashCode(this.msgId);
        result = result * 31 + this.address.hashCode();
        result = result * 31 + this.date.hashCode();
        result = result * 31 + this.text.hashCode();
        result = result * 31 + Integer.hashCode(this.type);
        result = result * 31;
        // The flag adds 1 for true and 0 for false. The second check leaves that value unchanged.
        int bookmarked = this.bookmarked ? 1 : 0;
        if (bookmarked != 0) {
            bookmarked = 1;
        }

        return result + bookmarked;
    }

    @Override
    public String toString() {
        return "Message(msgId=" + this.msgId + ", address=" + this.address + ", date=" + this.date + ", text=" + this.text + ", type=" + this.type + ", bookmarked=" + this.bookmarked + ')';
    }
}
