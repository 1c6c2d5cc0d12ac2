package cz.dorvezo.util;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * The quick dial entries: numbers kept in their own preferences file, one per position.
 */
public class QuickDialUtil {
    private static final String PREFERENCES = "quickdial";
    public static final int SIZE = 9;

    private static SharedPreferences preferences() {
        return SoftphoneApplication.sInstance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String get(int position) {
        return preferences().getString(String.valueOf(position), "");
    }

    public static void set(int position, String number) {
        preferences().edit().putString(String.valueOf(position), number).commit();
    }

    public static void reset() {
        preferences().edit().clear().commit();
    }
}
