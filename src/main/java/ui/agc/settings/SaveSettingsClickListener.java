package ui.agc.settings;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.lifecycle.MutableLiveData;

import kotlin.text.StringsKt;

import app.data.settings.AgcSettings;
import app.data.settings.Registry;
import app.data.settings.SettingsStore;
import app.util.AndroidVersionUtils;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.settings.agc.AgcFragment;

/**
 * Builds AgcSettings from the form and persists it. A new object is built, so fields the form does
 * not supply are not carried over from the stored settings.
 */
public final class SaveSettingsClickListener implements View.OnClickListener {
    public final AgcFragment fragment;

    public SaveSettingsClickListener(AgcFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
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
        AgcFragment this_ = this.fragment;
        // Microphone unless the file button exists and is checked.
        AgcSettings.SoundSource soundSource = AgcSettings.SoundSource.MICROPHONE;
        RadioButton radioButton;
        boolean is_checked = (radioButton = this_.fileRadioButton) != null && radioButton.isChecked();
        if (is_checked) {
            soundSource = AgcSettings.SoundSource.FILE;
        } else {
            RadioButton radioButton2 = this_.fileRadioButton;
            if (radioButton2 != null) {
                radioButton2.isChecked();
            }
        }
        RadioButton radioButton3;
        int audio_mode;
        // Any state other than in-call checked, including a missing button, saves mode 3. The
        // binder only selects a button for 2 and 3.
        if ((radioButton3 = this_.inCallModeRadioButton) != null && radioButton3.isChecked()) {
            audio_mode = 2;
        } else {
            RadioButton radioButton9 = this_.inCommunicationModeRadioButton;
            if (radioButton9 != null) {
                radioButton9.isChecked();
            }
            audio_mode = 3;
        }
        // Each number written here must match the case the binder uses to select the same button
        // (0, 1, 5, 6, 7, 9, 10). If nothing matches, 7 is saved.
        int audio_source;
        RadioButton radioButton4 = this_.defaultSourceRadioButton;
        if (radioButton4 != null && radioButton4.isChecked()) {
            audio_source = 0;
        } else {
            RadioButton radioButton5 = this_.camcorderSourceRadioButton;
            if (radioButton5 != null && radioButton5.isChecked()) {
                audio_source = 5;
            } else {
                RadioButton radioButton6 = this_.unprocessedSourceRadioButton;
                if (radioButton6 != null && radioButton6.isChecked()) {
                    // 9 is saved only when isAtLeastNougat() holds, the same test the binder applies before
                    // restoring this button; otherwise 7.
                    audio_source = AndroidVersionUtils.isAtLeastNougat() ? 9 : 7;
                } else {
                    RadioButton radioButton7 = this_.voicePerformanceSourceRadioButton;
                    if (radioButton7 != null && radioButton7.isChecked()) {
                        // 10 is saved only on API 29 and up, which is also the only level where
                        // the binder restores it.
                        audio_source = (Build.VERSION.SDK_INT >= 29) ? 10 : 7;
                    } else {
                        RadioButton radioButton8 = this_.voiceRecognitionSourceRadioButton;
                        if (radioButton8 != null && radioButton8.isChecked()) {
                            audio_source = 6;
                        } else {
                            RadioButton radioButton10 = this_.micSourceRadioButton;
                            if (radioButton10 != null && radioButton10.isChecked()) {
                                audio_source = 1;
                            } else {
                                RadioButton radioButton11 = this_.voiceCommunicationSourceRadioButton;
                                if (radioButton11 != null) {
                                    radioButton11.isChecked();
                                }
                                audio_source = 7;
                            }
                        }
                    }
                }
            }
        }
        AgcViewModel viewModel = this_.getViewModel();
        // A missing checkbox counts as checked, so an absent view saves true, not false.
        CheckBox checkBox = this_.builtInAgcCheckBox;
        boolean use_built_in_agc = (checkBox == null) || checkBox.isChecked();
        CheckBox checkBox2 = this_.builtInEchoCancellingCheckBox;
        boolean use_built_in_echo_cancel = (checkBox2 == null) || checkBox2.isChecked();
        CheckBox checkBox3 = this_.builtInNoiseSuppressorCheckBox;
        boolean use_built_in_noise_suppressor = (checkBox3 == null) || checkBox3.isChecked();
        CheckBox checkBox4 = this_.useAgcCheckBox;
        boolean usr_agc = (checkBox4 == null) || checkBox4.isChecked();
        EditText editText = this_.peakReduceEditText;
        // A missing field becomes the string "null". Whenever toFloatOrNull or toIntOrNull returns null, the value
        // falls back to 0, so blank or unparsable input saves 0.
        float peak_reduce = (peakReduceValue = StringsKt.toFloatOrNull(String.valueOf(editText != null ? editText.getText() : null))) != null ? peakReduceValue.floatValue() : 0.0f;
        EditText editText2 = this_.noiseThresholdEditText;
        float noise_threshold = (noiseThresholdValue = StringsKt.toFloatOrNull(String.valueOf(editText2 != null ? editText2.getText() : null))) != null ? noiseThresholdValue.floatValue() : 0.0f;
        EditText editText3 = this_.avgInTimeEditText;
        int avg_in_time = (avgInTimeValue = StringsKt.toIntOrNull(String.valueOf(editText3 != null ? editText3.getText() : null))) != null ? avgInTimeValue.intValue() : 0;
        EditText editText4 = this_.avgOutTimeEditText;
        int avg_out_time = (avgOutTimeValue = StringsKt.toIntOrNull(String.valueOf(editText4 != null ? editText4.getText() : null))) != null ? avgOutTimeValue.intValue() : 0;
        EditText editText5 = this_.idealAvgEditText;
        int ideal_avg = (idealAvgValue = StringsKt.toIntOrNull(String.valueOf(editText5 != null ? editText5.getText() : null))) != null ? idealAvgValue.intValue() : 0;
        EditText editText6 = this_.timeGainEditText;
        int time_gain = (timeGainValue = StringsKt.toIntOrNull(String.valueOf(editText6 != null ? editText6.getText() : null))) != null ? timeGainValue.intValue() : 0;
        EditText editText7 = this_.timeReduceEditText;
        int time_reduce = (timeReduceValue = StringsKt.toIntOrNull(String.valueOf(editText7 != null ? editText7.getText() : null))) != null ? timeReduceValue.intValue() : 0;
        EditText editText8 = this_.timeNoiseEditText;
        int time_noise = (timeNoiseValue = StringsKt.toIntOrNull(String.valueOf(editText8 != null ? editText8.getText() : null))) != null ? timeNoiseValue.intValue() : 0;
        EditText editText9 = this_.gainMaxEditText;
        float gain_max = (gainMaxValue = StringsKt.toFloatOrNull(String.valueOf(editText9 != null ? editText9.getText() : null))) != null ? gainMaxValue.floatValue() : 0.0f;
        EditText editText10 = this_.gainMinEditText;
        float gain_min = (gainMinValue = StringsKt.toFloatOrNull(String.valueOf(editText10 != null ? editText10.getText() : null))) != null ? gainMinValue.floatValue() : 0.0f;
        // the last argument marks arguments 10 to 13 as taking their default values
        AgcSettings agcSettings = new AgcSettings(soundSource, audio_mode, audio_source, use_built_in_agc, use_built_in_echo_cancel, use_built_in_noise_suppressor, usr_agc, peak_reduce, noise_threshold, 0.0f, 0.0f, 0.0f, 0, avg_in_time, avg_out_time, ideal_avg, time_gain, time_reduce, time_noise, gain_max, gain_min, 7680);
        // The mask 7680 above is 2^9 + 2^10 + 2^11 + 2^12 (512 + 1024 + 2048 + 4096), where bit
        // n−1 flags argument n. Those four fields reset to their defaults on every save instead of
        // keeping stored values.
        SettingsStore settingsStore = Registry.storageManager;
        settingsStore.saveAgcSettings(agcSettings);
        MutableLiveData<AgcSettings> liveData = viewModel.settingsLiveData;
        settingsStore = Registry.storageManager;
        // Publishes the re-read stored value rather than the local object, so observers see
        // exactly what was saved.
        liveData.setValue(settingsStore.getAgcSettings());
        Context context = this_.requireContext();
        AndroidVersionUtils.showToast(context, R.string.onCredentialsSaved, 0);
    }
}
