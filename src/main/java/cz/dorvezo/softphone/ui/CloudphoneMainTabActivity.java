package cz.dorvezo.softphone.ui;

/**
 * The main screen of this build.
 */
public class CloudphoneMainTabActivity extends MainTabActivity {
}
