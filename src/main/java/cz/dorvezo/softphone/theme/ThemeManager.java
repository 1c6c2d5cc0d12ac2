package cz.dorvezo.softphone.theme;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.URL;
import cz.dorvezo.softphone.SoftphoneApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The themes downloaded from the cloud: unpacked into files/themes/&lt;name&gt;/, their theme.xml
 * values applied to the screens. The current theme is the one that the "theme" setting names.
 */
public class ThemeManager {
    private static final String THEME_XML = "theme.xml";

    public static String sCurrentThemeId;
    public static Xml theme;

    private static File themesDir() {
        return new File(SoftphoneApplication.sInstance.getFilesDir(), "themes");
    }

    /**
     * Unpacks a theme zip and makes it the current theme.
     *
     * @return the theme's name (from its theme.xml), or null when the zip holds no theme
     */
    public static String addTheme(String themeZipPath) {
        try (ZipFile zip = new ZipFile(themeZipPath)) {
            ZipEntry values = zip.getEntry(THEME_XML);
            String name = values == null ? null : Xml.parse(new String(read(zip.getInputStream(values)), "UTF-8")).getChildValue("name");
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            File dir = new File(themesDir(), name);
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File file = new File(dir, entry.getName());
                file.getParentFile().mkdirs();
                if (!entry.isDirectory()) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(read(zip.getInputStream(entry)));
                    }
                }
            }
            sCurrentThemeId = name;
            theme = getThemeValues(name);
            SoftphoneApplication.sAppContext.theme.set(name);
            return name;
        } catch (Exception e) {
            return null;
        }
    }

    /** The theme.xml of an added theme, or null. */
    public static Xml getThemeValues(String themeId) {
        return new URL("file:" + new File(new File(themesDir(), themeId), THEME_XML).getPath()).asXml();
    }

    /** Applies the current theme to the activity: its bgColor becomes the window background. */
    public static void applyTheme(Activity activity) {
        if (sCurrentThemeId == null && SoftphoneApplication.sAppContext != null) {
            sCurrentThemeId = SoftphoneApplication.sAppContext.theme.get();
            theme = getThemeValues(sCurrentThemeId);
        }
        String bgColor = theme == null ? null : theme.getChildValue("bgColor");
        if (!TextUtils.isEmpty(bgColor)) {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(bgColor)));
        }
    }

    /** Deletes every added theme. */
    public static void removeThemes() {
        delete(themesDir());
        sCurrentThemeId = null;
        theme = null;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
