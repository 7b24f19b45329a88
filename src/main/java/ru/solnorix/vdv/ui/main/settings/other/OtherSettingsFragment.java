package ru.solnorix.vdv.ui.main.settings.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import b.l.b.w;

import e.d_2;
import e.t.a.a;
import e.t.b.k;
import e.t.b.t;

import app.data.settings.Registry;
import app.ui.settings.other.listeners.ApplyFieldsClickListener;
import app.ui.settings.other.listeners.OtherSettingsViewModel;
import app.client.core.ui.main.settings.other.RestoreDefaultsClickListener;

import java.util.Objects;

import ru.solnorix.myvizit.R;

/**
 * Settings screen for snapshot contrast, snapshot brightness and the WH relation. Its values are
 * read from Registry.storageManager.
 */
public final class OtherSettingsFragment extends w {
    public static final int MARKER;
    public EditText contrastInput;
    public EditText brightnessInput;
    public CheckBox allowWhChangeCheckBox;
    public EditText whRelationInput;
    public final d_2 viewModelDelegate;

    static {
        MARKER = 0;
    }

    @Override
    public View O(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        k.e(inflater, "inflater");
        // With attachToRoot false, the container only supplies layout parameters. The caller
        // attaches the returned view.
        View root = inflater.inflate(R.layout.fragment_developer_other_settings, container, false);
        // Each lookup yields null if the layout lacks that id, which is why every fill below is
        // guarded.
        whRelationInput = root.findViewById(R.id.etWHRelation);
        contrastInput = root.findViewById(R.id.etSnapshotContrast);
        brightnessInput = root.findViewById(R.id.etSnapshotBrightness);
        allowWhChangeCheckBox = root.findViewById(R.id.cbAllowChangingWHRelation);
        // each field is filled from the stored settings once the view model exists
        if (whRelationInput != null) {
            // The view model only has to be non-null here, or NullPointerException is thrown. The
            // value itself comes from storage.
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
            allowWhChangeCheckBox.setChecked(Registry.storageManager.isWHRelationFixed());
        }
        Button saveButton = root.findViewById(R.id.btSave);
        saveButton.setOnClickListener(new ApplyFieldsClickListener(this));
        Button eraseButton = root.findViewById(R.id.btDefaults);
        eraseButton.setOnClickListener(new RestoreDefaultsClickListener(this));
        return root;
    }

    @Override
    public void P() {
        // base-class lifecycle bookkeeping for the destroyed view
        I = true;
        // These fields stay null until the next O call, so any code reading them must check for
        // null first.
        whRelationInput = null;
        contrastInput = null;
        brightnessInput = null;
        allowWhChangeCheckBox = null;
    }

    public OtherSettingsFragment() {
        super();
        // The store, extras and factory getters share one owner built from this fragment.
        a fragmentGetter = new FragmentGetter(this);
        d_2 owner = c.c.a.c.a.E0(e.e_2.NONE,
                (a) (new StoreOwnerGetter(fragmentGetter)));
        this.viewModelDelegate = androidx.core.app.AppOpsManagerCompat.w(this,
                t.a(OtherSettingsViewModel.class),
                (a) (new ViewModelStoreGetter(owner)),
                (a) (new DefaultExtrasGetter((a) null, owner)),
                (a) (new DefaultFactoryGetter(this, owner)));
    }

    public final OtherSettingsViewModel getViewModel() {
        return (OtherSettingsViewModel) this.viewModelDelegate.getValue();
    }
}
