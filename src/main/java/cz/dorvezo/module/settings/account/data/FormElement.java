package cz.dorvezo.module.settings.account.data;

import java.util.HashMap;
import java.util.Map;

/**
 * One element of a form, with its plist keys.
 */
public class FormElement {
    private final Map<String, String> mValues = new HashMap<String, String>();

    public String getString(String key) {
        return mValues.get(key);
    }
}
