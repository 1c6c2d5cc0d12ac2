/*
 * A tab screen that forwards each lifecycle step to SoftphoneActivity's static handlers: after
 * super in onCreate, onStart and onResume, before super in onPause, onStop and onDestroy. It also
 * refreshes the back-to-call button's drawable on each resume and lets showBackToCallButton show
 * or hide that button.
 */
package cz.dorvezo.components;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.call.ui.CallActivity;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

/**
 * A tab screen with a button back to the established call (R.id.back_to_call in its layout). It is
 * no SoftphoneActivity, so it reports its lifecycle through SoftphoneActivity's handlers.
 */
@SuppressWarnings("deprecation")
public class BackToCallTabActivity extends TabActivity {
    protected boolean mFinishing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoftphoneActivity.handleCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SoftphoneActivity.handleStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SoftphoneActivity.handleResume(this);
        // Runs on every resume, so the drawable follows whatever changed while the screen was
        // away.
        Util.setBackToCallButtonDrawable(this);
    }

    @Override
    protected void onPause() {
        // The handler runs before super, so it still sees the activity as resumed.
        SoftphoneActivity.handlePause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        SoftphoneActivity.handleStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        SoftphoneActivity.handleDestroy(this);
        super.onDestroy();
    }

    /** The button opens the screen of the established call. */
    public void showBackToCallButton(boolean show) {
        // Does nothing when the layout has no such button.
        View button = findViewById(R.id.back_to_call);
        if (button != null) {
            button.setVisibility(show ? View.VISIBLE : View.GONE);
            // The listener is set again on each call; the established call is looked up when the
            // button is clicked, not when it is shown.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallActivity.show(BackToCallTabActivity.this, Softphone.getEstablishedCall());
                }
            });
        }
    }
}
