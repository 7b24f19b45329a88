/*
 * Data holder for a visitor record, with four constructor fields and an id assigned separately.
 * equals, hashCode and toString use address, date, type and name but never id, so two records that
 * differ only in id compare equal.
 */
package app.storage.message;

import kotlin.jvm.internal.Intrinsics;

public final class Visitor {
    public String address;
    public String date;
    public int type;
    public String name;
    public int id;

    /**
     * Throws if address, date or name is null. id keeps its default 0 until set, and the DAO
     * insert binds a 0 id as NULL.
     */
    public Visitor(String address, String date, int type, String name) {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(date, "date");
        Intrinsics.checkNotNullParameter(name, "name");

        this.address = address;
        this.date = date;
        this.type = type;
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Visitor)) {
            return false;
        } else {
            Visitor visitor = (Visitor)other;
            if (!Intrinsics.areEqual(this.address, visitor.address)) {
                return false;
            } else if (!Intrinsics.areEqual(this.date, visitor.date)) {
                return false;
            } else if (this.type != visitor.type) {
                return false;
            } else {
                return Intrinsics.areEqual(this.name, visitor.name);
            }
        }
    }

    @Override
    public int hashCode() {
        int result = this.address.hashCode();
        result = result * 31 + this.date.hashCode();
        result = result * 31 + Integer.hashCode(this.type);
        result = result * 31 + this.name.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Visitor(address=" + this.address + ", date=" + this.date + ", type=" + this.type + ", name=" + this.name + ')';
    }
}
