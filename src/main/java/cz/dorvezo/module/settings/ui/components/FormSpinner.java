/*
 * Binds a dropdown to one form key: titles are shown, and the value at the same index in mValues
 * is what gets read and written.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;

import cz.dorvezo.module.settings.ui.PlistSettingsActivity;

/**
 * A choice of a form: shows the titles, holds the value of the chosen one.
 */
public class FormSpinner extends Spinner implements PlistSettingsActivity.ValueElement {
    /**
     * Parallel to the titles by index, so both arrays must have the same order and length for a
     * choice to map to its value.
     */
    private final String[] mValues;

    public FormSpinner(Context context, String key, String[] values, String[] titles) {
        super(context);
        mValues = values;
        setTag(key);
        setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, titles));
    }

    @Override
    public String getKey() {
        return (String) getTag();
    }

    @Override
    public String getValue() {
        // With no selection, or a position past mValues, the value is "".
        int position = getSelectedItemPosition();
        return position < 0 || position >= mValues.length ? "" : mValues[position];
    }

    @Override
    public void setValue(String value) {
        // A value not in mValues (indexOf gives -1) selects the first entry; for example, values
        // {"a","b"} and setValue("c") select "a".
        setSelection(Math.max(0, Arrays.asList(mValues).indexOf(value)));
    }
}
