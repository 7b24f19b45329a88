/*
 * Runnable that sets the held activity's door state to Closed when run. The not-null check throws
 * before that if the stored activity reference is null.
 */
package app.audiocall;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.audio_call.AudioCallActivity;

public final class CloseDoorRunnable
  implements Runnable {
  public final AudioCallActivity activity;

  public CloseDoorRunnable(AudioCallActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    AudioCallActivity activity = this.activity;
    Intrinsics.checkNotNullParameter(activity, "this$0");
    activity.setDoorState(AudioCallActivity.DoorState.Closed);
  }
}
