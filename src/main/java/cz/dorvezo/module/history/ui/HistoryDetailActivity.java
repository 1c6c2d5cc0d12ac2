package cz.dorvezo.module.history.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * One entry of the call history.
 */
public class HistoryDetailActivity extends SoftphoneActivity {
    @Override
    public String getName() {
        return "HistoryDetailActivity";
    }
}
