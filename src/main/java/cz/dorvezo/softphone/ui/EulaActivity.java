package cz.dorvezo.softphone.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * Shows the licence agreement of the eula setting. Agree → RESULT_OK (and it is not shown again),
 * Disagree → MainTabActivity.RESULT_DISAGREE, Back → RESULT_CANCELED.
 */
public class EulaActivity extends SoftphoneActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.eula);
        setContentView(R.layout.eula);
        ((TextView) findViewById(R.id.eula_text)).setText(SoftphoneApplication.sAppContext.eula.get());
        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftphoneApplication.sAppContext.eulaAccepted.set(true);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(MainTabActivity.RESULT_DISAGREE);
                finish();
            }
        });
    }

    @Override
    public String getName() {
        return "EulaActivity";
    }
}
