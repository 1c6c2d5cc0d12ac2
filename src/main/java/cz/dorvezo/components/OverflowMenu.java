package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The overflow button of the main screen.
 */
public class OverflowMenu extends TextView {
    public OverflowMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
