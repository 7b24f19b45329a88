/*
 * Holds the dialog list and answers lookups about it by file name. loadDialogs starts
 * DialogsLoader, which fills dialogs in the background. getImageNumbers and getImageFile resolve a
 * list position to a record name and scan the records directory for PNG images named
 * "<record>:<number>.png". Until a load succeeds, dialogs is empty, so both lookups return an
 * empty queue or null for any position.
 */
package app.dialogs.recordings;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import ru.solnorix.vdv.utils.FsHelper;

public final class DialogsViewModel extends ViewModel {
    /**
     * DialogsLoader writes this from the IO dispatcher and the lookups read it by position;
     * out-of-range positions hit getOrNull and give an empty result.
     */
    public List<DialogDataModel> dialogs = CollectionsKt.emptyList();

    public DialogsViewModel() {
        super();
    }

    // Lists the records directory off the main thread, then hands the dialogs to onLoaded on it
    public final void loadDialogs(Context context, Function1<? super List<DialogDataModel>, Unit> onLoaded) {
        Intrinsics.checkNotNullParameter(context, "context");
        BuildersKt.launch(ViewModelKt.getViewModelScope(this), Dispatchers.getIO(), CoroutineStart.DEFAULT, new DialogsLoader(context, this, onLoaded, null));
    }

    // Numbers of the "<record>:<number>.png" images that belong to the dialog at the given position
    public final Queue<Integer> getImageNumbers(Context context, int position) {
        Intrinsics.checkNotNullParameter(context, "context");
        DialogDataModel dialog = CollectionsKt.getOrNull(dialogs, position);
        if (dialog != null) {
            String fileName = dialog.fileName;
            if (fileName != null) {
                // Every ".wav" is removed, not only the suffix, so "a.wav.b.wav" becomes "a.b".
                String recordName = StringsKt.replace(fileName, ".wav", "", false);
                // The ':' keeps "rec_10:000000001.png" from counting as an image of "rec_1".
                recordName = recordName + ":";
                File[] files = new File(FsHelper.getRecordsDirPath(context)).listFiles();
                if (files == null) {
                    return new LinkedList<>();
                }
                LinkedList<Integer> numbers = new LinkedList<>();
                for (File file : files) {
                    String name = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "file.name");
                    if (StringsKt.startsWith(name, recordName, false) && StringsKt.endsWith(name, ".png", false)) {
                        // The text between the first and second ':' is the number part, e.g.
                        // "rec_1:000000012.png" gives "000000012.png", which trims to 12.
                        String numberPart = CollectionsKt.getOrNull(StringsKt.split(name, new String[]{":"}, false, 0), 1);
                        if (numberPart != null) {
                            String digits = StringsKt.trimStart(StringsKt.replace(numberPart, ".png", "", false), new char[]{'0'});
                            // Only zeros, as in "rec:000000000.png", trim to nothing: that is image 0.
                            if (digits.isEmpty() && numberPart.startsWith("0")) {
                                digits = "0";
                            }
                            // Non-numeric or overflowing digits give null, and the file is
                            // skipped.
                            Integer number = StringsKt.toIntOrNull(digits);
                            if (number != null) {
                                numbers.add(number);
                            }
                        }
                    }
                }
                // The order follows listFiles, which promises no order, so callers needing sorted
                // numbers must sort them.
                return numbers;
            }
        }
        return new LinkedList<>();
    }

    // The "<record>:<number>.png" image of the dialog at the given position, or null when there is none
    public final File getImageFile(Context context, int position, int number) {
        Intrinsics.checkNotNullParameter(context, "context");
        DialogDataModel dialog = CollectionsKt.getOrNull(dialogs, position);
        if (dialog != null) {
            String fileName = dialog.fileName;
            if (fileName != null) {
                // The exact name is built with a nine-digit zero pad, e.g. number 12 on
                // "rec_1.wav" gives "rec_1:000000012.png"; the directory is listed only to check
                // that this name exists.
                String imageName = String.format("%s:%09d.png", StringsKt.replace(fileName, ".wav", "", false), number);
                File[] files = new File(FsHelper.getRecordsDirPath(context)).listFiles();
                if (files == null) {
                    return null;
                }
                for (File file : files) {
                    if (Intrinsics.areEqual(file.getName(), imageName)) {
                        return new File(getRecordPath(context, imageName));
                    }
                }
            }
        }
        return null;
    }

    /**
     * The directory path and name are joined with no separator, so the result points inside the
     * directory only if FsHelper's path already ends with one.
     */
    public final String getRecordPath(Context context, String recordName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(recordName, "recordName");
        return FsHelper.getRecordsDirPath(context) + recordName;
    }
}
