package cz.dorvezo.module.sms.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * The text messages tab.
 */
public class SMSListActivity extends SoftphoneActivity {
    @Override
    public String getName() {
        return "SMSListActivity";
    }
}
