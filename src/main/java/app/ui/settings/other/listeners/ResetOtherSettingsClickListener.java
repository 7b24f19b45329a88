/*
 * Restores the other-settings defaults when the reset control is clicked. It first writes the four
 * default values to Registry.storageManager, then shows the same values in the form's inputs and
 * checkbox, then shows a toast. Because storage is written first, an unset store throws before any
 * write or form change. Each form control is updated only if the fragment currently holds it.
 */
package app.ui.settings.other.listeners;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import app.util.AndroidVersionUtils;

import java.util.Objects;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.settings.other.OtherSettingsFragment;

public final class ResetOtherSettingsClickListener implements View.OnClickListener {

    public final OtherSettingsFragment settingsFragment;

    public ResetOtherSettingsClickListener(OtherSettingsFragment otherSettingsFragment) {
        this.settingsFragment = otherSettingsFragment;
    }

    // Stores the default values and shows them in the form.
    @Override
    public final void onClick(View view) {
        OtherSettingsFragment fragment = this.settingsFragment;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // Only checks that the view model is not null. The defaults go straight to the store.
        Objects.requireNonNull(fragment.getViewModel());
        SettingsStore storageManager = Registry.storageManager;
        if (storageManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("storageManager");
            throw null;
        }
        storageManager.setWhRelation(1.385F);
        // The registry is read again before each write, so every write repeats the uninitialized
        // check. A failure partway through keeps the writes already made.
        storageManager = Registry.storageManager;
        if (storageManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("storageManager");
            throw null;
        }
        storageManager.setContrastRate(1.0F);
        storageManager = Registry.storageManager;
        if (storageManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("storageManager");
            throw null;
        }
        storageManager.setBrightnessRate(1.0F);
        storageManager = Registry.storageManager;
        if (storageManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("storageManager");
            throw null;
        }
        storageManager.setWHRelationChangeAllowed(false);
        // These locals duplicate the stored defaults above, so changing a default means changing
        // it in both places.
        float peakReduceValue = 1.385F;
        float volumeValue = 1.0F;
        float gainLevelValue = 1.0F;
        EditText whRelationInput = fragment.whRelationInput;
        if (whRelationInput != null) {
            // String.valueOf gives "1.385" and "1.0". The apply listener's float parsing reads
            // this text back to the same values.
            whRelationInput.setText(String.valueOf(peakReduceValue));
        }
        EditText contrastInput = fragment.contrastInput;
        if (contrastInput != null) {
            contrastInput.setText(String.valueOf(volumeValue));
        }
        EditText brightnessInput = fragment.brightnessInput;
        if (brightnessInput != null) {
            brightnessInput.setText(String.valueOf(gainLevelValue));
        }
        // Unchecked to mirror setWHRelationChangeAllowed(false) above.
        CheckBox allowWhChangeCheckBox = fragment.allowWhChangeCheckBox;
        if (allowWhChangeCheckBox != null) {
            allowWhChangeCheckBox.setChecked(false);
        }
        // requireContext throws if the fragment is detached. Storage and the form are already
        // updated by this point, so only the toast is skipped.
        Context context = fragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        AndroidVersionUtils.showToast(context, R.string.onCredentialsSaved, Toast.LENGTH_SHORT);
    }
}
