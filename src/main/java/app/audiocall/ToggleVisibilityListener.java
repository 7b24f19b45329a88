/*
 * Click listener that flips the activity's sliders layout between VISIBLE and GONE. Only VISIBLE
 * maps to GONE, so any other state, INVISIBLE included, becomes VISIBLE.
 */
package app.audiocall;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.audio_call.AudioCallActivity;

public final class ToggleVisibilityListener
    implements View.OnClickListener {
  public final AudioCallActivity activity;

  public ToggleVisibilityListener(AudioCallActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    AudioCallActivity activity = this.activity;
    Intrinsics.checkNotNullParameter(activity, "this$0");
    int visibility = activity.getSlidersLayout().getVisibility();
    activity.getSlidersLayout().setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
  }
}
