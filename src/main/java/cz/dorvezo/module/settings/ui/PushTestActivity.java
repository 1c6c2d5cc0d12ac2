package cz.dorvezo.module.settings.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * Tests push notifications of an account.
 */
public class PushTestActivity extends SoftphoneActivity {
    @Override
    public String getName() {
        return "PushTestActivity";
    }
}
