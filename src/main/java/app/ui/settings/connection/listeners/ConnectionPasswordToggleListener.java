/*
 * Toggles whether the connection fragment's password field is masked, following a compound
 * button's checked state. The listener keeps the fragment and reads its passwordEdit on every
 * change, so it acts on whatever field the fragment holds at that moment.
 */
package app.ui.settings.connection.listeners;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.ui.main.settings.connection.ConnectionFragment;

public final class ConnectionPasswordToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final ConnectionFragment connectionFragment;

    public ConnectionPasswordToggleListener(ConnectionFragment fragment) {
        this.connectionFragment = fragment;
    }

    // Checked shows the password as plain text, unchecked masks it again.
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        ConnectionFragment fragment = this.connectionFragment;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        EditText editText = fragment.passwordEdit;
        if (checked) {
            // A null field means no view is bound, so the toggle does nothing and the field's
            // masking is left untouched.
            if (editText != null) {
                editText.setTransformationMethod(null);
            }
        } else if (editText != null) {
            editText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }
}
