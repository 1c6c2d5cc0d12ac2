package cz.dorvezo.module.settings.account.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a form: its plist keys ("Type", "Key", "Title", ...) and, for a whole form, the
 * elements in it.
 */
public class FormElement {
    final Map<String, String> mValues = new HashMap<String, String>();
    final List<FormElement> mElements = new ArrayList<FormElement>();

    /** The value of the plist key, or null. */
    public String getString(String key) {
        return mValues.get(key);
    }

    public List<FormElement> getElements() {
        return mElements;
    }
}
