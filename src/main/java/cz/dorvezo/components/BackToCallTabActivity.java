package cz.dorvezo.components;

import android.app.TabActivity;
import android.view.View;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Util;

/**
 * A tab screen with a button back to the established call (R.id.back_to_call in its layout).
 */
@SuppressWarnings("deprecation")
public class BackToCallTabActivity extends TabActivity {
    protected boolean mFinishing = false;

    @Override
    protected void onResume() {
        super.onResume();
        Util.setBackToCallButtonDrawable(this);
    }

    public void showBackToCallButton(boolean show) {
        View button = findViewById(R.id.back_to_call);
        if (button != null) {
            button.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
