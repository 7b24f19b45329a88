/*
 * Collects the AGC form into an AgcSettings and persists it when its view is clicked. onClick
 * reads the fragment's radio buttons for sound source, audio mode and audio source, then its four
 * checkboxes and ten numeric text fields. It builds the settings, saves them through
 * Registry.storageManager, reloads them into the view model's settingsLiveData so that observers
 * redraw the form, and ends with a toast. A widget the fragment has not set yields a fallback
 * value instead of a null dereference.
 */
package ui.agc.settings;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import kotlin.text.StringsKt;

import app.data.settings.AgcSettings;
import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import app.util.AndroidVersionUtils;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.settings.agc.AgcFragment;

public final class SaveSettingsClickListener implements View.OnClickListener {
    /**
     * Supplies every widget, the view model and the context that onClick reads.
     */
    public final AgcFragment fragment;

    public SaveSettingsClickListener(AgcFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Boxed holders for the parse results below, assigned inside each expression so that each
        // field is parsed only once.
        Float gainMaxValue;
        Float gainMinValue;
        Integer timeNoiseValue;
        Integer timeReduceValue;
        Integer timeGainValue;
        Integer idealAvgValue;
        Integer avgOutTimeValue;
        Integer avgInTimeValue;
        Float noiseThresholdValue;
        Float peakReduceValue;
        // Starts as MICROPHONE and becomes FILE only when the file button exists and is checked.
        // The microphone button itself is never read, so every other state saves MICROPHONE.
        AgcSettings.SoundSource soundSource = AgcSettings.SoundSource.MICROPHONE;
        RadioButton fileRadioButton;
        boolean fileChecked = (fileRadioButton = fragment.fileRadioButton) != null && fileRadioButton.isChecked();
        if (fileChecked) {
            soundSource = AgcSettings.SoundSource.FILE;
        } else {
            if (fileRadioButton != null) {
                fileRadioButton.isChecked();
            }
        }
        // Only a checked in-call button gives 2; every other state gives 3, including a missing
        // button or no selection.
        RadioButton inCallModeRadioButton;
        int audioMode;
        if ((inCallModeRadioButton = fragment.inCallModeRadioButton) != null && inCallModeRadioButton.isChecked()) {
            audioMode = 2;
        } else {
            RadioButton inCommunicationModeRadioButton = fragment.inCommunicationModeRadioButton;
            if (inCommunicationModeRadioButton != null) {
                inCommunicationModeRadioButton.isChecked();
            }
            audioMode = 3;
        }
        // Buttons are tested in a fixed order and the first checked one wins: default gives 0,
        // camcorder 5, then unprocessed and voice performance, voice recognition 6 and mic 1. If
        // none is checked the result is 7, which is also the value for the voice communication
        // button.
        int audioSource;
        RadioButton defaultSourceRadioButton = fragment.defaultSourceRadioButton;
        if (defaultSourceRadioButton != null && defaultSourceRadioButton.isChecked()) {
            audioSource = 0;
        } else {
            RadioButton camcorderSourceRadioButton = fragment.camcorderSourceRadioButton;
            if (camcorderSourceRadioButton != null && camcorderSourceRadioButton.isChecked()) {
                audioSource = 5;
            } else {
                RadioButton unprocessedSourceRadioButton = fragment.unprocessedSourceRadioButton;
                if (unprocessedSourceRadioButton != null && unprocessedSourceRadioButton.isChecked()) {
                    // 9 is saved only when isAtLeastNougat() holds, the same test the binder applies before
                    // restoring this button; otherwise 7.
                    audioSource = AndroidVersionUtils.isAtLeastNougat() ? 9 : 7;
                } else {
                    RadioButton voicePerformanceSourceRadioButton = fragment.voicePerformanceSourceRadioButton;
                    if (voicePerformanceSourceRadioButton != null && voicePerformanceSourceRadioButton.isChecked()) {
                        // 10 is written only on API 29 or later, the same test the binder applies
                        // before restoring this button; on older devices this choice saves 7.
                        audioSource = (Build.VERSION.SDK_INT >= 29) ? 10 : 7;
                    } else {
                        RadioButton voiceRecognitionSourceRadioButton = fragment.voiceRecognitionSourceRadioButton;
                        if (voiceRecognitionSourceRadioButton != null && voiceRecognitionSourceRadioButton.isChecked()) {
                            audioSource = 6;
                        } else {
                            RadioButton micSourceRadioButton = fragment.micSourceRadioButton;
                            if (micSourceRadioButton != null && micSourceRadioButton.isChecked()) {
                                audioSource = 1;
                            } else {
                                RadioButton voiceCommunicationSourceRadioButton = fragment.voiceCommunicationSourceRadioButton;
                                if (voiceCommunicationSourceRadioButton != null) {
                                    voiceCommunicationSourceRadioButton.isChecked();
                                }
                                audioSource = 7;
                            }
                        }
                    }
                }
            }
        }
        AgcViewModel viewModel = fragment.getViewModel();
        CheckBox builtInAgcCheckBox = fragment.builtInAgcCheckBox;
        // A missing checkbox counts as checked, so each of these four flags saves true when its
        // box is absent. A missing radio button above counts as unchecked.
        boolean useBuiltInAgc = (builtInAgcCheckBox == null) || builtInAgcCheckBox.isChecked();
        CheckBox builtInEchoCancellingCheckBox = fragment.builtInEchoCancellingCheckBox;
        boolean useBuiltInEchoCancelling = (builtInEchoCancellingCheckBox == null) || builtInEchoCancellingCheckBox.isChecked();
        CheckBox builtInNoiseSuppressorCheckBox = fragment.builtInNoiseSuppressorCheckBox;
        boolean useBuiltInNoiseSuppressor = (builtInNoiseSuppressorCheckBox == null) || builtInNoiseSuppressorCheckBox.isChecked();
        CheckBox useAgcCheckBox = fragment.useAgcCheckBox;
        boolean useAgc = (useAgcCheckBox == null) || useAgcCheckBox.isChecked();
        EditText peakReduceEditText = fragment.peakReduceEditText;
        // A missing field becomes the string "null". Whenever toFloatOrNull or toIntOrNull returns null, the value
        // falls back to 0, so blank or unparsable input saves 0.
        float peakReduce = (peakReduceValue = StringsKt.toFloatOrNull(String.valueOf(peakReduceEditText != null ? peakReduceEditText.getText() : null))) != null ? peakReduceValue.floatValue() : 0.0f;
        EditText noiseThresholdEditText = fragment.noiseThresholdEditText;
        float noiseThreshold = (noiseThresholdValue = StringsKt.toFloatOrNull(String.valueOf(noiseThresholdEditText != null ? noiseThresholdEditText.getText() : null))) != null ? noiseThresholdValue.floatValue() : 0.0f;
        EditText avgInTimeEditText = fragment.avgInTimeEditText;
        // Integer fields reject decimals. For example, the text "250" saves 250, but "2.5" makes
        // toIntOrNull return null, so the value saves as 0.
        int avgInTime = (avgInTimeValue = StringsKt.toIntOrNull(String.valueOf(avgInTimeEditText != null ? avgInTimeEditText.getText() : null))) != null ? avgInTimeValue.intValue() : 0;
        EditText avgOutTimeEditText = fragment.avgOutTimeEditText;
        int avgOutTime = (avgOutTimeValue = StringsKt.toIntOrNull(String.valueOf(avgOutTimeEditText != null ? avgOutTimeEditText.getText() : null))) != null ? avgOutTimeValue.intValue() : 0;
        EditText idealAvgEditText = fragment.idealAvgEditText;
        int idealAvg = (idealAvgValue = StringsKt.toIntOrNull(String.valueOf(idealAvgEditText != null ? idealAvgEditText.getText() : null))) != null ? idealAvgValue.intValue() : 0;
        EditText timeGainEditText = fragment.timeGainEditText;
        int timeGain = (timeGainValue = StringsKt.toIntOrNull(String.valueOf(timeGainEditText != null ? timeGainEditText.getText() : null))) != null ? timeGainValue.intValue() : 0;
        EditText timeReduceEditText = fragment.timeReduceEditText;
        int timeReduce = (timeReduceValue = StringsKt.toIntOrNull(String.valueOf(timeReduceEditText != null ? timeReduceEditText.getText() : null))) != null ? timeReduceValue.intValue() : 0;
        EditText timeNoiseEditText = fragment.timeNoiseEditText;
        int timeNoise = (timeNoiseValue = StringsKt.toIntOrNull(String.valueOf(timeNoiseEditText != null ? timeNoiseEditText.getText() : null))) != null ? timeNoiseValue.intValue() : 0;
        EditText gainMaxEditText = fragment.gainMaxEditText;
        // Gains are parsed as floats. For example, "1.5" saves 1.5f and "" saves 0.0f.
        float gainMax = (gainMaxValue = StringsKt.toFloatOrNull(String.valueOf(gainMaxEditText != null ? gainMaxEditText.getText() : null))) != null ? gainMaxValue.floatValue() : 0.0f;
        EditText gainMinEditText = fragment.gainMinEditText;
        float gainMin = (gainMinValue = StringsKt.toFloatOrNull(String.valueOf(gainMinEditText != null ? gainMinEditText.getText() : null))) != null ? gainMinValue.floatValue() : 0.0f;
        // the last argument marks arguments 10 to 13 as taking their default values
        AgcSettings agcSettings = new AgcSettings(soundSource, audioMode, audioSource, useBuiltInAgc, useBuiltInEchoCancelling, useBuiltInNoiseSuppressor, useAgc, peakReduce, noiseThreshold, 0.0f, 0.0f, 0.0f, 0, avgInTime, avgOutTime, idealAvg, timeGain, timeReduce, timeNoise, gainMax, gainMin, 7680);
        // The save must finish before the read-back below, so that the LiveData carries the stored
        // form of the input rather than the raw values.
        SettingsStore settingsStore = Registry.storageManager;
        settingsStore.saveAgcSettings(agcSettings);
        MutableLiveData<AgcSettings> liveData = viewModel.settingsLiveData;
        settingsStore = Registry.storageManager;
        liveData.setValue(settingsStore.getAgcSettings());
        Context context = fragment.requireContext();
        // The toast follows the LiveData update. requireContext throws IllegalStateException if
        // the fragment is no longer attached by the time of the click.
        AndroidVersionUtils.showToast(context, R.string.onCredentialsSaved, Toast.LENGTH_SHORT);
    }
}
