/*
 * Coroutine body that turns a decoded QR result into connection settings for the scan activity's
 * caller. It splits the text into lines, trims the first four and reads up to two more optional
 * lines untrimmed. All six values go into an Intent as extras, and the activity finishes with
 * result code 101. No text, or fewer than four lines, only shows an error toast and leaves the
 * activity open. create and invoke each build a fresh instance over the same result and activity,
 * so the body runs once per launch.
 */
package app.ui.settings.connection.listeners;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.zxing.Result;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import java.util.List;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.Application;
import ru.solnorix.vdv.ui.main.settings.connection.ScanActivity;

@DebugMetadata(c = "ru.solnorix.vdv.ui.main.settings.connection.ScanActivity$startScanning$2$1", f = "ScanActivity.kt", l = {}, m = "invokeSuspend")
public final class ScanResultCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Result qrData;
    public final ScanActivity activity;

    public ScanResultCoroutine(Result qrData, ScanActivity scanActivity, Continuation continuation) {
        super(2, continuation);
        this.qrData = qrData;
        this.activity = scanActivity;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new ScanResultCoroutine(this.qrData, this.activity, continuation);
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        Continuation typedContinuation = (Continuation) continuation;
        return new ScanResultCoroutine(this.qrData, this.activity, typedContinuation).invokeSuspend(Unit.INSTANCE);
    }

    // Expects the scanned text as lines: ip, port, login, password and optionally phone and reserve ip.
    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine resumed with a failure. The incoming value is otherwise
        // ignored.
        ResultKt.throwOnFailure(result);
        String text = this.qrData.getText();
        // A scan without text shows an error toast and leaves the activity open.
        if (text == null) {
            Context context = Application.companion.getAppContext();
            Toast.makeText(context, activity.getString(R.string.failedToScanCodeError), Toast.LENGTH_LONG).show();
        } else {
            // Splits on "\n" with no limit, so empty lines are kept and still count toward the
            // four required lines.
            List lines = StringsKt.split(text, new String[]{"\n"}, false, 0);
            if (lines.size() >= 4) {
                String ip = StringsKt.trim((CharSequence) lines.get(0)).toString();
                String port = StringsKt.trim((CharSequence) lines.get(1)).toString();
                String login = StringsKt.trim((CharSequence) lines.get(2)).toString();
                String password = StringsKt.trim((CharSequence) lines.get(3)).toString();
                // getLastIndex is size minus one. With five lines the last index is 4, so phone is
                // read and reserve ip stays empty. Neither of these two values is trimmed.
                String phone = 4 <= CollectionsKt.getLastIndex(lines) ? (String) lines.get(4) : "";
                String reserveIp = 5 <= CollectionsKt.getLastIndex(lines) ? (String) lines.get(5) : "";
                Intent intent = new Intent();
                intent.putExtra("IP", ip);
                intent.putExtra("PORT", port);
                intent.putExtra("LOGIN", login);
                intent.putExtra("PASSWORD", password);
                intent.putExtra("PHONE", phone);
                intent.putExtra("RESERVE_IP", reserveIp);
                // The caller receives code 101 together with the six extras. The activity closes
                // right after, so nothing else here may touch its views.
                this.activity.setResult(101, intent);
                this.activity.finish();
            } else {
                Context context = Application.companion.getAppContext();
                Toast.makeText(context, activity.getString(R.string.failedToDecodeDataError), Toast.LENGTH_LONG).show();
            }
        }
        return Unit.INSTANCE;
    }
}
