/*
 * Binds the plist form to app settings: each element's Key names a setting in the app context,
 * which is read as its String.valueOf text and written back through setText.
 */
package cz.dorvezo.module.settings.preferences.ui;

import cz.dorvezo.appcontext.Setting;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * The app's settings form: the plist that INTENT_EXTRA_PLIST_ASSETS names; each Key is the name
 * of an app setting.
 */
public class SettingsFormActivity extends PlistSettingsActivity {
    @Override
    protected String loadFormValue(String key) {
        Setting<?> setting = SoftphoneApplication.sAppContext.getSetting(key);
        // A key with no matching setting shows as empty text.
        return setting == null ? "" : String.valueOf(setting.get());
    }

    @Override
    protected void saveFormValue(FormElement element, String value) {
        Setting<?> setting = SoftphoneApplication.sAppContext.getSetting(element.getString("Key"));
        // Values whose key has no setting are not written anywhere.
        if (setting != null) {
            setting.setText(value);
        }
    }

    @Override
    public String getName() {
        return "SettingsFormActivity";
    }
}
