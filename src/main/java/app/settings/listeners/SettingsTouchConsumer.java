/*
 * Shared touch handler that returns true for every event, so the view consumes all touches itself.
 */
package app.settings.listeners;

import android.view.MotionEvent;
import android.view.View;

public final class SettingsTouchConsumer implements View.OnTouchListener {
    public static final SettingsTouchConsumer INSTANCE = new SettingsTouchConsumer();

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }
}
