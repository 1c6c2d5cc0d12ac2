/*
 * Lists the call history in the reverse of the engine's order, with a red missed-calls line above
 * the list. The layout is built in code, and the list is refilled on each resume. The static
 * sShown points at the live instance, so updateMissedCalls can update that line from anywhere;
 * onDestroy clears it. mRecords keeps the same order as the visible rows, so a tap maps straight
 * to a record id.
 */
package cz.dorvezo.module.history.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The call history tab: the engine's records, newest first, with the missed-call count above.
 */
public class HistoryListActivity extends SoftphoneListActivity {
    /**
     * The instance created last, or null when none is alive; null makes updateMissedCalls do
     * nothing.
     */
    private static HistoryListActivity sShown;
    private TextView mMissed;
    private List<Call.History.Record> mRecords = new ArrayList<Call.History.Record>();

    /** Shows the missed-call count on the history screen, if it is open. */
    public static void updateMissedCalls() {
        if (sShown != null) {
            int missed = SoftphoneApplication.sAppContext.missedCount.get();
            sShown.mMissed.setText(sShown.getString(R.string.missed_calls, missed));
            // A count of zero hides the line instead of showing zero.
            sShown.mMissed.setVisibility(missed > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mMissed = new TextView(this);
        mMissed.setTextColor(0xFFE53935);
        mMissed.setPadding(16, 8, 16, 8);
        layout.addView(mMissed);
        ListView list = new ListView(this);
        // ListActivity finds its list by this id, which setListAdapter needs.
        list.setId(android.R.id.list);
        layout.addView(list);
        setContentView(layout);
        sShown = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRecords = Instance.Calls.getHistory();
        // Reverses the list getHistory returned; mRecords keeps this order so row positions index
        // it directly.
        Collections.reverse(mRecords);
        List<String> lines = new ArrayList<String>();
        for (Call.History.Record record : mRecords) {
            lines.add(record.title + "\n" + record.getResultLabel() + ", "
                    + DateUtils.formatDateTime(this, record.date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
        updateMissedCalls();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The detail screen class comes from Settings, and that screen finds the record by this
        // id.
        startActivity(new Intent(this, Settings.historyDetailActivity).putExtra("id", mRecords.get(position).id));
    }

    @Override
    protected void onDestroy() {
        // Only the instance that sShown names clears it, so a newer instance created before an
        // older one is destroyed stays registered.
        if (sShown == this) {
            sShown = null;
        }
        super.onDestroy();
    }

    @Override
    public String getName() {
        return "History";
    }
}
