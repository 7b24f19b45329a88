/*
 * Visitor card showing date, address, name, a type icon and a photo; setType switches the
 * background, icon and tint for one of three visitor types.
 */
package ru.solnorix.vdv.ui.custom_views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.solnorix.myvizit.R;

public class VisitorView extends ConstraintLayout {
    public final TextView dateText;
    public final TextView addressText;
    public final TextView nameText;
    public final ImageView typeImage;
    public final ImageView photoImage;
    public final LinearLayout root;

    public VisitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_view_visitor, this, false);

        dateText = root.findViewById(R.id.tvDate);
        addressText = root.findViewById(R.id.tvAddress);
        nameText = root.findViewById(R.id.tvName);
        typeImage = root.findViewById(R.id.imgType);
        photoImage = root.findViewById(R.id.imgVisitorPhoto);

        addressText.setText("");
        dateText.setText("");
        // The name format is filled with an empty argument, so only its fixed part shows until
        // setName is called.
        nameText.setText(context.getString(R.string.name, ""));
        // The defaults match case 0 of setType, except that no tint is applied until setType runs.
        setBackgroundResource(R.drawable.background_visitor_door_opened);
        typeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_open_door_black));

        setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));

        addView(root);
    }

    public void setAddress(String text) {
        addressText.setText(text);
    }

    public void setDate(String text) {
        dateText.setText(text);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    /**
     * 0 - Дверь открыта
     * 1 - Дверь не открыта
     * 2 - Пропущенный звонок
     */
    public void setType(int visitorType) {
        // Values other than 0, 1 and 2 match no case, so the current background, icon and tint
        // stay as they are.
        switch (visitorType) {
            case 0:
                setBackgroundResource(R.drawable.background_visitor_door_opened);
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_open_door_black));
                // The tint applies to whichever icon was just set, so every case sets the icon and
                // its tint together.
                typeImage.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.open_door_border)));
                break;
            case 1:
                setBackgroundResource(R.drawable.background_visitor_door_not_opened);
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_call_black));
                typeImage.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.visitor_door_not_opened_border)));
                break;
            case 2:
                setBackgroundResource(R.drawable.background_visitor_missed);
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_missed_call_black));
                typeImage.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.missed_call_border)));
                break;
        }
    }

    public void setVisitorPhoto(Bitmap photo) {
        photoImage.setImageBitmap(photo);
        // Sets the horizontal scale to a fixed value rather than multiplying it, so repeated calls
        // never stretch the photo further; 1.3333334 widens it by about a third.
        photoImage.setScaleX(1.3333334f);
    }
}
