/*
 * Holds the process-wide state of the app and routes engine events to the UI. onCreate only
 * records the instance, the notification manager and the language; start, called by activities,
 * starts the service on each call and runs the one-time setup: it loads the library, creates the
 * app context and settings, sets the Softphone listeners, starts the engine and registers for
 * push. The engine's events then arrive as registration, message and call callbacks, which update
 * the status notification, post message notifications or open the call screen. notify is the
 * single path that all three notification ids go through.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.module.call.ui.CallActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.push.PushService;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.RunningActivities;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: starts the engine with Softphone as its observer, keeps the app context and the
 * running activities, and owns the app's notifications.
 */
public class SoftphoneApplication extends Application {
    private static final Log.Tag TAG = new Log.Tag(SoftphoneApplication.class);

    /**
     * Notification ids; notify also uses each as its PendingIntent request code, so each
     * notification keeps its own intent.
     */
    public static final int NOTIFICATION_STATUS = 1;
    public static final int NOTIFICATION_VOICEMAIL = 2;
    public static final int NOTIFICATION_MESSAGE = 3;

    /**
     * Set in onCreate; the static start and the listeners reach the app through it, so start must
     * not run before onCreate.
     */
    public static SoftphoneApplication sInstance;
    public static CloudphoneAppContext sAppContext;
    public static boolean sIsSMSNotification = false;

    /**
     * Guards the one-time setup in start.
     */
    private static boolean sStarted = false;
    /**
     * Observers are kept without duplicates and are told in the order they were added.
     */
    private static final List<SettingsObserver> sSettingsObservers = new ArrayList<SettingsObserver>();

    public Locale mLocale;
    public RunningActivities mRunningActivities = new RunningActivities();
    public NotificationManager mNotificationManager;
    /**
     * Cleared only by setNotificationEnabled(false); while it is false, registration changes do
     * not repost the status notification.
     */
    private boolean mNotificationEnabled = true;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sStarted = false;
        AndroidUtil.setContext(this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String language = getSharedPreferences("settings", MODE_PRIVATE).getString("language", "none");
        // The stored value "none" means no language override, so mLocale is null.
        mLocale = "none".equals(language) ? null : new Locale(language);
    }

    /**
     * Starts the app once: the engine with Softphone as its observer and the app context. Each call
     * makes sure that the service runs, unless the app is exiting.
     */
    public static void start(Activity activity) {
        // The service is started on every call, not only the first, so it comes back after being
        // stopped unless the app is exiting.
        if (!Util.isAppExit()) {
            sInstance.startService(new Intent(sInstance, SoftphoneService.class));
        }
        if (sStarted) {
            return;
        }
        sStarted = true;
        Log.info(TAG, "Starting the application");
        loadLibrary(sInstance);
        // The app context is created before registerGCM, whose callback writes to it.
        sAppContext = new CloudphoneAppContext();
        Settings.initSettings(sInstance);
        // The listeners are set before Instance.start hands the engine its Softphone observer.
        Softphone.setNotificationListener(new Softphone.RegistrationListener() {
            @Override
            public void onRegistrationStateChanged(String account, Xml value, RegistrationState registrationState) {
                if (sInstance.mNotificationEnabled) {
                    sInstance.updateNotification();
                }
            }
        });
        Softphone.setIncomingMessageListener(new Softphone.IncomingMessageListener() {
            @Override
            public void onIncomingMessage(String account, long messageId) {
                sInstance.onIncomingMessage(messageId);
            }
        });
        Softphone.setIncomingCallListener(new Softphone.IncomingCallListener() {
            @Override
            public void onIncomingCall(String account, String call) {
                CallActivity.show(sInstance, call);
            }
        });
        // Starts the engine with a new Softphone instance as its observer.
        Instance.start(sInstance, new Softphone());
        registerGCM();
    }

    public static void loadLibrary(Context context) {
        // The native library is loaded only while Instance.library is null.
        if (Instance.library == null) {
            System.loadLibrary("softphone");
        }
    }

    /** Registers with the push service; the engine gets the token once it answers. */
    public static void registerGCM() {
        PushService.register(Settings.GCM_SENDER_ID, new PushService.Callback() {
            @Override
            public void onRegistered(String token) {
                // Records that push registration succeeded before passing the token to the engine.
                sAppContext.mGcmSuccessfullyRegistered = true;
                Instance.Registration.setPushToken(token);
            }
        });
    }

    public static void addSettingsObserver(SettingsObserver observer) {
        // An observer already in the list is not added a second time.
        if (!sSettingsObservers.contains(observer)) {
            sSettingsObservers.add(observer);
        }
    }

    public static void notifySettingsChanged() {
        // Iterating over a copy lets an observer add another observer during the loop without a
        // ConcurrentModificationException.
        for (SettingsObserver observer : new ArrayList<SettingsObserver>(sSettingsObservers)) {
            observer.onSettingsChanged();
        }
    }

    public void clearNotification(int id) {
        mNotificationManager.cancel(id);
    }

    /** Places the call as the dial actions say: a native call, or a VoIP call of the default account. */
    public void dial(Context context, QuickdialCallEntry entry, DialActionSet actions) {
        // Native dial actions skip all the VoIP checks below.
        if (actions.isGsm()) {
            Softphone.gsmDirectCall(entry.number);
            return;
        }
        String account = Instance.Registration.getDefaultAccount();
        // The checks run in order and the first failing one picks the dialog: with a default
        // account and some network but none usable for calls, the result is
        // DIALOG_CALL_FAILED_WIFI, while 0 means the call goes ahead.
        int dialog = account == null ? MainTabActivity.DIALOG_CALL_NO_ACCOUNT
                : !Softphone.hasAnyNetwork() ? MainTabActivity.DIALOG_CALL_FAILED_NETWORK
                : !Softphone.hasNetworkForCalls() ? MainTabActivity.DIALOG_CALL_FAILED_WIFI : 0;
        if (dialog != 0) {
            // When the context is not an Activity, no dialog can be shown and the call is simply
            // not placed.
            if (context instanceof Activity) {
                ((Activity) context).showDialog(dialog);
            }
            return;
        }
        CallActivity.show(context, Instance.Calls.dial(account, entry.number));
    }

    public void checkForUpdate(String url) {
        Log.info(TAG, "Update check at %s", url);
    }

    /** Counts the missed calls that the history tab and the missed-call notification show. */
    public void onCallStateChanged(Call.State state) {
        Log.info(TAG, "Call state %s", state);
        if (state == Call.State.IncomingMissed) {
            // Each missed incoming call adds one; for example, 2 becomes 3.
            sAppContext.missedCount.set(sAppContext.missedCount.get() + 1);
        }
    }

    public void onVoicemail(String account) {
        // If the account is not found, the notification shows the raw account id instead of the
        // account title.
        Xml xml = Instance.Registration.findAccount(account);
        Intent intent = new Intent(this, Settings.getMainTabActivity());
        intent.putExtra(MainTabActivity.INTENT_EXTRA_SHOW_ACCOUNT_DIALOG, true);
        // The intent asks the main tab to show the account dialog when the user opens the
        // notification.
        notify(NOTIFICATION_VOICEMAIL, getString(R.string.voicemail), xml == null ? account : xml.getChildValue("title"), intent, true);
    }

    /** A received message: its sender and text in the message notification; the main tab then opens on messages. */
    private void onIncomingMessage(long messageId) {
        // Looks the message up by id in the engine's list; an unknown id posts nothing.
        for (Instance.Message message : Instance.Messages.list()) {
            if (message.id == messageId) {
                sIsSMSNotification = true;
                notify(NOTIFICATION_MESSAGE, message.peer, message.text, new Intent(this, Settings.getMainTabActivity()), true);
            }
        }
    }

    public void onCallThroughResult(String result) {
        AndroidUtil.toast(true, result);
    }

    public void onWebCallbackComplete(String result) {
        AndroidUtil.toast(true, result);
    }

    public void onMessageStateChanged(long messageId) {
        Log.info(TAG, "Message %d changed", messageId);
    }

    /**
     * Shows the default account's registration state in the ongoing notification; registration
     * changes keep it up to date until setNotificationEnabled(false).
     */
    public void updateNotification() {
        // Re-enables updates, so every later registration change calls this method again.
        mNotificationEnabled = true;
        String account = Instance.Registration.getDefaultAccount();
        Xml xml = account == null ? null : Instance.Registration.findAccount(account);
        // With no default account, or one the engine cannot find, the state shown is None.
        RegistrationState state = xml == null ? RegistrationState.None : Softphone.getRegistrationState(account);
        CharSequence label = Softphone.getRegistrationStateLabel(xml, state);
        Intent intent = new Intent(this, Settings.getMainTabActivity());
        // autoCancel false makes the status notification ongoing, so the user cannot swipe it
        // away.
        notify(NOTIFICATION_STATUS, getString(R.string.app_name), label, intent, false);
    }

    public void setNotificationEnabled(boolean enabled) {
        if (enabled) {
            updateNotification();
        } else {
            // The flag is cleared before cancelling, so a registration change cannot repost the
            // notification in between.
            mNotificationEnabled = false;
            clearNotification(NOTIFICATION_STATUS);
        }
    }

    private void notify(int id, CharSequence title, CharSequence text, Intent intent, boolean autoCancel) {
        // NEW_TASK is needed because the activity is started from outside an activity context;
        // CLEAR_TOP reuses an existing instance of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent for the same id with this
        // one's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(autoCancel)
                .setOngoing(!autoCancel);
        // Posting under an existing id replaces that notification rather than adding a new one.
        mNotificationManager.notify(id, builder.build());
    }
}
