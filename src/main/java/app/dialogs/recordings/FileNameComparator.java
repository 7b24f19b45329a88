/*
 * Reverses String order by handing compareValues the second name first, so "rec_2.wav" sorts
 * before "rec_10.wav"; a non-File argument throws ClassCastException.
 */
package app.dialogs.recordings;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders files by name, descending
public final class FileNameComparator<T> implements Comparator {
    public final int compare(Object first, Object second) {
        String fileName = ((File) second).getName();
        String otherFileName = ((File) first).getName();
        return ComparisonsKt.compareValues(fileName, otherFileName);
    }
}
