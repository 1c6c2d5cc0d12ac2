/*
 * Lists text messages and keeps the list current while it is in the foreground: onResume registers
 * this screen for incoming messages and state changes, each event rebuilds the list from the
 * engine, and onPause unregisters. Its options menu opens NewMessageActivity.
 */
package cz.dorvezo.module.sms.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The text messages tab: the engine's messages, newest first; its menu writes a new one.
 */
public class SMSListActivity extends SoftphoneListActivity implements Softphone.IncomingMessageListener,
        Softphone.MessageStateListener {
    private static final int MENU_NEW_MESSAGE = 1;

    /**
     * The listeners are registered and the list rebuilt on every resume, so messages that arrived
     * while the screen was paused show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Softphone.setIncomingMessageListener(this);
        Softphone.setMessageStateListener(this);
        refresh();
    }

    /**
     * Listeners are removed before pausing so events no longer rebuild a list that is not visible.
     */
    @Override
    protected void onPause() {
        Softphone.removeIncomingMessageLister(this);
        Softphone.setMessageStateListener(null);
        super.onPause();
    }

    @Override
    public void onIncomingMessage(String account, long messageId) {
        refresh();
    }

    @Override
    public void onMessageStateChanged(long messageId) {
        refresh();
    }

    /** A sent message's line shows its state. */
    private void refresh() {
        // The list is rebuilt in full on each event; inserting every line at index 0 reverses the
        // engine's order. An incoming line reads "← x" and an outgoing one "→ x (state)", followed
        // by the text on a new line, and every listed message is marked seen.
        List<String> lines = new ArrayList<String>();
        for (Instance.Message message : Instance.Messages.list()) {
            lines.add(0, (message.incoming ? "← " + message.peer : "→ " + message.peer + " (" + message.state + ")") + "\n" + message.text);
            SMSUtil.setSeen(message.id);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_NEW_MESSAGE, Menu.NONE, R.string.new_message);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only MENU_NEW_MESSAGE is handled here; other items go to the superclass.
        if (item.getItemId() == MENU_NEW_MESSAGE) {
            startActivity(new Intent(this, NewMessageActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getName() {
        return "SMSListActivity";
    }
}
