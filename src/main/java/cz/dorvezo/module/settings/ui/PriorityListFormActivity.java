package cz.dorvezo.module.settings.ui;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.account.AccountTemplate;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.components.FormButton;

/**
 * A plist form whose values carry the priority of whoever set them.
 */
public abstract class PriorityListFormActivity extends PlistSettingsActivity {
    protected boolean mOkCancel = true;
    protected AccountTemplate mAccountTemplate;

    protected void saveAndClose() {
    }

    protected void saveFormValues() {
    }

    protected void closeWithoutSaving() {
    }

    protected FormElement loadForm() {
        return null;
    }

    protected void setProgressVisibility(boolean visible) {
    }

    protected void reloadValues() {
    }

    protected void saveFormValue(String key, String value, ModificationProps priority) {
    }

    protected String loadFormValue(String key) {
        return "";
    }

    protected void openWebPage(String url, boolean cleanSession) {
    }

    protected boolean shouldBeElementEnabled(FormElement element) {
        return true;
    }

    protected ModificationProps getFormPriority(FormElement element) {
        return new ModificationProps();
    }

    protected List<String[]> getPSMultiValueFieldSpecifierElementValuesAndTitles(FormElement element) {
        return new ArrayList<String[]>();
    }

    protected void onButtonClicked(FormButton button) {
    }
}
