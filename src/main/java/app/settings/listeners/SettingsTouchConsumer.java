package app.settings.listeners;

import android.view.MotionEvent;
import android.view.View;

import ru.solnorix.vdv.ui.main.settings.SettingsFragment;

public final class SettingsTouchConsumer implements View.OnTouchListener {
    public static final SettingsTouchConsumer INSTANCE = new SettingsTouchConsumer();

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int i = SettingsFragment.DEFAULT_INDEX;
        // Returning true consumes every touch, so views beneath this one never receive it.
        return true;
    }
}
