package cz.dorvezo.module.settings.preferences.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * The ringtone of an account.
 */
public class RingtonesActivity extends SoftphoneActivity {
    @Override
    public String getName() {
        return "RingtonesActivity";
    }
}
