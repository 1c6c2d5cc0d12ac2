package cz.dorvezo.module.settings.ui;

import android.os.Bundle;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Tests push notifications of an account: asks the engine for a test push when it opens; the
 * engine's answer and the push itself show as toasts.
 */
public class PushTestActivity extends SettingsBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.push_test_requested);
        mForm.addView(text);
        Instance.Registration.schedulePushTest(getIntent().getStringExtra("INTENT_EXTRA_ID"));
    }

    @Override
    public String getName() {
        return "PushTestActivity";
    }
}
