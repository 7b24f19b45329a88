/*
 * Compound view that shows a record's name, a mm:ss time label and a progress bar, all inflated
 * from one layout and added as this view's only child.
 */
package ru.solnorix.vdv.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

import ru.solnorix.myvizit.R;

public class DialogRecordView extends ConstraintLayout {
    public final TextView recordText;
    public final TextView durationText;
    public final ProgressBar progressBar;
    public final ConstraintLayout root;

    public DialogRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);

        root = (ConstraintLayout) LayoutInflater.from(context).
                inflate(R.layout.custom_view_dialog_record, this, false);

        recordText = root.findViewById(R.id.tvRecord);
        durationText = root.findViewById(R.id.tvDuration);
        progressBar = root.findViewById(R.id.progressBar);

        recordText.setText("");
        // Starts at 00:00 with an empty progress range (max 0) until setDuration is called.
        durationText.setText(String.format(Locale.getDefault(),"%02d:%02d",0,0));
        progressBar.setMax(0);

        addView(root);
        setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
    }

    public String getRecordText() {
        return recordText.getText().toString();
    }

    /**
     * Resets the bar to 0 but shows the given milliseconds as mm:ss using integer division; for
     * example, 75000 gives 75 s, so 75/60 = 1 and 75%60 = 15, which shows "01:15".
     */
    public void setDefaults(int progress) {
        progressBar.setProgress(0);
        durationText.setText(String.format(Locale.getDefault(), "%02d:%02d",
                (progress / 1000) / 60,
                (progress / 1000) % 60)
        );
    }

    /**
     * Changes only the bar's maximum, in the same units later passed to setProgress; the time
     * label is left as it is.
     */
    public void setDuration(int duration) {
        progressBar.setMax(duration);
    }

    public void setName(String name) {
        recordText.setText(name);
    }
}
