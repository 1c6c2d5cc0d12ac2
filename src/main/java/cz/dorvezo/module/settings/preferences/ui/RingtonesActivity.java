/*
 * Supplies the choices of the ringtone element. The first choice is the default ringtone, with the
 * empty string as its value. Each ringtone that RingtoneManager lists follows, with its URI as the
 * value and its title as the label.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.database.Cursor;
import android.media.RingtoneManager;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.ui.AccountFormActivity;

/**
 * The ringtone of an account: a child pane of the account form; its choices are the default and
 * the device's ringtones.
 */
public class RingtonesActivity extends AccountFormActivity {
    @Override
    protected List<String[]> getPSMultiValueFieldSpecifierElementValuesAndTitles(FormElement element) {
        List<String> values = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        values.add("");
        titles.add(getString(R.string.default_ringtone));
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = manager.getCursor();
        // Values and titles are appended in step, so index i of both lists names the same
        // ringtone. With no cursor, only the default remains.
        while (cursor != null && cursor.moveToNext()) {
            values.add(manager.getRingtoneUri(cursor.getPosition()).toString());
            titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
        }
        List<String[]> ret = new ArrayList<String[]>();
        // The base form expects values first, then titles.
        ret.add(values.toArray(new String[values.size()]));
        ret.add(titles.toArray(new String[titles.size()]));
        return ret;
    }
}
