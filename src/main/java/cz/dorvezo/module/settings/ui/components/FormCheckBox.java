/*
 * Binds a checkbox to one form key through the ValueElement interface, so the plist form can read
 * and write it like any other field.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.widget.CheckBox;

import cz.dorvezo.module.settings.ui.PlistSettingsActivity;

/**
 * A switch of a form: "1" when checked, "0" when not.
 */
public class FormCheckBox extends CheckBox implements PlistSettingsActivity.ValueElement {
    /**
     * The key lives in the view's tag, which getKey casts back to a String.
     */
    public FormCheckBox(Context context, String key) {
        super(context);
        setTag(key);
    }

    @Override
    public String getKey() {
        return (String) getTag();
    }

    @Override
    public String getValue() {
        return isChecked() ? "1" : "0";
    }

    /**
     * Both "1" and "true" check the box and anything else, null included, unchecks it; since
     * getValue writes only "1" or "0", a stored "true" comes back as "1" after a save.
     */
    @Override
    public void setValue(String value) {
        setChecked("1".equals(value) || "true".equals(value));
    }
}
