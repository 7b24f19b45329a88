/*
 * Coroutine body that publishes a URI to the view model by passing it to snapshotUri.setValue.
 * Whether it runs through invokeSuspend or directly through invoke, that single assignment is its
 * only effect.
 */
package app.audiocall;

import android.net.Uri;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import ru.solnorix.vdv.ui.audio_call.AudioCallViewModel;

@DebugMetadata(c = "ru.solnorix.vdv.ui.audio_call.AudioCallViewModel$prepareBanner$1$1", f = "AudioCallViewModel.kt", l = {}, m = "invokeSuspend")
public final class PrepareBannerJob extends SuspendLambda
  implements Function2<Object, Object, Object> {
  public final Uri uri;
  public final AudioCallViewModel viewModel;

  public PrepareBannerJob(AudioCallViewModel viewModel, Uri uri, Continuation<? super PrepareBannerJob> continuation) {
    super(2, (Continuation) continuation);
    this.viewModel = viewModel;
    this.uri = uri;
  }

  // Returns a new instance bound to the given continuation that carries the same view model and
  // URI.
  @Override
  public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
    return (Continuation<Unit>) (Continuation) new PrepareBannerJob(this.viewModel, this.uri, (Continuation) continuation);
  }

  @Override
  public Object invoke(Object value, Object continuation) {
    Continuation completion = (Continuation) continuation;
    AudioCallViewModel viewModel = this.viewModel;
    Uri uri = this.uri;
    // runs the body in place; only the context lookup of a new continuation is kept
    if (completion != null) {
      completion.getContext();
    }
    Unit unit = Unit.INSTANCE;
    // Unit is never a failure result, so this check always passes and the URI is always set.
    ResultKt.throwOnFailure(unit);
    viewModel.snapshotUri.setValue(uri);
    return unit;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    // Throws if the coroutine was resumed with a failure, so the URI is set only on a successful
    // resume.
    ResultKt.throwOnFailure(result);
    this.viewModel.snapshotUri.setValue(this.uri);
    return Unit.INSTANCE;
  }
}
