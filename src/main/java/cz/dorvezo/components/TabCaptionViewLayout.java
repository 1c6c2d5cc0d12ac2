/*
 * Builds the caption of one main-screen tab as a centred single-line text whose colours come from
 * the theme, falling back to fixed colours. On a size change inside MainTabActivity, it shrinks
 * the text until the widest caption of all tabs fits the new width.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.MainTabActivity;

/**
 * The caption of one tab of the main screen: its text in the theme's selected or deselected
 * colour, sized so that the widest caption fits its tab.
 */
public class TabCaptionViewLayout extends LinearLayout {
    private static final int SELECTED_COLOR = 0xFF1E88E5;
    private static final int DESELECTED_COLOR = 0xFF616161;

    private final TextView mText;
    private final float mTextSize;

    public TabCaptionViewLayout(String identifier, Context context, String label) {
        super(context);
        setGravity(Gravity.CENTER);
        // 12 density-independent pixels converted to pixels.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        mText = new TextView(context);
        mText.setId(R.id.text);
        mText.setText(label);
        mText.setSingleLine();
        // The text size before any shrinking, so each resize starts from it and the text can grow
        // back on a wider tab.
        mTextSize = mText.getTextSize();
        addView(mText);
        setTabDeselected();
    }

    public void setTabSelected() {
        int color = themeColor("tabSelectedColor", SELECTED_COLOR);
        mText.setTextColor(color);
        // The selected colour's RGB with alpha 0x22, since & binds tighter than |; 0xFF1E88E5
        // gives 0x221E88E5.
        setBackgroundColor(color & 0x00FFFFFF | 0x22000000);
    }

    public void setTabDeselected() {
        mText.setTextColor(themeColor("tabDeselectedColor", DESELECTED_COLOR));
        setBackgroundColor(Color.TRANSPARENT);
    }

    private static int themeColor(String name, int defaultColor) {
        String value = ThemeManager.theme == null ? "" : ThemeManager.theme.getChildValue(name);
        // A value that Color.parseColor cannot read throws IllegalArgumentException.
        return value.isEmpty() ? defaultColor : Color.parseColor(value);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Other hosts and a zero width leave the size unchanged.
        if (!(getContext() instanceof MainTabActivity) || w == 0) {
            return;
        }
        String widest = ((MainTabActivity) getContext()).getWidestTabsText();
        TextPaint paint = new TextPaint(mText.getPaint());
        float size = mTextSize;
        paint.setTextSize(size);
        // Measures the widest caption, not this tab's own label, and lowers the size 1 px at a
        // time until it fits within w - 4 or reaches 8. From 40 px the loop stops at the first
        // size that fits, or at 8.
        while (size > 8 && paint.measureText(widest) > w - 4) {
            paint.setTextSize(--size);
        }
        // Sets the size only when it changed, so an unchanged size causes no relayout.
        if (size != mText.getTextSize()) {
            mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
