/*
 * Builds the AGC settings form from fragment_agc_settings and keeps it in step with the settings
 * held by Registry.storageManager. The view model comes from a lazy delegate created in the
 * constructor, so it is first resolved by the getViewModel call in onCreateView, after the views
 * are found. onCreateView fills the public view fields, registers SettingsUiBinder on the view
 * model's LiveData and hands the fragment itself to the Save and Defaults click listeners.
 * onDestroyView then sets every view field back to null.
 */
package ru.solnorix.vdv.ui.main.settings.agc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;

import app.data.settings.Registry;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Reflection;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.settings.DefaultCreationExtrasProvider;
import ru.solnorix.vdv.ui.main.settings.DefaultFactoryProvider;
import ru.solnorix.vdv.ui.main.settings.OwnerFragmentProvider;
import ru.solnorix.vdv.ui.main.settings.ViewModelStoreOwnerProvider;
import ru.solnorix.vdv.ui.main.settings.ViewModelStoreProvider;

import ui.agc.settings.AgcViewModel;
import ui.agc.settings.ResetSettingsClickListener;
import ui.agc.settings.SaveSettingsClickListener;
import ui.agc.settings.SettingsUiBinder;

/**
 * AGC settings screen: the form is bound to the stored AgcSettings through the view model, Save
 * stores the form and Defaults stores the default settings.
 */
public final class AgcFragment extends Fragment {
    /**
     * Public, so code given this fragment, such as SettingsUiBinder and the two click listeners,
     * can reach the views; each field holds a view only between onCreateView and onDestroyView.
     */
    public RadioButton microphoneRadioButton;
    public RadioButton fileRadioButton;
    public RadioButton inCallModeRadioButton;
    public RadioButton inCommunicationModeRadioButton;
    public RadioButton defaultSourceRadioButton;
    public RadioButton micSourceRadioButton;
    public RadioButton camcorderSourceRadioButton;
    public RadioButton voiceRecognitionSourceRadioButton;
    public RadioButton voiceCommunicationSourceRadioButton;
    public RadioButton voicePerformanceSourceRadioButton;
    public RadioButton unprocessedSourceRadioButton;
    public CheckBox useAgcCheckBox;
    public CheckBox builtInAgcCheckBox;
    public CheckBox builtInEchoCancellingCheckBox;
    public CheckBox builtInNoiseSuppressorCheckBox;
    public LinearLayout agcSettingsLayout;
    public EditText peakReduceEditText;
    public EditText noiseThresholdEditText;
    public EditText avgInTimeEditText;
    public EditText avgOutTimeEditText;
    public EditText idealAvgEditText;
    public EditText timeGainEditText;
    public EditText timeReduceEditText;
    public EditText timeNoiseEditText;
    public EditText gainMaxEditText;
    public EditText gainMinEditText;
    /**
     * A Kotlin Lazy built by createViewModelLazy; its first getValue fetches or creates the
     * AgcViewModel in the owner's store, and later calls return that same instance.
     */
    public final Lazy viewModelDelegate;

    public AgcFragment() {
        // The store, extras and factory providers share one owner built from this fragment.
        Lazy owner = LazyKt.lazy(LazyThreadSafetyMode.NONE,
                new ViewModelStoreOwnerProvider(new OwnerFragmentProvider(this)));
        // createViewModelLazy takes the view model class plus three producers, for the store, the
        // creation extras and the factory. Nothing is resolved here, so building it in the
        // constructor, before the fragment is attached, does not touch the store yet.
        this.viewModelDelegate = FragmentViewModelLazyKt.createViewModelLazy(this,
                Reflection.getOrCreateKotlinClass(AgcViewModel.class),
                new ViewModelStoreProvider(owner),
                new DefaultCreationExtrasProvider(null, owner),
                new DefaultFactoryProvider(this, owner));
    }

    /**
     * Each call goes through the delegate; the cast is needed because the field is a raw Lazy.
     */
    public final AgcViewModel getViewModel() {
        return (AgcViewModel) this.viewModelDelegate.getValue();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_agc_settings, container, false);
        // Each lookup needs a matching id in fragment_agc_settings; an id the layout lacks leaves
        // its field null.
        microphoneRadioButton = root.findViewById(R.id.rbMicrophone);
        fileRadioButton = root.findViewById(R.id.rbFile);
        inCallModeRadioButton = root.findViewById(R.id.rbInCallMode);
        inCommunicationModeRadioButton = root.findViewById(R.id.rbInCommunicationMode);
        defaultSourceRadioButton = root.findViewById(R.id.rbDefaultSource);
        micSourceRadioButton = root.findViewById(R.id.rbMicSource);
        camcorderSourceRadioButton = root.findViewById(R.id.rbCamcorderSource);
        voiceRecognitionSourceRadioButton = root.findViewById(R.id.rbVoiceRecognitionSource);
        voiceCommunicationSourceRadioButton = root.findViewById(R.id.rbVoiceCommunicationSource);
        voicePerformanceSourceRadioButton = root.findViewById(R.id.rbVoicePerformanceSource);
        unprocessedSourceRadioButton = root.findViewById(R.id.rbUnprocessedSource);
        useAgcCheckBox = root.findViewById(R.id.cbUseAgc);
        builtInAgcCheckBox = root.findViewById(R.id.cbBuiltInAgc);
        builtInEchoCancellingCheckBox = root.findViewById(R.id.cbBuiltInEchoCancelling);
        builtInNoiseSuppressorCheckBox = root.findViewById(R.id.cbBuiltInNoiseSuppressor);
        agcSettingsLayout = root.findViewById(R.id.agcSettingsLayout);
        peakReduceEditText = root.findViewById(R.id.etPeakReduce);
        noiseThresholdEditText = root.findViewById(R.id.etNoiseThreshold);
        avgInTimeEditText = root.findViewById(R.id.etAvgInTime);
        avgOutTimeEditText = root.findViewById(R.id.etAvgOutTime);
        idealAvgEditText = root.findViewById(R.id.etIdealAvg);
        timeGainEditText = root.findViewById(R.id.etTimeGain);
        timeReduceEditText = root.findViewById(R.id.etTimeReduce);
        timeNoiseEditText = root.findViewById(R.id.etTimeNoise);
        gainMaxEditText = root.findViewById(R.id.etGainMax);
        gainMinEditText = root.findViewById(R.id.etGainMin);
        // The binder is registered first, so the stored settings published below reach the form.
        getViewModel().settingsLiveData.observe(getViewLifecycleOwner(), new SettingsUiBinder(this));
        // Each new view reloads the stored settings, replacing whatever the view model held, such
        // as the default AgcSettings it starts with. The observer is not active yet while the view
        // is being created, so LiveData keeps this value and delivers it to the binder once the
        // view lifecycle reaches STARTED.
        getViewModel().settingsLiveData.setValue(Registry.storageManager.getAgcSettings());
        Button saveButton = root.findViewById(R.id.btSave);
        saveButton.setOnClickListener(new SaveSettingsClickListener(this));
        Button defaultsButton = root.findViewById(R.id.btDefaults);
        defaultsButton.setOnClickListener(new ResetSettingsClickListener(this));
        return root;
    }

    @Override
    public void onDestroyView() {
        // Dropping the references lets the destroyed view tree be collected, since the fragment
        // itself can outlive its view, for example while it is on the back stack.
        super.onDestroyView();
        // The listeners and the binder skip null views, so late events after this are ignored.
        microphoneRadioButton = null;
        fileRadioButton = null;
        inCallModeRadioButton = null;
        inCommunicationModeRadioButton = null;
        defaultSourceRadioButton = null;
        micSourceRadioButton = null;
        camcorderSourceRadioButton = null;
        voiceRecognitionSourceRadioButton = null;
        voiceCommunicationSourceRadioButton = null;
        voicePerformanceSourceRadioButton = null;
        unprocessedSourceRadioButton = null;
        useAgcCheckBox = null;
        builtInAgcCheckBox = null;
        builtInEchoCancellingCheckBox = null;
        builtInNoiseSuppressorCheckBox = null;
        agcSettingsLayout = null;
        peakReduceEditText = null;
        noiseThresholdEditText = null;
        avgInTimeEditText = null;
        avgOutTimeEditText = null;
        idealAvgEditText = null;
        timeGainEditText = null;
        timeReduceEditText = null;
        timeNoiseEditText = null;
        gainMaxEditText = null;
        gainMinEditText = null;
    }
}
