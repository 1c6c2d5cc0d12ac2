package cz.dorvezo.components;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

/**
 * The caption of one tab of the main screen.
 */
public class TabCaptionViewLayout extends LinearLayout {
    private final TextView mText;

    public TabCaptionViewLayout(String identifier, Context context, String label) {
        super(context);
        mText = new TextView(context);
        mText.setId(R.id.text);
        mText.setText(label);
        addView(mText);
    }

    public void setTabSelected() {
    }

    public void setTabDeselected() {
    }
}
