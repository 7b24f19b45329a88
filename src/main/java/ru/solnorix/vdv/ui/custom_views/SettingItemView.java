/*
 * Setting row with a title and a content line, whose initial texts come from the XML attributes
 * this view is declared with; only the content can be changed afterwards.
 */
package ru.solnorix.vdv.ui.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.network.ResourceIds;

import ru.solnorix.myvizit.R;

public class SettingItemView extends RelativeLayout {
    public final TextView titleText;
    public final TextView contentText;
    public final RelativeLayout root;

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.custom_view_settings_item, this, false);

        titleText = root.findViewById(R.id.settingTitle);
        contentText= root.findViewById(R.id.settingContent);

        // Index 0 is the title and index 1 the content, following the order of the entries in
        // ResourceIds.ids.
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, ResourceIds.ids);

        titleText.setText(attributes.getText(0));
        contentText.setText(attributes.getText(1));

        // Recycled right after both reads, because a TypedArray must not be used after recycle.
        attributes.recycle();

        addView(root);

    }

    public void setContentText(String text) {
        contentText.setText(text);
    }
}
