/*
 * Runnable that ends the held activity by calling finish on it when run. The not-null check throws
 * first if the stored activity reference is null.
 */
package app.audiocall;

import android.app.Activity;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.audio_call.AudioCallActivity;

public final class FinishCallRunnable
  implements Runnable {
  public final AudioCallActivity activity;

  public FinishCallRunnable(AudioCallActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    Activity activity = this.activity;
    Intrinsics.checkNotNullParameter(activity, "this$0");
    activity.finish();
  }
}
