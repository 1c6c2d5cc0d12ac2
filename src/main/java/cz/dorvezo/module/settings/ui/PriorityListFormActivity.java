package cz.dorvezo.module.settings.ui;

import cz.dorvezo.account.AccountTemplate;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.data.FormElement;

/**
 * A plist form whose values carry the priority of whoever set them: an element's "Priority" is
 * the form's priority for its key (0 = the user's).
 */
public abstract class PriorityListFormActivity extends PlistSettingsActivity {
    protected AccountTemplate mAccountTemplate;

    @Override
    protected void saveFormValue(FormElement element, String value) {
        saveFormValue(element.getString("Key"), value, getFormPriority(element));
    }

    protected void saveFormValue(String key, String value, ModificationProps priority) {
    }

    protected ModificationProps getFormPriority(FormElement element) {
        ModificationProps priority = new ModificationProps();
        String value = element.getString("Priority");
        if (value != null) {
            priority.priority = Integer.parseInt(value);
        }
        return priority;
    }
}
