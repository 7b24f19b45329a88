/*
 * Immutable record of one message: an int id, address, date and text strings, a MessageType and a
 * bookmarked flag. The constructor rejects null for every reference argument, so hashCode can call
 * hashCode on each field without a guard. equals and hashCode cover all six fields, including id
 * and bookmarked. Two messages with identical text but different ids or flags are therefore
 * unequal.
 */
package app.data.settings;

public final class Message {

  public final int id;

  public final java.lang.String address;

  public final java.lang.String date;

  public final java.lang.String text;

  public final app.data.settings.Message.MessageType type;

  public final boolean bookmarked;

  public Message(int id,
  java.lang.String address,
  java.lang.String date,
  java.lang.String text,
  app.data.settings.Message.MessageType type, boolean bookmarked) {
    // Throws on the first null among address, date, text and type, checked in that order; id and
    // bookmarked are primitives and need no check.
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(address, "address");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(date, "date");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "text");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "type");
    this.id = id;
    this.address = address;
    this.date = date;
    this.text = text;
    this.type = type;
    this.bookmarked = bookmarked;
  }

  @java.lang.Override()
  public final boolean equals(
  java.lang.Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof Message)) {
      return false;
    }
    Message other = (Message) object;
    if (id != other.id) {
      return false;
    }
    // areEqual is null-safe, although the constructor already guarantees non-null strings.
    if (!kotlin.jvm.internal.Intrinsics.areEqual(address, other.address)) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(date, other.date)) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(text, other.text)) {
      return false;
    }
    if (type != other.type) {
      return false;
    }
    return bookmarked == other.bookmarked;
  }

  @java.lang.Override()
  public final int hashCode() {
    // Starts from id and folds in each field with multiplier 31, following the field order that
    // equals uses.
    int result = id;
    result = result * 31 + address.hashCode();
    result = result * 31 + date.hashCode();
    result = result * 31 + text.hashCode();
    result = result * 31 + type.hashCode();
    result = result * 31 + (bookmarked ? 1 : 0);
    return result;
  }

  @java.lang.Override()
  public final java.lang.String toString() {
    return new StringBuilder("Message(id=").append(id).append(", address=").append(address)
            .append(", date=").append(date).append(", text=").append(text).append(", type=")
            .append(type).append(", bookmarked=").append(bookmarked).append(')').toString();
  }

  /**
   * Text is the only constant; type is still compared by reference in equals.
   */
  public static enum MessageType {
    Text;

    MessageType() {
    }
  }
}
