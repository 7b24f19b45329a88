/*
 * One-argument function that takes a Uri and launches a PrepareBannerJob for it on the main
 * dispatcher in the view model's scope. The job is therefore cancelled along with that scope. It
 * returns Unit at once, without waiting for the job to run.
 */
package app.audiocall;

import android.net.Uri;

import androidx.lifecycle.ViewModelKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import ru.solnorix.vdv.ui.audio_call.AudioCallViewModel;

public final class PrepareBannerLambda extends Lambda implements Function1 {
    public final AudioCallViewModel viewModel;

    public PrepareBannerLambda(AudioCallViewModel viewModel) {
        super(1);
        this.viewModel = viewModel;
    }

    @Override
    public Object invoke(Object value) {
        Uri uri = (Uri) value;
        CoroutineScope scope = ViewModelKt.getViewModelScope(this.viewModel);
        BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new PrepareBannerJob(this.viewModel, uri, null));
        return Unit.INSTANCE;
    }
}
