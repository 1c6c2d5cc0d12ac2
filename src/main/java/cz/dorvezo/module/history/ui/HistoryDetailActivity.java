/*
 * Shows one call history record as plain text: callee, result, date and time, and duration. The
 * record is found by scanning the whole history for the id from the "id" extra. With no match,
 * including a missing extra read as -1, the text stays empty and the title unchanged.
 */
package cz.dorvezo.module.history.ui;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * One entry of the call history, by its record id (the "id" extra).
 */
public class HistoryDetailActivity extends SoftphoneActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(24, 24, 24, 24);
        text.setTextSize(18);
        long id = getIntent().getLongExtra("id", -1);
        for (Call.History.Record record : Instance.Calls.getHistory()) {
            if (record.id == id) {
                setTitle(record.title);
                // formatElapsedTime reads its argument as seconds, so a value of 75 prints as
                // 01:15; formatDateTime reads the date as epoch milliseconds.
                text.setText(record.callee.humanReadable() + "\n" + record.getResultLabel() + "\n"
                        + DateUtils.formatDateTime(this, record.date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                        + "\n" + DateUtils.formatElapsedTime(record.duration));
            }
        }
        setContentView(text);
    }

    @Override
    public String getName() {
        return "HistoryDetailActivity";
    }
}
