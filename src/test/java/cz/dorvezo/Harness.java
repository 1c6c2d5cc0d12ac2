package cz.dorvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloud.CloudServer;
import cz.dorvezo.content.URL;
import cz.dorvezo.softphone.provisioning.InitialScreen;
import cz.dorvezo.softphone.theme.ui.ThemeBase;

/** The host's part in tests and the start command: the cloud stand-in, the looper, started activities. */
public final class Harness {
    public static void startCloud() {
        CloudServer.start(CloudServer.DEFAULT_PORT);
    }

    /** Runs the main looper until the condition holds (or the time is up), letting background work finish. */
    public static boolean settle(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return done.getAsBoolean();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void settle(long millis) {
        settle(() -> false, millis);
    }

    /** The intent that the activity (or the app) started last, or null. */
    public static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity that the intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Gives the screen an InitialScreen with these name, value pairs of initialscreen.xml replaced. */
    public static <T extends ThemeBase> T initialScreen(T activity, String... values) throws Exception {
        Xml xml = new URL(ThemeBase.INITIAL_SCREEN_FILE).asXml();
        for (int i = 0; i < values.length; i += 2) {
            xml.replaceChild(values[i], values[i + 1]);
        }
        Field field = ThemeBase.class.getDeclaredField("mInitialScreen");
        field.setAccessible(true);
        field.set(activity, new InitialScreen(xml));
        return activity;
    }

    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static void screenshot(View view, File file) throws Exception {
        if (view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static String tree(View view) {
        StringBuilder out = new StringBuilder();
        tree(view, "", out);
        return out.toString();
    }

    private static void tree(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(" \"").append(text.getText()).append('"');
            if (text.getText().length() == 0 && text.getHint() != null) {
                out.append(" hint=\"").append(text.getHint()).append('"');
            }
            if (!view.isEnabled()) {
                out.append(" (disabled)");
            }
        }
        if (view instanceof WebView) {
            out.append(" url=").append(((WebView) view).getUrl());
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
