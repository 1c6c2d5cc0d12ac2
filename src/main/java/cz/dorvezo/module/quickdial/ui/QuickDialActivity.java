/*
 * Lists the quick dial slots, numbered from 1 to QuickDialUtil.SIZE, with their stored numbers. A
 * tap on a slot that holds a number dials it at once. A tap on an empty slot opens a phone-number
 * prompt; its OK stores the trimmed input in that slot and rebuilds the list, while Cancel only
 * closes it.
 */
package cz.dorvezo.module.quickdial.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick dial tab: a tap calls the number of the position, or asks for it while it is empty.
 */
public class QuickDialActivity extends SoftphoneListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refresh();
    }

    private void refresh() {
        List<String> lines = new ArrayList<String>();
        // Slots are one-based and list positions zero-based: row position 2 is slot 3.
        for (int i = 1; i <= QuickDialUtil.SIZE; i++) {
            lines.add(i + "  " + QuickDialUtil.get(i));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        String number = QuickDialUtil.get(position + 1);
        if (!number.isEmpty()) {
            // Inside a tab, the parent activity is used for dialing, as on the keypad.
            SoftphoneApplication.sInstance.dial(getParent() != null ? getParent() : this,
                    QuickdialCallEntry.createFromNumber(number), DialActionSet.dialActionSetForDialAction(null));
            return;
        }
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        // The prompt is built on the hosting parent when there is one.
        new AlertDialog.Builder(getParent() != null ? getParent() : this)
                .setTitle(R.string.quick_dial)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the trimmed input as typed, blank included, then redraws all rows
                        // so the new value shows.
                        QuickDialUtil.set(position + 1, input.getText().toString().trim());
                        refresh();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public String getName() {
        return "QuickDial";
    }
}
