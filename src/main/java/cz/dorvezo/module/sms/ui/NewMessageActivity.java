/*
 * Composes a text message: the recipient and text fields come from the new_message layout, the
 * text may be prefilled from the intent, and the send button hands both to the engine with the
 * current default account. The screen closes only after a send.
 */
package cz.dorvezo.module.sms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * Writes a new text message (the INTENT_EXTRA_NEW_MESSAGE_TEXT extra fills it) and sends it from
 * the default account.
 */
public class NewMessageActivity extends SoftphoneActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_message);
        setContentView(R.layout.new_message);
        final EditText to = (EditText) findViewById(R.id.to);
        final EditText message = (EditText) findViewById(R.id.message);
        message.setText(getIntent().getStringExtra("INTENT_EXTRA_NEW_MESSAGE_TEXT"));
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default account is looked up at tap time, so one added while the screen is
                // open is used.
                String account = Instance.Registration.getDefaultAccount();
                if (account == null) {
                    Toast.makeText(NewMessageActivity.this, R.string.no_accounts, Toast.LENGTH_LONG).show();
                } else if (to.length() > 0) {
                    Instance.Messages.send(account, to.getText().toString(), message.getText().toString());
                    // The screen closes right after the send request, not after the message is
                    // delivered.
                    finish();
                }
            }
        });
    }

    @Override
    public String getName() {
        return "NewMessageActivity";
    }
}
