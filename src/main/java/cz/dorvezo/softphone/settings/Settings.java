package cz.dorvezo.softphone.settings;

import android.content.Context;

import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.history.ui.HistoryDetailActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.settings.account.ui.AccountFormActivity;

/**
 * Build-wide settings. WhitelableSpecificSettings overrides them for this build in initSettings().
 */
public class Settings {
    public static Class<?> quickDialActivity = QuickDialActivity.class;
    public static Class<?> dialerActivity = DialerActivity.class;
    public static Class<?> historyDetailActivity = HistoryDetailActivity.class;
    public static Class<?> customNewAccountActivity = null;
    @SuppressWarnings("rawtypes")
    public static Class formActivity = AccountFormActivity.class;
    public static AccountManagement accountManagement = new AccountManagement();

    public static boolean isCheckUpdate = false;
    public static String checkUpdateUrl = "";
    public static boolean removeNativeContacts = false;
    public static boolean showNewAccountDialog = true;
    public static boolean showNewAccountDialogOnce = false;
    public static boolean whitelabel = false;
    public static boolean demo = false;
    public static boolean reCreateDeletedAccount = false;
    public static boolean ignoreBackKeyInForm = false;
    public static boolean payedMain = false;
    public static boolean dontBuyAlien = false;
    public static String GCM_SENDER_ID = "";

    public static class Addons {
        public static class Zrtp {
            public static boolean addon = true;
        }
    }

    public static void initSettings(Context context) {
        WhitelableSpecificSettings.initSettings();
    }

    public static Class<?> getMainTabActivity() {
        return WhitelableSpecificSettings.customMainTabActivity;
    }
}
