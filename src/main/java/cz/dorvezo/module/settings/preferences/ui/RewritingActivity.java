/*
 * Edits the rewriting rules passed as XML in INTENT_EXTRA_REWRITING_DATA. Each rule gets a row
 * with a prefix field and a replacement field, and a blank row at the end takes a new rule. On
 * Back the XML is rebuilt from the rows in screen order and returned under the same extra with
 * RESULT_OK.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;

/**
 * The number rewriting rules of an account, <rewriting><rule><prefix/><replacement/></rule></rewriting>:
 * one row per rule and an empty row for a new one. Back returns the rules; a rule without a prefix
 * is dropped.
 */
public class RewritingActivity extends SettingsBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Xml rewriting = Xml.parse(getIntent().getStringExtra("INTENT_EXTRA_REWRITING_DATA"));
        for (Xml rule : rewriting.getChildren()) {
            addRow(rule.getChildValue("prefix"), rule.getChildValue("replacement"));
        }
        // The trailing blank row is how a new rule is added; left blank, it is dropped on Back.
        addRow("", "");
    }

    private void addRow(String prefix, String replacement) {
        LinearLayout row = new LinearLayout(this);
        row.addView(field(R.string.rewriting_prefix, prefix), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(field(R.string.rewriting_replacement, replacement), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // mForm must hold only rows built here, prefix field first, because onBackPressed casts
        // each child and reads its fields by index.
        mForm.addView(row);
    }

    private EditText field(int hint, String text) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(text);
        return field;
    }

    @Override
    public void onBackPressed() {
        Xml rewriting = new Xml("rewriting");
        for (int i = 0; i < mForm.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) mForm.getChildAt(i);
            String prefix = ((EditText) row.getChildAt(0)).getText().toString().trim();
            // A rule is kept only if its prefix is non-empty; its replacement may be empty. Rows
            // ("00", "+") and ("", "x") yield one rule, with prefix 00.
            if (!prefix.isEmpty()) {
                Xml rule = new Xml("rule");
                rule.setChildValue("prefix", prefix);
                rule.setChildValue("replacement", ((EditText) row.getChildAt(1)).getText().toString().trim());
                rewriting.addChild(rule);
            }
        }
        // Back always returns RESULT_OK with the rebuilt rules and finishes without calling super,
        // so leaving by Back cannot discard edits.
        setResult(RESULT_OK, new Intent().putExtra("INTENT_EXTRA_REWRITING_DATA", rewriting.toString()));
        finish();
    }

    @Override
    public String getName() {
        return "RewritingActivity";
    }
}
