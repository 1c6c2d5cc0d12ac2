/*
 * Shows the engine's SIP log once, as it stands when the screen is created, in a monospaced,
 * selectable text row added to the form column that SettingsBaseActivity sets up.
 */
package cz.dorvezo.module.settings.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Instance;

/**
 * Shows the engine's SIP log.
 */
public class SipLogActivity extends SettingsBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The log is read only here, so lines the engine logs later show only after the screen is
        // opened again; being selectable lets the user copy it.
        TextView log = new TextView(this);
        log.setTypeface(Typeface.MONOSPACE);
        log.setTextIsSelectable(true);
        log.setText(Instance.System.getLog());
        mForm.addView(log);
    }

    @Override
    public String getName() {
        return "SipLogActivity";
    }
}
