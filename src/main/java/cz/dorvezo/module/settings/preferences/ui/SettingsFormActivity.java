package cz.dorvezo.module.settings.preferences.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * The app's settings form.
 */
public class SettingsFormActivity extends SoftphoneActivity {
    @Override
    public String getName() {
        return "SettingsFormActivity";
    }
}
