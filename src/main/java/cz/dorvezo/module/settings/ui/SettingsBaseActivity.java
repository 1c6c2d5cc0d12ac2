package cz.dorvezo.module.settings.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * The base of the settings screens.
 */
public abstract class SettingsBaseActivity extends SoftphoneActivity {
}
