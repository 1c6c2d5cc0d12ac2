package cz.dorvezo.util;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Turns "localized:<key>" into the app's string resource of that name; other text, and keys
 * without a resource, stay as they are.
 */
public class Translator {
    private static final String PREFIX = "localized:";

    public static String translate(String key) {
        if (key == null || !key.startsWith(PREFIX)) {
            return key;
        }
        String name = key.substring(PREFIX.length());
        Context context = AndroidUtil.getContext();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }
}
