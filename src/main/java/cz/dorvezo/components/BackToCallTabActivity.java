package cz.dorvezo.components;

import android.app.TabActivity;

/**
 * A tab screen with a button back to the established call.
 */
@SuppressWarnings("deprecation")
public class BackToCallTabActivity extends TabActivity {
    protected boolean mFinishing = false;

    public void showBackToCallButton(boolean show) {
    }
}
