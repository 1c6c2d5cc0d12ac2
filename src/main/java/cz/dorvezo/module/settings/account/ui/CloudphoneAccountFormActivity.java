package cz.dorvezo.module.settings.account.ui;

/**
 * The account form of this build.
 */
public class CloudphoneAccountFormActivity extends AccountFormActivity {
}
