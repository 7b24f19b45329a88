/*
 * Saves the values typed into the other-settings form when the apply control is clicked. Each of
 * the three text inputs is parsed as a float and written to Registry.storageManager only if
 * parsing succeeds. The checkbox state is written whenever the checkbox exists. The four writes
 * are independent, so a bad entry in one field does not block the others. The success toast
 * appears even if nothing was written.
 */
package app.ui.settings.other.listeners;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import app.util.AndroidVersionUtils;

import java.util.Objects;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.settings.other.OtherSettingsFragment;

public final class ApplyFieldsClickListener implements View.OnClickListener {

    public final OtherSettingsFragment settingsFragment;

    public ApplyFieldsClickListener(OtherSettingsFragment otherSettingsFragment) {
        this.settingsFragment = otherSettingsFragment;
    }

    // Stores every field that holds a valid value; invalid or missing fields are skipped.
    @Override
    public final void onClick(View view) {
        Float peakReduce;
        Editable text;
        Float volume;
        Float gainLevel;
        OtherSettingsFragment fragment = this.settingsFragment;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        EditText whRelationInput = fragment.whRelationInput;
        // A missing input or a null text is handled the same as text that is not a number: the
        // stored value is left as it is.
        if (whRelationInput == null || (text = whRelationInput.getText()) == null) {
            peakReduce = null;
        } else {
            // toFloatOrNull returns null instead of throwing. "1.5" gives 1.5, while "abc" or an
            // empty field gives null.
            peakReduce = StringsKt.toFloatOrNull(text.toString());
        }
        if (peakReduce != null) {
            OtherSettingsViewModel viewModel = fragment.getViewModel();
            float peakReduceValue = peakReduce.floatValue();
            // Only ensures the view model is not null. Its value is not used, and the store comes
            // from the registry.
            Objects.requireNonNull(viewModel);
            SettingsStore storageManager = Registry.storageManager;
            if (storageManager == null) {
                // An uninitialized store throws here, which aborts the later writes and the toast.
                // Writes made earlier in the same click stay stored.
                Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                throw null;
            }
            storageManager.setWhRelation(peakReduceValue);
        }
        // The checkbox drives the "allow changing W/H relation" flag. It is written whenever the box exists,
        // without further checks.
        CheckBox allowWhChangeCheckBox = fragment.allowWhChangeCheckBox;
        Boolean checked = allowWhChangeCheckBox == null ? null : Boolean.valueOf(allowWhChangeCheckBox.isChecked());
        if (checked != null) {
            OtherSettingsViewModel viewModel = fragment.getViewModel();
            boolean checkedValue = checked.booleanValue();
            Objects.requireNonNull(viewModel);
            SettingsStore storageManager = Registry.storageManager;
            if (storageManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                throw null;
            }
            storageManager.setWHRelationChangeAllowed(checkedValue);
        }
        EditText contrastInput = fragment.contrastInput;
        // Same parse-or-skip handling as the first input, feeding setContrastRate below.
        if (contrastInput == null || (text = contrastInput.getText()) == null) {
            volume = null;
        } else {
            volume = StringsKt.toFloatOrNull(text.toString());
        }
        if (volume != null) {
            OtherSettingsViewModel viewModel = fragment.getViewModel();
            float volumeValue = volume.floatValue();
            Objects.requireNonNull(viewModel);
            SettingsStore storageManager = Registry.storageManager;
            if (storageManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                throw null;
            }
            storageManager.setContrastRate(volumeValue);
        }
        EditText brightnessInput = fragment.brightnessInput;
        // Same handling again, feeding setBrightnessRate below.
        if (brightnessInput == null || (text = brightnessInput.getText()) == null) {
            gainLevel = null;
        } else {
            gainLevel = StringsKt.toFloatOrNull(text.toString());
        }
        if (gainLevel != null) {
            OtherSettingsViewModel viewModel = fragment.getViewModel();
            float gainLevelValue = gainLevel.floatValue();
            Objects.requireNonNull(viewModel);
            SettingsStore storageManager = Registry.storageManager;
            if (storageManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                throw null;
            }
            storageManager.setBrightnessRate(gainLevelValue);
        }
        // requireContext throws if the fragment is not attached. By then every write has already
        // been made, so only the toast is lost.
        Context context = fragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        AndroidVersionUtils.showToast(context, R.string.onCredentialsSaved, Toast.LENGTH_SHORT);
    }
}
