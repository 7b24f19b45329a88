/*
 * Drives incoming-call alerts through static state shared with StartRingingAction: the current
 * ringtone, whether a ring is active, and the audio mode to restore. startRinging runs the start
 * action synchronously on the caller's thread. That action stops any prior ring and records the
 * mode before switching. stopRinging cancels vibration, stops a playing ringtone and restores the
 * recorded mode, but only after a real ring.
 */
package app.calls;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.VibrationEffect;
import android.os.Vibrator;

import app.logging.Logger;

import app.util.AndroidVersionUtils;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import ru.solnorix.vdv.Application;

public final class Ringer {
    public static final Ringer INSTANCE = new Ringer();
    public static Ringtone ringtone;
    public static boolean isRinging;
    public static int previousAudioMode;
    public static final CoroutineScope scope;

    /**
     * Cancels any vibration, then repeats the waveform from index 0 until cancelled: three 250 ms
     * pulses separated by 250 ms, then a 1000 ms pause.
     */
    public static final void startPatternVibration(Ringer ringer) {
        Vibrator vibrator = (Vibrator) Application.Companion.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }

        vibrator.cancel();
        long[] pattern = new long[]{0L, 250L, 250L, 250L, 250L, 250L, 1000L, 0L};
        if (AndroidVersionUtils.isAtLeastOreo()) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
            vibrator.vibrate(pattern, 0);
        }
    }

    /**
     * A single 250 ms buzz, used when the device is already in a call or ringing.
     */
    public static final void startOneShotVibration(Ringer ringer) {
        Vibrator vibrator = (Vibrator) Application.Companion.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }

        vibrator.cancel();
        if (AndroidVersionUtils.isAtLeastOreo()) {
            vibrator.vibrate(VibrationEffect.createOneShot(250L, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(250L);
        }

    }

    /**
     * Runs the StartRingingAction body on the calling thread.
     */
    public static final void startRinging(Ringer ringer) {
        new StartRingingAction(null).invokeSuspend(Unit.INSTANCE);
    }

    public static final void startRinging() {
        startRinging(INSTANCE);
    }

    public static final void restartVibration() {
        new RestartVibrationContinuation(null).invokeSuspend(Unit.INSTANCE);
    }

    public static final void stopRinging() {
        Logger.log$default(Logger.INSTANCE, "Ringer#stopRinging", "Stopping", Logger.Importance.DEFAULT, false, 8);
        Ringtone current;
        if (isRinging) {
            Vibrator vibrator = (Vibrator) Application.Companion.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.cancel();
            }

            boolean playing;
            // Any ringtone exception is swallowed; the ringtone reference is cleared only when it
            // was playing.
            try {
                current = ringtone;
                if (current != null) {
                    playing = current.isPlaying();
                } else {
                    playing = false;
                }

                if (playing) {
                    current = ringtone;
                    if (current != null) {
                        current.stop();
                    }

                    ringtone = null;
                }
            } catch (Exception ignored) {
            }
        }

        AudioManager manager = (AudioManager) Application.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (manager != null && isRinging) {
            // Only after a ring: otherwise a phone call's mode would be overwritten, e.g. with 0
            // (MODE_NORMAL).
            manager.setMode(previousAudioMode);
        }

        // Cleared unconditionally, so calling stopRinging twice restores the mode at most once.
        isRinging = false;
    }

    static {
        // Coroutine scope bound to the main dispatcher.
        scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain());
    }
}
