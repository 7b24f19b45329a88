/*
 * Tells DiffUtil how two lists of Visitor differ. A null list is treated as empty. Items pair up
 * when their ids are equal. A paired item counts as unchanged only when its address, date, type
 * and name all agree.
 */
package app.ui.home.dialogs;

import app.data.settings.Visitor;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Visitor counterpart of the message diff, but areItemsTheSame keeps no count of mismatches.
 */
public final class VisitorDiffCallback extends DiffUtil.Callback {

    public final List<Visitor> oldItems;
    public final List<Visitor> newItems;

    public VisitorDiffCallback(List<Visitor> oldItems, List<Visitor> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    // Same contents: every displayed field matches.
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        List<Visitor> oldList = oldItems;
        // A null list gives a null item rather than throwing, but a position past the end of a
        // non-null list still throws from get.
        Visitor oldVisitor = oldList != null ? oldList.get(oldItemPosition) : null;
        List<Visitor> newList = newItems;
        Visitor newVisitor = newList != null ? newList.get(newItemPosition) : null;
        // Two null visitors agree on every field, so this returns true. Type is compared by
        // reference with ==. The other fields use areEqual, which calls equals and treats two
        // nulls as equal.
        return Intrinsics.areEqual(
                oldVisitor != null ? oldVisitor.getAddress() : null, newVisitor != null ? newVisitor.getAddress() : null
        ) && Intrinsics.areEqual(
                oldVisitor != null ? oldVisitor.getDate() : null, newVisitor != null ? newVisitor.getDate() : null
        ) && (
                oldVisitor != null ? oldVisitor.getType() : null
        ) == (
                newVisitor != null ? newVisitor.getType() : null
        ) && Intrinsics.areEqual(
                oldVisitor != null ? oldVisitor.getName() : null, newVisitor != null ? newVisitor.getName() : null
        );
    }

    // Same item: ids match.
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        List<Visitor> oldList = oldItems;
        Visitor oldVisitor = oldList != null ? oldList.get(oldItemPosition) : null;
        Integer oldId = oldVisitor != null ? oldVisitor.getId() : null;
        List<Visitor> newList = newItems;
        Visitor newVisitor = newList != null ? newList.get(newItemPosition) : null;
        Integer newId = newVisitor != null ? newVisitor.getId() : null;
        // Two null ids compare equal, so a visitor that is null on both sides counts as the same
        // item.
        return Intrinsics.areEqual(oldId, newId);
    }

    @Override
    public int getNewListSize() {
        List<Visitor> newList = newItems;
        // A null list reports size 0, so DiffUtil never requests a position from it.
        return newList != null ? newList.size() : 0;
    }

    @Override
    public int getOldListSize() {
        List<Visitor> oldList = oldItems;
        return oldList != null ? oldList.size() : 0;
    }
}
