package cz.dorvezo.module.settings.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A settings screen built from a plist form.
 */
public abstract class PlistSettingsActivity extends SettingsBaseActivity {
    /** A form element that holds a value under a key. */
    public interface ValueElement {
        String getKey();

        String getValue();
    }

    public static class ElementRecord {
        public ValueElement mValueElement;
    }

    protected List<ElementRecord> mElements = new ArrayList<ElementRecord>();
}
