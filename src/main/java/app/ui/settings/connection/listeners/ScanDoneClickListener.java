/*
 * Restarts the held scan activity's camera preview through its scanner controller when the done
 * control is clicked. The activity stays open.
 */
package app.ui.settings.connection.listeners;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.main.settings.connection.ScanActivity;

public final class ScanDoneClickListener implements View.OnClickListener {

    public final ScanActivity scanActivity;

    public ScanDoneClickListener(ScanActivity scanActivity) {
        this.scanActivity = scanActivity;
    }

    @Override
    public final void onClick(View view) {
        ScanActivity activity = this.scanActivity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.getScannerController().startPreview();
    }
}
