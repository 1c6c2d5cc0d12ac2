package cz.dorvezo.module.settings.preferences.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * The number rewriting rules of an account.
 */
public class RewritingActivity extends SoftphoneActivity {
    @Override
    public String getName() {
        return "RewritingActivity";
    }
}
