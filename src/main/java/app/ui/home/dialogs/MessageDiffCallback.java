/*
 * Tells DiffUtil how two lists of Message differ. List sizes come from the lists themselves, and a
 * null list counts as empty. Items are paired by equal ids. Paired items are then checked on
 * address, date, bookmarked, text and type to decide whether a row must be rebound. Each id
 * mismatch DiffUtil probes adds one to changeCount, so the count depends on how many pairs
 * DiffUtil tries, not only on how many items changed.
 */
package app.ui.home.dialogs;

import app.data.settings.Message;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class MessageDiffCallback extends DiffUtil.Callback {
    public final List<Message> oldItems;
    public final List<Message> newItems;

    /**
     * areItemsTheSame only ever adds to this: three mismatching calls on one instance take it from 0 to 3.
     */
    public int changeCount;

    public MessageDiffCallback(List<Message> oldItems, List<Message> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    // Same contents: every displayed field matches.
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        List<Message> oldList = oldItems;
        // A null list gives a null item instead of an exception, but a position past the end of a
        // non-null list still throws from get.
        Message oldMessage = oldList != null ? oldList.get(oldItemPosition) : null;
        List<Message> newList = newItems;
        Message newMessage = newList != null ? newList.get(newItemPosition) : null;
        // Two null items match on every field, so this returns true; bookmarked is boxed to allow
        // null, and type is compared with == by reference.
        return Intrinsics.areEqual(
                oldMessage != null ? oldMessage.address : null, newMessage != null ? newMessage.address : null
        ) && Intrinsics.areEqual(
                oldMessage != null ? oldMessage.date : null, newMessage != null ? newMessage.date : null
        ) && Intrinsics.areEqual(
                oldMessage != null ? Boolean.valueOf(oldMessage.bookmarked) : null,
                newMessage != null ? Boolean.valueOf(newMessage.bookmarked) : null
        ) && Intrinsics.areEqual(
                oldMessage != null ? oldMessage.text : null, newMessage != null ? newMessage.text : null
        ) && (
                oldMessage != null ? oldMessage.type : null
        ) == (
                newMessage != null ? newMessage.type : null
        );
    }

    // Same item: ids match; mismatches are counted.
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        List<Message> oldList = oldItems;
        Message oldMessage = oldList != null ? oldList.get(oldItemPosition) : null;
        // Ids are kept as boxed Integer so a missing message yields null. An item that is null on
        // both sides therefore counts as the same item.
        Integer oldId = oldMessage != null ? oldMessage.id : null;
        List<Message> newList = newItems;
        Message newMessage = newList != null ? newList.get(newItemPosition) : null;
        Integer newId = newMessage != null ? newMessage.id : null;
        if (!Intrinsics.areEqual(oldId, newId)) {
            changeCount++;
            return false;
        }
        return true;
    }

    @Override
    public int getNewListSize() {
        List<Message> newList = newItems;
        // A null list reports size 0, so DiffUtil never asks for any position in it; both null
        // lists give an empty diff.
        return newList != null ? newList.size() : 0;
    }

    @Override
    public int getOldListSize() {
        List<Message> oldList = oldItems;
        return oldList != null ? oldList.size() : 0;
    }
}
