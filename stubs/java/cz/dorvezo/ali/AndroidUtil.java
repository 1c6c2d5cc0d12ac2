// Stand-in for the softphone engine SDK's support layer (not the maker's code): the current
// context, the main-thread handler, screen size, strings, drawables and toasts.
package cz.dorvezo.ali;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class AndroidUtil {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private static Context sContext;

    @Retention(RetentionPolicy.CLASS)
    @Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
    public @interface RequiresApi {
        int value();
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    /** The last activity that came to the front, or the application before any did. */
    public static Context getContext() {
        return sContext;
    }

    public static Context getApplicationContext() {
        return sContext.getApplicationContext();
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static String getString(int res) {
        return sContext.getString(res);
    }

    public static Drawable getDrawable(int res) {
        return sContext.getResources().getDrawable(res);
    }

    public static void toast(boolean longDuration, int res, Object... args) {
        toast(longDuration, sContext.getString(res), args);
    }

    /** Shows the formatted text; without arguments the text is shown as it is. */
    public static void toast(final boolean longDuration, String format, Object... args) {
        final String text = args.length == 0 ? format : String.format(format, args);
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sContext, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            handler.post(show);
        }
    }
}
