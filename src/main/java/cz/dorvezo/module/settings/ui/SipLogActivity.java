package cz.dorvezo.module.settings.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * Shows the engine's SIP log.
 */
public class SipLogActivity extends SoftphoneActivity {
    @Override
    public String getName() {
        return "SipLogActivity";
    }
}
