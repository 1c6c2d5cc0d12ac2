package cz.dorvezo.softphone.settings;

import android.app.Activity;
import android.text.TextUtils;

import cz.dorvezo.util.Util;

/**
 * What a build allows for accounts: switching between them, registering a new one, and when a
 * username counts as empty.
 */
public class AccountManagement {
    public boolean allowSwitchAccounts() {
        return true;
    }

    public void registerNewAccount(Activity activity) {
        Util.startWhitelabelAccountDialog(activity, false);
    }

    public boolean isUsernameEmpty(String username) {
        return TextUtils.isEmpty(username == null ? null : username.trim());
    }
}
