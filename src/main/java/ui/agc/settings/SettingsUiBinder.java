package ui.agc.settings;

import android.os.Build;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.lifecycle.Observer;

import app.data.settings.AgcSettings;
import app.util.AndroidVersionUtils;

import ru.solnorix.vdv.ui.main.settings.agc.AgcFragment;

/**
 * Pushes an AgcSettings into the fragment's views. Every view may be null and is then skipped.
 */
public final class SettingsUiBinder implements Observer {
    public final AgcFragment fragment;

    public SettingsUiBinder(AgcFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object obj) {
        AgcFragment this_ = this.fragment;
        AgcSettings settings = (AgcSettings)obj;
        // Switches on the ordinal, so the cases follow SoundSource declaration order: 0 checks the
        // microphone button and 1 the file button. Reordering the enum changes which button is
        // checked.
        switch (settings.soundSource.ordinal()) {
            case 0:
                RadioButton radioButton = this_.microphoneRadioButton;
                if (radioButton != null) {
                    radioButton.setChecked(true);
                    break;
                }
                break;
            case 1:
                RadioButton radioButton2 = this_.fileRadioButton;
                if (radioButton2 != null) {
                    radioButton2.setChecked(true);
                    break;
                }
                break;
        }
        // Only modes 2 and 3 select a button. Any other value leaves the previous selection in
        // place.
        switch (settings.audioMode) {
            case 2:
                RadioButton radioButton3 = this_.inCallModeRadioButton;
                if (radioButton3 != null) {
                    radioButton3.setChecked(true);
                    break;
                }
                break;
            case 3:
                RadioButton radioButton4 = this_.inCommunicationModeRadioButton;
                if (radioButton4 != null) {
                    radioButton4.setChecked(true);
                    break;
                }
                break;
        }
        // Cases must mirror the numbers the save listener writes. An unmatched value leaves the
        // group unchanged.
        switch (settings.audioSource) {
            case 0:
                RadioButton radioButton5 = this_.defaultSourceRadioButton;
                if (radioButton5 != null) {
                    radioButton5.setChecked(true);
                    break;
                }
                break;
            case 1:
                RadioButton radioButton6 = this_.micSourceRadioButton;
                if (radioButton6 != null) {
                    radioButton6.setChecked(true);
                    break;
                }
                break;
            case 5:
                RadioButton radioButton7 = this_.camcorderSourceRadioButton;
                if (radioButton7 != null) {
                    radioButton7.setChecked(true);
                    break;
                }
                break;
            case 6:
                RadioButton radioButton8 = this_.voiceRecognitionSourceRadioButton;
                if (radioButton8 != null) {
                    radioButton8.setChecked(true);
                    break;
                }
                break;
            case 7:
                RadioButton radioButton9 = this_.voiceCommunicationSourceRadioButton;
                if (radioButton9 != null) {
                    radioButton9.setChecked(true);
                    break;
                }
                break;
            default:
                // these sources are only offered where the device supports them
                if (Build.VERSION.SDK_INT >= 29 && settings.audioSource == 10) {
                    RadioButton radioButton10 = this_.voicePerformanceSourceRadioButton;
                    if (radioButton10 != null) {
                        radioButton10.setChecked(true);
                    }
                }
                // 9 is restored only when isAtLeastNougat() holds, the same condition under which the save
                // listener writes 9.
                if (AndroidVersionUtils.isAtLeastNougat() && settings.audioSource == 9) {
                    RadioButton radioButton11 = this_.unprocessedSourceRadioButton;
                    if (radioButton11 != null) {
                        radioButton11.setChecked(true);
                    }
                }
                break;
        }
        // Must run before the visibility step, which reads this checkbox back.
        CheckBox checkBox = this_.useAgcCheckBox;
        if (checkBox != null) {
            checkBox.setChecked(settings.useAgc);
        }
        // 8 is View.GONE and 0 is View.VISIBLE. The detail layout shows only when the AGC box
        // exists and is checked.
        LinearLayout linearLayout = this_.agcSettingsLayout;
        if (linearLayout != null) {
            CheckBox checkBox2 = this_.useAgcCheckBox;
            linearLayout.setVisibility((checkBox2 == null || !checkBox2.isChecked()) ? 8 : 0);
        }
        CheckBox checkBox3 = this_.builtInAgcCheckBox;
        if (checkBox3 != null) {
            checkBox3.setChecked(settings.useBuiltInAgc);
        }
        CheckBox checkBox4 = this_.builtInEchoCancellingCheckBox;
        if (checkBox4 != null) {
            checkBox4.setChecked(settings.useBuiltInEchoCancelling);
        }
        CheckBox checkBox5 = this_.builtInNoiseSuppressorCheckBox;
        if (checkBox5 != null) {
            checkBox5.setChecked(settings.useBuiltInNoiseSuppressor);
        }
        // String.valueOf prints floats with a decimal point (0.0f as "0.0") and ints without
        // ("0"). The save listener reads floats back through t1 and ints through E, so each field
        // keeps its type.
        EditText editText = this_.peakReduceEditText;
        if (editText != null) {
            editText.setText(String.valueOf(settings.peakReduce));
        }
        EditText editText2 = this_.noiseThresholdEditText;
        if (editText2 != null) {
            editText2.setText(String.valueOf(settings.noiseThreshold));
        }
        EditText editText3 = this_.avgInTimeEditText;
        if (editText3 != null) {
            editText3.setText(String.valueOf(settings.avgInTime));
        }
        EditText editText4 = this_.avgOutTimeEditText;
        if (editText4 != null) {
            editText4.setText(String.valueOf(settings.avgOutTime));
        }
        EditText editText5 = this_.idealAvgEditText;
        if (editText5 != null) {
            editText5.setText(String.valueOf(settings.idealAvg));
        }
        EditText editText6 = this_.timeGainEditText;
        if (editText6 != null) {
            editText6.setText(String.valueOf(settings.timeGain));
        }
        EditText editText7 = this_.timeReduceEditText;
        if (editText7 != null) {
            editText7.setText(String.valueOf(settings.timeReduce));
        }
        EditText editText8 = this_.timeNoiseEditText;
        if (editText8 != null) {
            editText8.setText(String.valueOf(settings.timeNoise));
        }
        EditText editText9 = this_.gainMaxEditText;
        if (editText9 != null) {
            editText9.setText(String.valueOf(settings.gainMax));
        }
        EditText editText10 = this_.gainMinEditText;
        if (editText10 != null) {
            editText10.setText(String.valueOf(settings.gainMin));
        }

    }
}
