package app.ui.settings.connection.listeners;

import b.n.r;
import b.n.x;

import c.c.d.n;

import e.t.b.k;

import f.a.e2.o;
import f.a.m0;
import f.a.y;

import ru.solnorix.vdv.ui.main.settings.connection.ScanActivity;

/**
 * Bridges a scan callback to ScanResultCoroutine. The handler only launches the work and never
 * reads the scanned text.
 */
public final class ScanResultHandler {

    public final ScanActivity scanActivity;

    public ScanResultHandler(ScanActivity scanActivity) {
        this.scanActivity = scanActivity;
    }

    // Handles the scanned code on the main dispatcher within the activity's lifecycle scope.
    public final void onScanResult(n result) {
        ScanActivity activity = this.scanActivity;
        int code = ScanActivity.DEFAULT_CODE;
        k.e(activity, "this$0");
        k.e(result, "it");
        r lifecycleScope = x.a(activity);
        y dispatcher = m0.a;
        c.c.a.c.a.C0(lifecycleScope, o.b, null, new ScanResultCoroutine(result, activity, null), 2, null);
    }
}
