/*
 * Pushes an AgcSettings value into the AGC form whenever the observed LiveData emits. onChanged
 * casts the emitted object and checks the radio button matching its sound source, audio mode and
 * audio source. It then sets the four checkboxes, shows or hides the AGC detail layout, and writes
 * the ten numeric fields as text. The numbers mapped to buttons here are the ones
 * SaveSettingsClickListener writes, so a save followed by a reload shows the same selection. Each
 * widget access is null-checked, so any widget the fragment has not set is skipped.
 */
package ui.agc.settings;

import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.lifecycle.Observer;

import app.data.settings.AgcSettings;
import app.util.AndroidVersionUtils;

import ru.solnorix.vdv.ui.main.settings.agc.AgcFragment;

/**
 * A raw Observer, so onChanged receives Object and casts it. A value that is not an AgcSettings
 * throws ClassCastException, and a null value or null soundSource throws NullPointerException at
 * the switch.
 */
public final class SettingsUiBinder implements Observer {
    public final AgcFragment fragment;

    public SettingsUiBinder(AgcFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object obj) {
        AgcSettings settings = (AgcSettings)obj;
        // Switches on the enum ordinal, so cases 0 and 1 depend on the declaration order of
        // SoundSource's constants; any other ordinal changes no button.
        switch (settings.soundSource.ordinal()) {
            case 0:
                RadioButton microphoneRadioButton = fragment.microphoneRadioButton;
                if (microphoneRadioButton != null) {
                    // Only setChecked(true) is called on each button, never setChecked(false) on
                    // the others.
                    microphoneRadioButton.setChecked(true);
                    break;
                }
                break;
            case 1:
                RadioButton fileRadioButton = fragment.fileRadioButton;
                if (fileRadioButton != null) {
                    fileRadioButton.setChecked(true);
                    break;
                }
                break;
        }
        // Modes other than 2 and 3 leave both mode buttons as they were.
        switch (settings.audioMode) {
            case 2:
                RadioButton inCallModeRadioButton = fragment.inCallModeRadioButton;
                if (inCallModeRadioButton != null) {
                    inCallModeRadioButton.setChecked(true);
                    break;
                }
                break;
            case 3:
                RadioButton inCommunicationModeRadioButton = fragment.inCommunicationModeRadioButton;
                if (inCommunicationModeRadioButton != null) {
                    inCommunicationModeRadioButton.setChecked(true);
                    break;
                }
                break;
        }
        // Values with their own case are checked directly, while 9 and 10 fall to default because
        // they need version tests. For example, audioSource 10 on API 28 passes neither test, so
        // no source button changes.
        switch (settings.audioSource) {
            case 0:
                RadioButton defaultSourceRadioButton = fragment.defaultSourceRadioButton;
                if (defaultSourceRadioButton != null) {
                    defaultSourceRadioButton.setChecked(true);
                    break;
                }
                break;
            case 1:
                RadioButton micSourceRadioButton = fragment.micSourceRadioButton;
                if (micSourceRadioButton != null) {
                    micSourceRadioButton.setChecked(true);
                    break;
                }
                break;
            case 5:
                RadioButton camcorderSourceRadioButton = fragment.camcorderSourceRadioButton;
                if (camcorderSourceRadioButton != null) {
                    camcorderSourceRadioButton.setChecked(true);
                    break;
                }
                break;
            case 6:
                RadioButton voiceRecognitionSourceRadioButton = fragment.voiceRecognitionSourceRadioButton;
                if (voiceRecognitionSourceRadioButton != null) {
                    voiceRecognitionSourceRadioButton.setChecked(true);
                    break;
                }
                break;
            case 7:
                RadioButton voiceCommunicationSourceRadioButton = fragment.voiceCommunicationSourceRadioButton;
                if (voiceCommunicationSourceRadioButton != null) {
                    voiceCommunicationSourceRadioButton.setChecked(true);
                    break;
                }
                break;
            default:
                // these sources are only offered where the device supports them
                if (Build.VERSION.SDK_INT >= 29 && settings.audioSource == 10) {
                    RadioButton voicePerformanceSourceRadioButton = fragment.voicePerformanceSourceRadioButton;
                    if (voicePerformanceSourceRadioButton != null) {
                        voicePerformanceSourceRadioButton.setChecked(true);
                    }
                }
                // 9 is restored only when isAtLeastNougat() holds, the same condition under which the save
                // listener writes 9.
                if (AndroidVersionUtils.isAtLeastNougat() && settings.audioSource == 9) {
                    RadioButton unprocessedSourceRadioButton = fragment.unprocessedSourceRadioButton;
                    if (unprocessedSourceRadioButton != null) {
                        unprocessedSourceRadioButton.setChecked(true);
                    }
                }
                break;
        }
        CheckBox useAgcCheckBox = fragment.useAgcCheckBox;
        if (useAgcCheckBox != null) {
            useAgcCheckBox.setChecked(settings.useAgc);
        }
        // The detail layout shows only when the AGC box exists and is checked.
        LinearLayout agcSettingsLayout = fragment.agcSettingsLayout;
        if (agcSettingsLayout != null) {
            // The box is read after setChecked above, so when it exists the layout follows
            // settings.useAgc: true gives VISIBLE and false gives GONE. When the box is absent,
            // the layout is hidden.
            agcSettingsLayout.setVisibility((useAgcCheckBox == null || !useAgcCheckBox.isChecked()) ? View.GONE : View.VISIBLE);
        }
        // These three flags only set their boxes and have no bearing on the detail layout.
        CheckBox builtInAgcCheckBox = fragment.builtInAgcCheckBox;
        if (builtInAgcCheckBox != null) {
            builtInAgcCheckBox.setChecked(settings.useBuiltInAgc);
        }
        CheckBox builtInEchoCancellingCheckBox = fragment.builtInEchoCancellingCheckBox;
        if (builtInEchoCancellingCheckBox != null) {
            builtInEchoCancellingCheckBox.setChecked(settings.useBuiltInEchoCancelling);
        }
        CheckBox builtInNoiseSuppressorCheckBox = fragment.builtInNoiseSuppressorCheckBox;
        if (builtInNoiseSuppressorCheckBox != null) {
            builtInNoiseSuppressorCheckBox.setChecked(settings.useBuiltInNoiseSuppressor);
        }
        // String.valueOf prints floats with a decimal point (0.0f as "0.0") and ints without
        // ("0"). The save listener reads floats back through toFloatOrNull and ints through
        // toIntOrNull, so each field keeps its type.
        EditText peakReduceEditText = fragment.peakReduceEditText;
        if (peakReduceEditText != null) {
            peakReduceEditText.setText(String.valueOf(settings.peakReduce));
        }
        EditText noiseThresholdEditText = fragment.noiseThresholdEditText;
        if (noiseThresholdEditText != null) {
            noiseThresholdEditText.setText(String.valueOf(settings.noiseThreshold));
        }
        // Integer fields print without a decimal point. For example, avgInTime 250 shows "250",
        // which the save listener's toIntOrNull reads back as 250.
        EditText avgInTimeEditText = fragment.avgInTimeEditText;
        if (avgInTimeEditText != null) {
            avgInTimeEditText.setText(String.valueOf(settings.avgInTime));
        }
        EditText avgOutTimeEditText = fragment.avgOutTimeEditText;
        if (avgOutTimeEditText != null) {
            avgOutTimeEditText.setText(String.valueOf(settings.avgOutTime));
        }
        EditText idealAvgEditText = fragment.idealAvgEditText;
        if (idealAvgEditText != null) {
            idealAvgEditText.setText(String.valueOf(settings.idealAvg));
        }
        EditText timeGainEditText = fragment.timeGainEditText;
        if (timeGainEditText != null) {
            timeGainEditText.setText(String.valueOf(settings.timeGain));
        }
        EditText timeReduceEditText = fragment.timeReduceEditText;
        if (timeReduceEditText != null) {
            timeReduceEditText.setText(String.valueOf(settings.timeReduce));
        }
        EditText timeNoiseEditText = fragment.timeNoiseEditText;
        if (timeNoiseEditText != null) {
            timeNoiseEditText.setText(String.valueOf(settings.timeNoise));
        }
        EditText gainMaxEditText = fragment.gainMaxEditText;
        if (gainMaxEditText != null) {
            // gainMax 1.5f shows "1.5", which toFloatOrNull reads back unchanged on the next save.
            gainMaxEditText.setText(String.valueOf(settings.gainMax));
        }
        EditText gainMinEditText = fragment.gainMinEditText;
        if (gainMinEditText != null) {
            // Only the view changes in this method; nothing is written back to the store, which
            // changes only through the click listeners.
            gainMinEditText.setText(String.valueOf(settings.gainMin));
        }

    }
}
