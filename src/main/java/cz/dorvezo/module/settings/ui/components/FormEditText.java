/*
 * Binds a text field to one form key through the ValueElement interface; the key is kept in the
 * view tag and the value is the field's text as typed.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.widget.EditText;

import cz.dorvezo.module.settings.ui.PlistSettingsActivity;

/**
 * A text field of a form, holding the value of its key.
 */
public class FormEditText extends EditText implements PlistSettingsActivity.ValueElement {
    public FormEditText(Context context, String key) {
        super(context);
        setTag(key);
    }

    @Override
    public String getKey() {
        return (String) getTag();
    }

    /**
     * The text is returned untrimmed, so spaces the user typed are saved as they are.
     */
    @Override
    public String getValue() {
        return getText().toString();
    }

    @Override
    public void setValue(String value) {
        setText(value);
    }
}
