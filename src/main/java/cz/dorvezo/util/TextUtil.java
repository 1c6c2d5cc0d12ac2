package cz.dorvezo.util;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.Button;

/**
 * The app's three text sizes, in pixels of this screen.
 */
public class TextUtil {
    private static int sp(float size) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, Resources.getSystem().getDisplayMetrics());
    }

    public static int getSmallSize() {
        return sp(14);
    }

    public static int getMediumSize() {
        return sp(18);
    }

    public static int getLargeSize() {
        return sp(22);
    }

    /** Gives the dialog's buttons the medium text size. */
    public static void updateTextSizeButton(AlertDialog dialog) {
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMediumSize());
            }
        }
    }
}
