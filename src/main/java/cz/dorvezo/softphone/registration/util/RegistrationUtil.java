/*
 * Stores and reads the phone's registration flag and phone number in one private SharedPreferences
 * file, reached through the SoftphoneApplication.sInstance singleton, so that instance must be set
 * before any method here is called. setPhoneRegistered writes both values, and the other two
 * methods each read one of them back.
 */
package cz.dorvezo.softphone.registration.util;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.softphone.SoftphoneApplication;

public class RegistrationUtil
{
    public static final String PHONE_REGISTRATION_PREF_NAME = "PHONE_REGISTRATION_PREF_NAME";
    public static final String PHONE_REGISTERED_PREF_KEY    = "PHONE_REGISTERED_PREF_KEY";
    public static final String PHONE_NUMBER_PREF_KEY        = "PHONE_PREF_KEY";
    
    /**
     * Returns false until a flag has been stored, because false is the default for a missing key.
     */
    public static boolean isPhoneRegistered()
    {
        boolean isRegistered = SoftphoneApplication.sInstance.getSharedPreferences(PHONE_REGISTRATION_PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(PHONE_REGISTERED_PREF_KEY, false);
        return isRegistered;
    }
    
    /**
     * Writes the flag and the number in one edit, and commit writes synchronously, so a read right
     * after this call sees both new values.
     */
    public static void setPhoneRegistered(boolean isPhoneRegistered, String phoneNumber)
    {
        SharedPreferences pref = SoftphoneApplication.sInstance.getSharedPreferences(PHONE_REGISTRATION_PREF_NAME, Context.MODE_PRIVATE);
        pref.edit()
            .putBoolean(PHONE_REGISTERED_PREF_KEY, isPhoneRegistered)
            .putString(PHONE_NUMBER_PREF_KEY, phoneNumber)
            .commit();
    }
    
    /**
     * Returns null until setPhoneRegistered has stored a number.
     */
    public static String getPhoneNumber()
    {
        String number = SoftphoneApplication.sInstance.getSharedPreferences(PHONE_REGISTRATION_PREF_NAME, Context.MODE_PRIVATE)
                                                                          .getString(PHONE_NUMBER_PREF_KEY, null);
        return number;
    }
    
}
