package app.ui.settings.other.listeners;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;

import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import app.util.AndroidVersionUtils;

import java.util.Objects;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.settings.other.OtherSettingsFragment;

/**
 * Resets the other settings to fixed defaults in the store and in the form, then shows a
 * confirmation.
 */
public final class SaveCredentialsClickListener implements View.OnClickListener {

    public final OtherSettingsFragment settingsFragment;

    public SaveCredentialsClickListener(OtherSettingsFragment otherSettingsFragment) {
        this.settingsFragment = otherSettingsFragment;
    }

    // Stores the default values and shows them in the form.
    @Override
    public final void onClick(View view) {
        OtherSettingsFragment fragment = this.settingsFragment;
        int flag = OtherSettingsFragment.MARKER;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Objects.requireNonNull(fragment.getViewModel());
        SettingsStore storageManager = Registry.storageManager;
        // The store is fetched again before each setter. If the registry is empty, the first check
        // throws and nothing is stored.
        if (storageManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("storageManager");
            throw null;
        }
        storageManager.setWhRelation(1.385F);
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
        // These must equal the values stored above, or the form would show something other than
        // what was saved.
        Number peakReduce = 1.385F;
        Number volume = 1.0F;
        Number gainLevel = 1.0F;
        float peakReduceValue = peakReduce.floatValue();
        float volumeValue = volume.floatValue();
        float gainLevelValue = gainLevel.floatValue();
        // Pairing used here and in ApplyFieldsClickListener: whRelationInput holds peak reduce,
        // contrastInput holds volume, brightnessInput holds gain level. A null field is skipped
        // after the store is already updated.
        EditText whRelationInput = fragment.whRelationInput;
        if (whRelationInput != null) {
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
        Context requireContext = fragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
        AndroidVersionUtils.showToast(requireContext, R.string.onCredentialsSaved, 0);
    }
}
