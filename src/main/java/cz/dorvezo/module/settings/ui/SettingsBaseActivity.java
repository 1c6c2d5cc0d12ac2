package cz.dorvezo.module.settings.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * The base of the settings screens: a scrolling column of rows (mForm), a progress indicator, and
 * the title from INTENT_EXTRA_TITLE.
 */
public abstract class SettingsBaseActivity extends SoftphoneActivity {
    protected LinearLayout mForm;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_form);
        mForm = (LinearLayout) findViewById(R.id.form);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        String title = getIntent().getStringExtra("INTENT_EXTRA_TITLE");
        if (title != null) {
            setTitle(title);
        }
    }

    protected void setProgressVisibility(boolean visible) {
        mProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
