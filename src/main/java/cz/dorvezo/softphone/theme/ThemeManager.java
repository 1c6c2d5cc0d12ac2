package cz.dorvezo.softphone.theme;

import android.app.Activity;

import cz.dorvezo.ali.Xml;

/**
 * The themes downloaded from the cloud: unpacked into the app's files, their values applied to
 * the screens.
 */
public class ThemeManager {
    public static String sCurrentThemeId;
    public static Xml theme;

    public static String addTheme(String themeZipPath) {
        return null;
    }

    public static Xml getThemeValues(String themeId) {
        return null;
    }

    public static void applyTheme(Activity activity) {
    }

    public static void removeThemes() {
    }
}
