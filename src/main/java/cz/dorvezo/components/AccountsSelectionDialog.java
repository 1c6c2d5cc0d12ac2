package cz.dorvezo.components;

import android.app.Activity;

/**
 * Lets the user choose the default account among the enabled ones.
 */
public class AccountsSelectionDialog {
    public AccountsSelectionDialog(Activity activity) {
    }
}
