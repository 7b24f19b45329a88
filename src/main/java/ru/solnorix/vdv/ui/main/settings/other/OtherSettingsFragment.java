/*
 * Shows an editable settings screen with three text fields and a check box. onCreateView fills
 * them from Registry.storageManager: the WH relation, snapshot contrast, snapshot brightness and
 * whether the WH relation may change. The save and defaults buttons get listeners that are handed
 * this fragment. The view model comes from createViewModelLazy, fed by the getters in this
 * package, which all share one Lazy owner that resolves to this fragment.
 */
package ru.solnorix.vdv.ui.main.settings.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import app.data.settings.Registry;
import app.ui.settings.other.listeners.ApplyFieldsClickListener;
import app.ui.settings.other.listeners.OtherSettingsViewModel;
import app.ui.settings.other.listeners.ResetOtherSettingsClickListener;

import java.util.Objects;

import ru.solnorix.myvizit.R;

public final class OtherSettingsFragment extends Fragment {
    public static final int MARKER;
    /**
     * Bound in onCreateView and cleared in onDestroyView.
     */
    public EditText contrastInput;
    public EditText brightnessInput;
    public CheckBox allowWhChangeCheckBox;
    public EditText whRelationInput;
    /**
     * Built in the constructor; the view model itself is created or fetched on the first getValue
     * call.
     */
    public final Lazy viewModelDelegate;

    static {
        MARKER = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_developer_other_settings, container, false);
        whRelationInput = root.findViewById(R.id.etWHRelation);
        contrastInput = root.findViewById(R.id.etSnapshotContrast);
        brightnessInput = root.findViewById(R.id.etSnapshotBrightness);
        allowWhChangeCheckBox = root.findViewById(R.id.cbAllowChangingWHRelation);
        // each field is filled from the stored settings once the view model exists
        if (whRelationInput != null) {
            // The result is discarded: the call only makes sure the lazy view model has been
            // created before the stored value is shown, and it throws if that were null.
            Objects.requireNonNull(getViewModel());
            whRelationInput.setText(String.valueOf(Registry.storageManager.getWhRelation()));
        }
        if (contrastInput != null) {
            Objects.requireNonNull(getViewModel());
            contrastInput.setText(String.valueOf(Registry.storageManager.getContrastRate()));
        }
        if (brightnessInput != null) {
            Objects.requireNonNull(getViewModel());
            brightnessInput.setText(String.valueOf(Registry.storageManager.getBrightnessRate()));
        }
        if (allowWhChangeCheckBox != null) {
            Objects.requireNonNull(getViewModel());
            allowWhChangeCheckBox.setChecked(Registry.storageManager.isWHRelationChangeAllowed());
        }
        // Both button lookups are used without a null check, so the layout must contain btSave and
        // btDefaults.
        Button saveButton = root.findViewById(R.id.btSave);
        saveButton.setOnClickListener(new ApplyFieldsClickListener(this));
        Button eraseButton = root.findViewById(R.id.btDefaults);
        eraseButton.setOnClickListener(new ResetOtherSettingsClickListener(this));
        return root;
    }

    @Override
    public void onDestroyView() {
        // base-class lifecycle bookkeeping for the destroyed view
        super.onDestroyView();
        // These fields stay null until the next onCreateView call, so any code reading them must check for
        // null first.
        whRelationInput = null;
        contrastInput = null;
        brightnessInput = null;
        allowWhChangeCheckBox = null;
    }

    public OtherSettingsFragment() {
        super();
        Function0 fragmentGetter = new FragmentGetter(this);
        // NONE mode caches the owner without locking; the chain resolves to this fragment cast to
        // ViewModelStoreOwner.
        Lazy owner = LazyKt.lazy(LazyThreadSafetyMode.NONE,
                new StoreOwnerGetter(fragmentGetter));
        // The extras producer is null, so DefaultExtrasGetter always uses the owner's default
        // extras or CreationExtras.Empty.
        this.viewModelDelegate = FragmentViewModelLazyKt.createViewModelLazy(this,
                Reflection.getOrCreateKotlinClass(OtherSettingsViewModel.class),
                new ViewModelStoreGetter(owner),
                new DefaultExtrasGetter(null, owner),
                new DefaultFactoryGetter(this, owner));
    }

    public final OtherSettingsViewModel getViewModel() {
        return (OtherSettingsViewModel) this.viewModelDelegate.getValue();
    }
}
