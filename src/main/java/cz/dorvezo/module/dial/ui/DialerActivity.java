package cz.dorvezo.module.dial.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * The keypad tab.
 */
public class DialerActivity extends SoftphoneActivity {
    private static String sCurrentNumber = "";

    public static void saveCurrentNumber(String number) {
        sCurrentNumber = number;
    }

    public void loadCurrentNumber() {
    }

    @Override
    public String getName() {
        return "Dialer";
    }
}
