package cz.dorvezo.module.history.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * The call history tab.
 */
public class HistoryListActivity extends SoftphoneActivity {
    public static void updateMissedCalls() {
    }

    @Override
    public String getName() {
        return "History";
    }
}
