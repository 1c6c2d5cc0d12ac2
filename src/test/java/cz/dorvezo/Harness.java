package cz.dorvezo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloud.CloudServer;
import cz.dorvezo.device.ContactsProvider;
import cz.dorvezo.content.URL;
import cz.dorvezo.softphone.provisioning.InitialScreen;
import cz.dorvezo.softphone.theme.ui.ThemeBase;

/** The host's part in tests and the start command: the cloud stand-in, the looper, started activities. */
public final class Harness {
    public static void startCloud() {
        CloudServer.start(CloudServer.DEFAULT_PORT);
    }

    /** The device's contacts database, readable by the app (before the app starts its engine). */
    public static void deviceContacts() {
        // Registered under the contacts authority, so the app's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Adds a contact as a contacts app does; name, company and photo may be null, a uri with '@' is an email. */
    public static void addContact(String name, String company, byte[] photo, String... uris) {
        // An insert with empty values creates the raw contact; parseId takes its id from the
        // returned URI.
        long id = ContentUris.parseId(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        if (name != null) {
            insert(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        }
        if (company != null) {
            insert(id, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, company);
        }
        if (photo != null) {
            insert(id, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, photo);
        }
        for (String uri : uris) {
            insert(id, uri.contains("@") ? CommonDataKinds.Email.CONTENT_ITEM_TYPE : CommonDataKinds.Phone.CONTENT_ITEM_TYPE, uri);
        }
    }

    /** A Data row: a text goes to data1, a photo to data15. */
    private static void insert(long rawContact, String mimeType, Object value) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContact);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        // Photo.PHOTO is the data15 column of the Data table.
        if (value instanceof byte[]) {
            values.put(CommonDataKinds.Photo.PHOTO, (byte[]) value);
        } else {
            // data1 is the column behind a structured name's display name, a company, a phone
            // number and an email address alike.
            values.put("data1", (String) value);
        }
        resolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Runs the main looper until the condition holds (or the time is up), letting background work finish. */
    public static boolean settle(BooleanSupplier done, long millis) {
        // A wall-clock deadline, because the background work being waited on runs in real time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs everything due on the main looper; the 20 ms sleep below gives other threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                // The condition is checked again, so a timeout returns false unless it has just
                // become true.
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
        // The condition never holds, so this always waits the full time.
        settle(() -> false, millis);
    }

    /** The intent that the activity (or the app) started last, or null. */
    public static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Starts made by the activity come first, then those made through the application context.
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity that the intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Unlike AppLauncher.launch(), no controller is kept, so the activity cannot be paused
            // or resumed later.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Gives the screen an InitialScreen with these name, value pairs of initialscreen.xml replaced. */
    public static <T extends ThemeBase> T initialScreen(T activity, String... values) throws Exception {
        Xml xml = new URL(ThemeBase.INITIAL_SCREEN_FILE).asXml();
        // Values are read in pairs, name then value, so an odd count fails on the last name.
        for (int i = 0; i < values.length; i += 2) {
            xml.replaceChild(values[i], values[i + 1]);
        }
        // The field is private, so it is set by reflection after the activity exists.
        Field field = ThemeBase.class.getDeclaredField("mInitialScreen");
        field.setAccessible(true);
        field.set(activity, new InitialScreen(xml));
        return activity;
    }

    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the dialog created last is checked, and only while it shows; a dismissed one gives
        // null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The first shown view whose text is the given one, or null. */
    public static View withText(View view, String text) {
        // A view that is not visible hides its whole subtree, and the search goes depth-first in
        // child order.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Chooses the item of that title in the popup menu shown last, as a tap on it would. */
    public static void chooseMenuItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Every item with that title gets the click; the menu is dismissed afterwards even when
        // none matched.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (title.equals(popup.getMenu().getItem(i).getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        popup.dismiss();
    }

    public static void screenshot(View view, File file) throws Exception {
        // A width of 0 means the view was never laid out, so no file is written.
        if (view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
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
        // Views with ids above 0 show the resource entry name; an id that has no resource name
        // falls back to the number.
        if (view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text is written in quotes, which lets AppLauncher's item: action match a row on
            // "\"text\"" exactly.
            out.append(" \"").append(text.getText()).append('"');
            // The hint appears only while the field is empty.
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
                // Each nesting level is indented two more spaces.
                tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
