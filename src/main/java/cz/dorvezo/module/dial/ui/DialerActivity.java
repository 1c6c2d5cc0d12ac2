/*
 * Builds a four-row, three-column keypad in code, appends each pressed key to the number field and
 * dials the field's trimmed text. The number lives in a static string that outlives the activity.
 * onPause stores the field, and onCreate restores it. A number passed in the intent replaces the
 * stored one before that restore.
 */
package cz.dorvezo.module.dial.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * The keypad tab: the number, the keys and the call button. The number is kept while the tab is
 * away.
 */
public class DialerActivity extends SoftphoneActivity {
    private static final String KEYS = "123456789*0#";
    /**
     * Static, so it is kept while the process lives and shared by every instance of this screen.
     */
    private static String sCurrentNumber = "";
    private EditText mNumber;

    public static void saveCurrentNumber(String number) {
        sCurrentNumber = number;
    }

    public void loadCurrentNumber() {
        mNumber.setText(sCurrentNumber);
        // Puts the cursor after the last character so that key presses append.
        mNumber.setSelection(mNumber.length());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer);
        mNumber = (EditText) findViewById(R.id.number);
        LinearLayout keypad = (LinearLayout) findViewById(R.id.keypad);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length(); i++) {
            // A new row starts at every third key, so the twelve keys form four rows and row is
            // never null when a button is added.
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                keypad.addView(row);
            }
            final String key = KEYS.substring(i, i + 1);
            Button button = new Button(this);
            button.setText(key);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNumber.append(key);
                }
            });
            // Width 0 with weight 1 splits each row evenly among its three buttons.
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = mNumber.getText().toString().trim();
                if (!number.isEmpty()) {
                    // When hosted inside a tab, the parent activity is handed to dial. A number
                    // that is blank after trimming is not dialed.
                    SoftphoneApplication.sInstance.dial(getParent() != null ? getParent() : DialerActivity.this,
                            QuickdialCallEntry.createFromNumber(number), DialActionSet.dialActionSetForDialAction(null));
                }
            }
        });
        String number = getIntent().getStringExtra(MainTabActivity.INTENT_EXTRA_CALL_NUMBER);
        if (number != null) {
            // An incoming number overwrites the saved one, so the restore below shows it.
            saveCurrentNumber(number);
        }
        loadCurrentNumber();
    }

    @Override
    protected void onPause() {
        saveCurrentNumber(mNumber.getText().toString());
        super.onPause();
    }

    @Override
    public String getName() {
        return "Dialer";
    }
}
