package app.ui.settings.connection.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import c.c.d.n;

import e.p.g_2;
import e.r.d_2;
import e.r.j.a.h_2;
import e.t.a.p;

import f.a.b0;

import java.util.List;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.Application;
import ru.solnorix.vdv.ui.main.settings.connection.ScanActivity;

/**
 * Coroutine that parses the scanned code and hands it back to the caller of ScanActivity with
 * result code 101.
 */
@e.r.j.a.e_2(c = "ru.solnorix.vdv.ui.main.settings.connection.ScanActivity$startScanning$2$1", f = "ScanActivity.kt", l = {}, m = "invokeSuspend")
public final class ScanResultCoroutine extends h_2 implements p {
    public final n $qrData;
    public final ScanActivity $activity;

    public ScanResultCoroutine(n qrData, ScanActivity scanActivity, d_2<? super ScanResultCoroutine> continuation) {
        super(2, continuation);
        this.$qrData = qrData;
        this.$activity = scanActivity;
    }

    @Override
    public final d_2<e.n> a(Object value, d_2<?> continuation) {
        // Builds a fresh instance for the new continuation and reuses the captured scan data and
        // activity.
        return (d_2<e.n>) (d_2) new ScanResultCoroutine(this.$qrData, this.$activity, (d_2) continuation);
    }

    @Override
    public Object n(Object scope, Object continuation) {
        b0 coroutineScope = (b0) scope;
        d_2 typedContinuation = (d_2) continuation;
        return new ScanResultCoroutine(this.$qrData, this.$activity, typedContinuation).s(e.n.a);
    }

    // Expects the scanned text as lines: ip, port, login, password and optionally phone and reserve ip.
    @Override
    public final Object s(Object result) {
        c.c.a.c.a.n1(result);
        String text = this.$qrData.a;
        // A scan without text shows an error toast and leaves the activity open. Toast duration 1
        // is Toast.LENGTH_LONG.
        if (text == null) {
            Context context = Application.companion.getAppContext();
            Activity activity = this.$activity;
            int messageId = R.string.failedToScanCodeError;
            Toast.makeText(context, activity.getString(messageId), 1).show();
        } else {
            // Splits on "\n" only, so the caller sees any other line ending as part of each value.
            List lines = e.y.f_2.x(text, new String[]{"\n"}, false, 0, 6);
            // Text with fewer than four lines is rejected with an error toast, and the activity
            // stays open.
            if (lines.size() >= 4) {
                String ip = e.y.f_2.F((String) lines.get(0)).toString();
                String port = e.y.f_2.F((String) lines.get(1)).toString();
                String login = e.y.f_2.F((String) lines.get(2)).toString();
                String password = e.y.f_2.F((String) lines.get(3)).toString();
                String phone = 4 <= g_2.o(lines) ? (String) lines.get(4) : "";
                String reserveIp = 5 <= g_2.o(lines) ? (String) lines.get(5) : "";
                // All six extras are always set, with "" for absent optional lines, so the
                // receiver can read every key.
                Intent intent = new Intent();
                intent.putExtra("IP", ip);
                intent.putExtra("PORT", port);
                intent.putExtra("LOGIN", login);
                intent.putExtra("PASSWORD", password);
                intent.putExtra("PHONE", phone);
                intent.putExtra("RESERVE_IP", reserveIp);
                this.$activity.setResult(101, intent);
                this.$activity.finish();
            } else {
                Context context = Application.companion.getAppContext();
                Activity activity = this.$activity;
                int messageId = R.string.failedToDecodeDataError;
                Toast.makeText(context, activity.getString(messageId), 1).show();
            }
        }
        return e.n.a;
    }
}
