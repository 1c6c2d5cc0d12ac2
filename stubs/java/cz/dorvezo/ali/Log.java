// Stand-in for the softphone engine SDK's support layer (not the maker's code): formatted logging
// through android.util.Log.
package cz.dorvezo.ali;

public class Log {
    public static class Tag {
        final String mName;

        public Tag(String name) {
            mName = name;
        }

        public Tag(Class<?> clazz) {
            this(clazz.getSimpleName());
        }
    }

    public static void debug(Tag tag, String format, Object... args) {
        android.util.Log.d(tag.mName, String.format(format, args));
    }

    public static void info(Tag tag, String format, Object... args) {
        android.util.Log.i(tag.mName, String.format(format, args));
    }

    public static void warning(Tag tag, String format, Object... args) {
        android.util.Log.w(tag.mName, String.format(format, args));
    }

    public static void info(Location location, Tag tag, String format, Object... args) {
        info(tag, location + " " + format, args);
    }

    public static void warning(Location location, Tag tag, String format, Object... args) {
        warning(tag, location + " " + format, args);
    }
}
