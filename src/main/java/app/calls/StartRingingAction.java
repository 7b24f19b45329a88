/*
 * Starts an incoming ring when invoked directly through invokeSuspend. It first stops any current
 * ring, then resolves the ringtone from settings, falling back to the system default. If the audio
 * mode shows no call, communication or ringtone in progress, it plays the ringtone, looping on
 * Android P and later, records the old mode, switches to ringtone mode and starts pattern
 * vibration. Otherwise it only gives a one-shot vibration and leaves the audio mode untouched.
 */
package app.calls;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import app.logging.Logger;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.Application;

@DebugMetadata(c = "ru.solnorix.vdv.ui.manager.Ringer$startRinging$1", f = "Ringer.kt", l = {}, m = "invokeSuspend")
public final class StartRingingAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public StartRingingAction(Continuation<? super StartRingingAction> continuation) {
        super(2, (Continuation) continuation);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new StartRingingAction((Continuation) continuation);
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return new StartRingingAction((Continuation) continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the resumed result carries a failure.
        ResultKt.throwOnFailure(result);
        Ringer ringer = Ringer.INSTANCE;
        // Stopping first restores any earlier ring's mode, so previousAudioMode below records the
        // real pre-ring mode.
        ringer.stopRinging();

        Logger.log$default(Logger.INSTANCE, "Ringer#startRinging", "Starting", Logger.Importance.DEFAULT, false, 8);
        SettingsStore settingsStore = Registry.storageManager;
        if (settingsStore == null) {
            // The settings store must be set up before ringing, or this throws
            // UninitializedPropertyAccessException.
            Intrinsics.throwUninitializedPropertyAccessException("storageManager");
            throw null;
        }

        String ringtoneUri = settingsStore.getRingtoneUri();
        // An empty stored value falls back to the system default ringtone.
        boolean isEmpty = ringtoneUri.length() == 0;
        Uri uri;
        if (isEmpty) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        } else {
            uri = Uri.parse(ringtoneUri);
        }

        // Assigned even when only vibrating; stopRinging clears it only when it was playing.
        Ringer.ringtone = RingtoneManager.getRingtone(Application.Companion.getContext(), uri);
        AudioManager manager = (AudioManager) Application.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
        boolean inCall;
        if (manager != null && manager.getMode() == AudioManager.MODE_IN_CALL) {
            inCall = true;
        } else {
            inCall = false;
        }

        int loopingSupported;
        // Ring only when the device is not already ringing or in a call
        if (!inCall && (manager == null || manager.getMode() != AudioManager.MODE_IN_COMMUNICATION) && (manager == null || manager.getMode() != AudioManager.MODE_RINGTONE)) {
            // Ringtone.setLooping needs API 28 (P).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                loopingSupported = 0;
            } else {
                loopingSupported = 1;
            }

            if (loopingSupported != 0) {
                Ringtone looping = Ringer.ringtone;
                if (looping != null) {
                    looping.setLooping(true);
                }
            }

            int mode;
            if (manager != null) {
                mode = manager.getMode();
            } else {
                // -1 is harmless; stopRinging calls setMode only when an AudioManager exists.
                mode = -1;
            }

            // Recorded before switching modes so stopRinging can restore it.
            Ringer.previousAudioMode = mode;
            Ringtone current = Ringer.ringtone;
            if (current != null) {
                current.play();
            }

            if (manager != null) {
                manager.setMode(AudioManager.MODE_RINGTONE);
            }

            Ringer.startPatternVibration(ringer);
            // Set last; stopRinging restores the mode only when this flag is true.
            Ringer.isRinging = true;
        } else {
            // Busy audio mode: isRinging stays false, so a later stopRinging will not overwrite
            // the call's mode.
            Ringer.startOneShotVibration(ringer);
        }

        return Unit.INSTANCE;
    }
}
