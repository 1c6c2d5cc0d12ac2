package cz.dorvezo.module.sms.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * Writes a new text message.
 */
public class NewMessageActivity extends SoftphoneActivity {
    @Override
    public String getName() {
        return "NewMessageActivity";
    }
}
