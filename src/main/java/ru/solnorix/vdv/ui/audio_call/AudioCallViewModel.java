package ru.solnorix.vdv.ui.audio_call;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import app.audiocall.InitRecordingJob;
import app.audiocall.PrepareBannerLambda;
import app.data.settings.Registry;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * State of the call screen: the Uri of the panel's skin image shown until a snapshot arrives, and
 * the start of the call recording.
 */
public final class AudioCallViewModel extends ViewModel {

    public final MutableLiveData<Uri> snapshotUri = new MutableLiveData<>();

    /**
     * Opens the in and out recording files named after prefix; does nothing while recording.
     */
    public final void initRecording(Context context, String prefix) {
        BuildersKt.launch(ViewModelKt.getViewModelScope(this), Dispatchers.getMain(), CoroutineStart.DEFAULT,
                new InitRecordingJob(context, prefix, null));
    }

    /**
     * Asks the storage for the skin image of server id; the answer reaches snapshotUri.
     */
    public final void prepareBanner(int id) {
        Registry.storageManager.getImage(id, new PrepareBannerLambda(this));
    }
}
