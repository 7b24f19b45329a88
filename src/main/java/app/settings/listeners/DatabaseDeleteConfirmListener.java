/*
 * Click handler that deletes each entry directly inside the records directory and then closes the
 * confirmation dialog.
 */
package app.settings.listeners;

import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.io.File;

import ru.solnorix.vdv.ui.main.settings.DatabaseFragment;
import ru.solnorix.vdv.utils.FsHelper;

public final class DatabaseDeleteConfirmListener implements View.OnClickListener {
    public final DatabaseFragment fragment;
    public final AlertDialog dialog;

    public DatabaseDeleteConfirmListener(DatabaseFragment databaseFragment, AlertDialog alertDialog) {
        this.fragment = databaseFragment;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // Throws if the fragment reference is null.
        Intrinsics.checkNotNullParameter(this.fragment, "this$0");
        Context context = this.fragment.getContext();
        // listFiles returns null when the path is not a readable directory, and in that case
        // nothing is deleted.
        File[] files = new File(FsHelper.getRecordsDirPath(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                // The result is ignored: a non-empty subfolder or an undeletable file stays, and
                // the dialog still closes.
                file.delete();
            }
        }
        this.dialog.dismiss();
    }
}
