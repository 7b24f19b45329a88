/*
 * Compound view for one message row: date, message text, address and a bookmark checkbox, inflated
 * from a layout. Each setter writes one widget, and each getter reads the text currently shown
 * back as a String.
 */
package ru.solnorix.vdv.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.solnorix.myvizit.R;

public class MessageView extends LinearLayout {
    public final TextView dateText;
    public final TextView messageText;
    public final TextView addressText;
    public final CheckBox bookmarkedCheckBox;
    public final LinearLayout root;

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflated with attachToRoot false, so inflation does not attach it; addView at the end of
        // the constructor makes it this view's only child.
        root = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.custom_view_message, this, false);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        dateText = root.findViewById(R.id.tvDate);
        messageText = root.findViewById(R.id.tvMessage);
        addressText = root.findViewById(R.id.tvAddress);
        bookmarkedCheckBox = root.findViewById(R.id.cbBookmarked);

        // The text fields start empty, so the getters return "" until the setters are called. The
        // checkbox keeps whatever state the layout gives it.
        dateText.setText("");
        messageText.setText("");
        addressText.setText("");

        addView(root);
    }

    public String getAddress(){
        return addressText.getText().toString();
    }

    public String getDate(){
        return dateText.getText().toString();
    }

    public String getMessage(){
        return messageText.getText().toString();
    }

    public void setAddress(String address){
        addressText.setText(address);
    }

    /**
     * CompoundButton.setChecked notifies the current listener when the state changes, so call this
     * before setBookmarkedListener when filling a row, or the listener fires for that programmatic
     * change.
     */
    public void setBookmarked(boolean isBookmarked){
        bookmarkedCheckBox.setChecked(isBookmarked);
    }

    /**
     * Replaces any earlier listener, because a CompoundButton holds only one.
     */
    public void setBookmarkedListener(CompoundButton.OnCheckedChangeListener listener){
        bookmarkedCheckBox.setOnCheckedChangeListener(listener);
    }

    public void setDate(String date){
        dateText.setText(date);
    }

    public void setMessage(String message){
        messageText.setText(message);
    }
}
