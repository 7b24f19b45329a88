/*
 * Closes the held scan activity when its cancel control is clicked, by calling finish. This
 * listener sets no result of its own.
 */
package app.ui.settings.connection.listeners;

import android.app.Activity;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.main.settings.connection.ScanActivity;

public final class ScanCancelClickListener implements View.OnClickListener {

    public final ScanActivity activity;

    public ScanCancelClickListener(ScanActivity scanActivity) {
        this.activity = scanActivity;
    }

    @Override
    public final void onClick(View view) {
        Activity scanActivity = this.activity;
        Intrinsics.checkNotNullParameter(scanActivity, "this$0");
        scanActivity.finish();
    }
}
