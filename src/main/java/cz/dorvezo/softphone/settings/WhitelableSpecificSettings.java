/*
 * Holds the main tab activity chosen for this whitelabel build; initSettings writes its fixed
 * feature flags, account management, push sender id and account form activity into the global
 * Settings fields.
 */
package cz.dorvezo.softphone.settings;

import cz.dorvezo.module.settings.account.ui.CloudphoneAccountFormActivity;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;

public class WhitelableSpecificSettings {
    public static Class<?> customMainTabActivity = CloudphoneMainTabActivity.class;

    public static void initSettings()
    {
        Settings.whitelabel = true;
        Settings.payedMain  = true;
        Settings.dontBuyAlien = true;
        
        Settings.Addons.Zrtp.addon = false;
        
        Settings.accountManagement = new BusinessAccountManagement();
        
        Settings.GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
        Settings.formActivity  = CloudphoneAccountFormActivity.class;
    }
    
}
