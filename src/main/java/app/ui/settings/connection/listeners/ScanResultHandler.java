/*
 * Receives each decoded code from the scanner and hands it to a ScanResultCoroutine. The coroutine
 * belongs to the scan activity's lifecycle scope, so it is cancelled if the activity is destroyed
 * first. Running on the main dispatcher lets the coroutine show toasts, set the result and finish
 * the activity.
 */
package app.ui.settings.connection.listeners;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import ru.solnorix.vdv.ui.main.settings.connection.ScanActivity;

public final class ScanResultHandler implements DecodeCallback {

    public final ScanActivity scanActivity;

    public ScanResultHandler(ScanActivity scanActivity) {
        this.scanActivity = scanActivity;
    }

    // Handles the scanned code on the main dispatcher within the activity's lifecycle scope.
    @Override
    public final void onDecoded(Result result) {
        ScanActivity activity = this.scanActivity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(result, "it");
        LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(activity);
        // The instance is built with a null continuation because launch calls its create method to
        // get the running copy. CoroutineStart.DEFAULT schedules the coroutine at once rather than
        // lazily.
        BuildersKt.launch(lifecycleScope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new ScanResultCoroutine(result, activity, null));
    }
}
