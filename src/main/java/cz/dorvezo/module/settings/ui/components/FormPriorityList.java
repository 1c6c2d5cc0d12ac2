/*
 * Builds an ordered, checkable list for one form key: setValue rebuilds the rows from a
 * comma-separated value, the up buttons reorder them, and getValue reads the checked rows back in
 * their on-screen order. Each row is a horizontal LinearLayout holding a CheckBox first and an up
 * Button second, and getValue depends on that layout.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.dorvezo.module.settings.ui.PlistSettingsActivity;

/**
 * An ordered choice of a form, e.g. codecs: the value lists the checked items in their order; the
 * other items follow unchecked. Each row can move up.
 */
public class FormPriorityList extends LinearLayout implements PlistSettingsActivity.ValueElement {
    /**
     * The full set of choices; setValue appends those the value does not name, unchecked, after
     * the named ones.
     */
    private final String[] mItems;

    public FormPriorityList(Context context, String key, String[] items) {
        super(context);
        mItems = items;
        setTag(key);
        setOrientation(VERTICAL);
    }

    @Override
    public String getKey() {
        return (String) getTag();
    }

    /**
     * Walks the rows top to bottom and joins the labels of the checked ones; for example, rows b
     * (checked), a (unchecked), c (checked) give "b,c".
     */
    @Override
    public String getValue() {
        List<String> checked = new ArrayList<String>();
        for (int i = 0; i < getChildCount(); i++) {
            CheckBox box = (CheckBox) ((LinearLayout) getChildAt(i)).getChildAt(0);
            if (box.isChecked()) {
                checked.add(box.getText().toString());
            }
        }
        return TextUtils.join(",", checked);
    }

    /**
     * Clears all rows and rebuilds them, so any earlier order or check state is replaced. Entries
     * are trimmed and blank ones dropped, so "b, ,a" checks b then a; items of mItems not named
     * follow unchecked in mItems order, and a named item absent from mItems still gets a checked
     * row.
     */
    @Override
    public void setValue(String value) {
        removeAllViews();
        List<String> order = new ArrayList<String>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                order.add(item.trim());
            }
        }
        for (String item : order) {
            addRow(item, true);
        }
        for (String item : Arrays.asList(mItems)) {
            if (!order.contains(item)) {
                addRow(item, false);
            }
        }
    }

    /**
     * The checkbox gets width 0 with weight 1 so it fills the row and the up button stays at the
     * right edge.
     */
    private void addRow(String item, boolean checked) {
        final LinearLayout row = new LinearLayout(getContext());
        CheckBox box = new CheckBox(getContext());
        box.setText(item);
        box.setTag(item);
        box.setChecked(checked);
        box.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(box);
        Button up = new Button(getContext());
        up.setText("\u25B2");
        up.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's index is looked up at click time because rows move; the top row (index
                // 0) stays where it is.
                int index = indexOfChild(row);
                if (index > 0) {
                    removeView(row);
                    addView(row, index - 1);
                }
            }
        });
        row.addView(up);
        addView(row);
    }
}
