package cz.dorvezo.module.settings.account.ui;

/**
 * The audio codec order of an account: a child pane of the account form whose plist holds the
 * codecOrder priority list.
 */
public class AudioCodecPriorityListFormActivity extends AccountFormActivity {
}
