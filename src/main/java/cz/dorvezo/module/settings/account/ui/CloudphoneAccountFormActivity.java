package cz.dorvezo.module.settings.account.ui;

/**
 * The account form of the cloud build (Settings.formActivity).
 */
public class CloudphoneAccountFormActivity extends AccountFormActivity {
}
