/*
 * Static helpers that the screens call: dialogs built from resource ids or plain text, the app
 * language kept in the "settings" shared preferences, account storage and incoming-call modes
 * through the engine's Instance.Registration, and a device contact added in one content provider
 * batch. Termination is the only state shared across calls. terminate() posts a runnable on
 * AndroidUtil.handler and keeps it in sPendingTermination, so that cancelTerminate() can withdraw
 * it, and sAppExit records that the app chose to quit. Language, push mode and call limits are
 * read through SoftphoneApplication's static instances, so the application must exist before those
 * helpers run.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Helpers shared by the screens: dialogs, accounts, language and termination of the app.
 */
public class Util {
    private static final Log.Tag TAG = new Log.Tag(Util.class);
    /**
     * Milliseconds between terminate() and the termination running; a cancelTerminate() inside
     * this window keeps the app alive.
     */
    private static final long TERMINATE_DELAY = 1000;

    /**
     * Written only through setAppExit(); the default termination sets it to true before it stops
     * anything.
     */
    private static boolean sAppExit = false;
    /**
     * The runnable that terminate() posted last, or null after cancelTerminate(); the same
     * reference is needed for removeCallbacks to find it.
     */
    private static Runnable sPendingTermination;

    /**
     * Converts 48 dp to pixels with the system display metrics rather than an activity's, e.g. 96
     * px at density 2.0.
     */
    public static int getRowHeight() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                android.content.res.Resources.getSystem().getDisplayMetrics());
    }

    public static int getNotificationBarHeight(Activity activity) {
        // getIdentifier returns 0 when the platform has no such dimen, so the height falls back to
        // 0 instead of failing in getDimensionPixelSize.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : activity.getResources().getDimensionPixelSize(id);
    }

    public static void setAppExit(boolean exit) {
        sAppExit = exit;
    }

    public static boolean isAppExit() {
        return sAppExit;
    }

    /**
     * Sets the app's language ("none" = the device's); when it changes, every running activity is
     * told so that it recreates itself in the new language.
     */
    public static void setLanguage(String language) {
        SoftphoneApplication app = SoftphoneApplication.sInstance;
        // Compared with the stored value, so choosing the current language again neither writes
        // preferences nor recreates activities; language must not be null.
        if (language.equals(getUserSpecificLanguage())) {
            return;
        }
        // commit() writes synchronously, so getUserSpecificLanguage() already returns the new
        // value when the activities are notified.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", language).commit();
        // "none" becomes a null locale; any other value becomes a Locale of that code, e.g. "cs".
        app.mLocale = "none".equals(language) ? null : new Locale(language);
        app.mRunningActivities.notifyLanguageChanged(true);
    }

    public static String getUserSpecificLanguage() {
        // "none" comes back both when nothing was ever stored and when the device language was
        // chosen.
        return SoftphoneApplication.sInstance.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", "none");
    }

    /** The back-to-call button shows while a call is established. */
    public static void setBackToCallButtonDrawable(Activity activity) {
        // Activities of other types have no such button and are left as they are.
        if (activity instanceof BackToCallTabActivity) {
            ((BackToCallTabActivity) activity).showBackToCallButton(Softphone.existEstablishedCall());
        }
    }

    /**
     * Ends the app after a short delay unless cancelTerminate() comes first; without a runnable it
     * finishes every activity and stops the service.
     */
    public static void terminate() {
        terminate(new Runnable() {
            @Override
            public void run() {
                // The flag is set before anything stops, then the engine work ends, and the
                // activities are finished last.
                setAppExit(true);
                terminateNow();
                SoftphoneApplication.sInstance.mRunningActivities.finishAll();
            }
        });
    }

    public static void terminate(Runnable termination) {
        // A new request replaces a pending one, so these methods keep one termination queued at
        // most; two calls 500 ms apart end the app 1000 ms after the second.
        cancelTerminate();
        sPendingTermination = termination;
        AndroidUtil.handler.postDelayed(termination, TERMINATE_DELAY);
    }

    public static void cancelTerminate() {
        // With nothing pending this does nothing.
        if (sPendingTermination != null) {
            AndroidUtil.handler.removeCallbacks(sPendingTermination);
            sPendingTermination = null;
        }
    }

    /** Stops the engine's work at once: settings flushed, notification off, service stopped. */
    public static void terminateNow() {
        Log.info(TAG, "Terminating");
        SoftphoneApplication app = SoftphoneApplication.sInstance;
        // Settings are flushed only when the engine library is loaded; the notification and the
        // service are stopped either way.
        if (Instance.library != null) {
            Instance.Settings.flushChanges();
        }
        app.setNotificationEnabled(false);
        app.stopService(new Intent(app, SoftphoneService.class));
    }

    /** The dialog of a call error id of MainTabActivity; null for other ids. */
    public static AlertDialog createCallErrorDialog(int dialogId, Activity activity) {
        int message;
        // Every listed id maps to a message under the shared error title; any other id gets no
        // dialog.
        switch (dialogId) {
            case MainTabActivity.DIALOG_CALL_FAILED:
                message = R.string.call_failed;
                break;
            case MainTabActivity.DIALOG_CALL_FAILED_NETWORK:
                message = R.string.no_net;
                break;
            case MainTabActivity.DIALOG_CALL_NO_ACCOUNT:
                message = R.string.no_accounts;
                break;
            case MainTabActivity.DIALOG_CALL_FAILED_WIFI:
                message = R.string.no_wifi;
                break;
            case MainTabActivity.DIALOG_CALL_MAX_COUNT:
                message = R.string.too_many_calls;
                break;
            default:
                return null;
        }
        // No negative text, so the dialog has a single OK button whose null listener just
        // dismisses it.
        AlertDialog dialog = createAlertDialog(activity, R.string.error, message, null, null, R.string.ok, null);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        return dialog;
    }

    private static CharSequence text(Context context, Object text) {
        // An Integer is resolved as a string resource id; any other object is cast to
        // CharSequence, and null passes through as null.
        return text instanceof Integer ? context.getText((Integer) text) : (CharSequence) text;
    }

    /**
     * An alert dialog; each text is a string resource id (an Integer) or the text itself, and a
     * button without text is left out.
     */
    public static AlertDialog createAlertDialog(Context context, Object title, Object message,
                                                Object negativeText, DialogInterface.OnClickListener negativeListener,
                                                Object positiveText, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(text(context, title))
                .setMessage(text(context, message));
        // Listeners may be null; such a button only dismisses the dialog.
        if (negativeText != null) {
            builder.setNegativeButton(text(context, negativeText), negativeListener);
        }
        if (positiveText != null) {
            builder.setPositiveButton(text(context, positiveText), positiveListener);
        }
        return builder.create();
    }

    /** The whitelabel build's own way to a new account: its account form, empty. */
    public static void startWhitelabelAccountDialog(Activity activity, boolean fromSettings) {
        // The target is whatever class Settings.formActivity holds; the id extra is present but
        // null.
        Intent intent = new Intent(activity, Settings.formActivity);
        intent.putExtra("INTENT_EXTRA_ID", (String) null);
        activity.startActivity(intent);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    private static String incomingMode(Xml account) {
        // Without an account the mode counts as "auto", so the app-wide setting decides.
        return account == null ? "auto" : Instance.Registration.getIncomingCallsSingleValue(account, new ModificationProps());
    }

    /** Push takes incoming calls when the account says so, or says "auto" and the app uses push. */
    public static boolean pushNotificationsEnabledForAccount(Xml account) {
        String mode = incomingMode(account);
        // E.g. account "auto" with app mode "push" gives true; an account set to "off" gives false
        // whatever the app mode.
        return mode.equals("push") || (mode.equals("auto")
                && SoftphoneApplication.sAppContext.incomingCallsMode.get().equals("push"));
    }

    public static boolean incomingDisabledForAccount(Xml account) {
        // A null account reads as "auto" and therefore gives false.
        return incomingMode(account).equals("off");
    }

    /** 0 = no limit. */
    public static int getMaxAllowedCalls() {
        return SoftphoneApplication.sAppContext.maxCalls.get();
    }

    /** Adds a contact with one phone number (and a photo, if given) to the device's contacts. */
    public static void addNativeContact(Context context, String name, String company, String number, byte[] photo) {
        // All rows go into one batch; each later row takes the raw contact id from operation 0 by
        // back reference, so the raw contact insert must stay first.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Null account type and name make a local contact, not tied to any sync account.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN).build());
        // A null or empty company adds no organization row; a null photo adds no photo row, as
        // checked below.
        if (company != null && !company.isEmpty()) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company).build());
        }
        if (photo != null) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo).build());
        }
        try {
            // The batch either applies as a whole or throws.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            // Failures such as a missing contacts permission are only logged; the caller gets no
            // sign that nothing was added.
            Log.warning(TAG, "Cannot add the contact %s: %s", name, e);
        }
    }

    public static TextView createDialogTitle(Context context, String title) {
        TextView view = new TextView(context);
        view.setText(title);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // Text size is in raw pixels from TextUtil; padding is 16 dp converted by hand, e.g. 48 px
        // each side at density 3.0.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getLargeSize());
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /** Stores the account in the engine; returns its id. */
    public static String saveAccount(Xml account) {
        // The id is whatever the engine returns; nothing is checked here.
        return Instance.Registration.saveAccount(account);
    }

    public static void deleteAccount(String accountId) {
        Instance.Registration.deleteAccount(accountId);
    }
}
