/*
 * Chronometer tick listener that stores the ticking chronometer in the activity's callTimer field
 * on every tick. The not-null check on the held activity runs first.
 */
package app.audiocall;

import android.widget.Chronometer;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.audio_call.AudioCallActivity;

public final class TimerTickListener implements Chronometer.OnChronometerTickListener {
    public final AudioCallActivity activity;

    public TimerTickListener(AudioCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChronometerTick(Chronometer chronometer) {
        AudioCallActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.callTimer = chronometer;
    }
}
