package cz.dorvezo.module.quickdial.ui;

import cz.dorvezo.util.SoftphoneListActivity;

/**
 * The quick dial tab.
 */
public class QuickDialActivity extends SoftphoneListActivity {
    @Override
    public String getName() {
        return "QuickDial";
    }
}
