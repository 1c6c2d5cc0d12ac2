package cz.dorvezo.module.settings.account.ui;

/**
 * The video codec order of an account: a child pane of the account form whose plist holds the
 * videoCodecOrder priority list.
 */
public class VideoCodecPriorityListFormActivity extends AccountFormActivity {
}
