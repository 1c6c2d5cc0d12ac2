/*
 * Robolectric tests that drive the softphone application through simulated remote events and check
 * what the user sees. The events include registration, incoming calls, hangups, messages, push
 * tests and certificate failures. The checks cover the status, missed-call, voicemail and message
 * notifications, toasts, dialogs, call log rows and started activities. Each test first calls
 * start, which sets the network, starts the application and keeps its app context in mApp, then
 * saves accounts from XML. Most effects are posted to the main looper, so events are followed by
 * idle before anything is asserted. The mHeard list is filled, in order, by whatever listeners a
 * test installs.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.content.receiver.NewOutgoingCallReceiver;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Instance.Calls;
import cz.dorvezo.libsoftphone.Instance.Remote;
import cz.dorvezo.module.call.ui.CallActivity;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

@RunWith(RobolectricTestRunner.class)
public class SoftphoneEventsTest {
    private static final String NUMBER = "+420777123456";
    private static final int WIFI = ConnectivityManager.TYPE_WIFI;
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Shared by every listener lambda in a test, so its order is the order in which callbacks ran.
     */
    private final List<String> mHeard = new ArrayList<String>();
    /**
     * Set only by start, so it is null until a test has called start.
     */
    private CloudphoneAppContext mApp;

    /**
     * The network is set before the application starts, so the app's first state already reflects
     * it; -1 means no network.
     */
    private void start(int network) {
        network(network);
        SoftphoneApplication.start(null);
        // Read after start because starting the application is what fills the static app context.
        mApp = SoftphoneApplication.sAppContext;
        idle();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper; without it posted callbacks and
        // broadcasts would not have run when the asserts read state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String save(String xml) {
        // Returns the stored account's id, which later events and dials use to address that
        // account.
        String id = Util.saveAccount(Xml.parse(xml));
        idle();
        return id;
    }

    private void network(int type) {
        // A negative type clears the active network, anything else installs a connected network of
        // that type.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The shadow only changes what ConnectivityManager reports, so this broadcast is what
        // makes the app's receivers notice the change.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification shown(int id) {
        return notifications().getNotification(id);
    }

    private static String text(Notification notification) {
        // Null-tolerant so a test can assert that a notification is gone by comparing its text
        // with null.
        return notification == null ? null : shadowOf(notification).getContentText().toString();
    }

    /** The status notification's text, after the last event or (updated) as the service shows it. */
    private String status(boolean update) {
        if (update) {
            // Needed after changes that fire no event, such as setting incomingCallsMode, because
            // only then is the status redrawn from current state.
            SoftphoneApplication.sInstance.updateNotification();
        }
        return text(shown(SoftphoneApplication.NOTIFICATION_STATUS));
    }

    /**
     * Walks the status text through no network, registered, no Wi-Fi, the three texts chosen by
     * the incoming modes of a disabled account, a registration error and finally no notification.
     */
    @Test
    public void registrationStateAndNetworkShowInTheStatusNotification() {
        Softphone.setRegistrationListener((account, xml, state) -> mHeard.add(account + " " + state));
        start(-1);
        // Even after an account is saved, no network keeps this text and push registration stays
        // unset.
        assertEquals("No network connection", status(true));
        assertFalse(mApp.mGcmSuccessfullyRegistered);
        save("<account><title>Work</title></account>");
        assertEquals("No network connection", status(false));

        network(WIFI);
        assertEquals("Registered", status(false));
        // The listener gets account id and state; the first saved account has id 1, which the
        // later XML with id="1" relies on.
        assertEquals("1 Registered", mHeard.get(mHeard.size() - 1));
        assertTrue(mApp.mGcmSuccessfullyRegistered);
        // With networkUse "on", a mobile network gives "No Wi-Fi connection" and the listener
        // hears state None for the account.
        Instance.preferences.networkUse.set("on");
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals("No Wi-Fi connection", status(false));
        assertEquals("1 None", mHeard.get(mHeard.size() - 1));
        Softphone.setRegistrationListener(null);

        network(WIFI);
        // Account 1 is saved again as disabled, so the next three texts follow only
        // incomingCallsMode and the account's incomingMode.
        save("<account id=\"1\" disabled=\"1\"><title>Work</title></account>");
        mApp.incomingCallsMode.set("push");
        assertEquals("Waiting for calls (push)", status(true));
        mApp.incomingCallsMode.set("on");
        assertEquals("Not registered", status(true));
        Instance.Registration.findAccount("1").setChildValue("incomingMode", "off");
        assertEquals("Idle", status(true));
        // A registration error gives both the "Registration failed" status and a toast carrying
        // the server's reason text.
        Remote.registrationError("1", "403 Forbidden");
        idle();
        assertEquals("Registration failed", status(false));
        assertEquals("403 Forbidden", ShadowToast.getTextOfLatestToast());

        SoftphoneApplication.sInstance.setNotificationEnabled(false);
        network(ConnectivityManager.TYPE_MOBILE);
        // Once notifications are disabled, the status notification stays absent even after a
        // network change.
        assertNull(status(false));
    }

    private boolean rejected(String call) {
        // Rejection is read from the engine log, so it is detected whether or not any listener
        // ran.
        return Instance.System.getLog().contains("call " + call + " -> IncomingRejected");
    }

    @Test
    public void incomingCallIsRejectedUnlessItMayRing() {
        start(WIFI);
        String work = save("<account><title>Work</title></account>");
        String off = save("<account><title>Off</title><incomingMode>off</incomingMode></account>");
        Softphone.setIncomingCallListener(null);
        String noListener = Remote.incomingCall(work, NUMBER);
        idle();
        assertTrue(rejected(noListener));

        Softphone.setIncomingCallListener((account, call) -> mHeard.add(call));
        String ringing = Remote.incomingCall(work, NUMBER);
        idle();
        assertFalse(rejected(ringing));
        Intent phone = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The same intent is reused; putExtra overwrites EXTRA_STATE, so the later broadcast sends
        // IDLE instead of OFFHOOK.
        mContext.sendBroadcast(phone.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        idle();
        String duringGsm = Remote.incomingCall(work, NUMBER);
        idle();
        // Returning to IDLE means the two later rejections come from incomingMode and maxCalls
        // rather than from the GSM call.
        mContext.sendBroadcast(phone.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        String disabled = Remote.incomingCall(off, NUMBER);
        mApp.maxCalls.set(1);
        idle();
        String tooMany = Remote.incomingCall(work, NUMBER);
        idle();
        assertTrue(rejected(duringGsm) && rejected(disabled) && rejected(tooMany));
        assertEquals(Arrays.asList(ringing), mHeard);
    }

    @Test
    public void endedCallsGoToTheMissedNotificationAndTheCallLog() {
        start(WIFI);
        String work = save("<account><title>Work</title></account>");
        mApp.writeToNativeHistory.set(true);
        Softphone.setIncomingCallListener((account, call) -> { });
        // An incoming call that the remote side hangs up before it is answered is the missed case.
        String missed = Remote.incomingCall(work, NUMBER);
        idle();
        Remote.hangup(missed);
        idle();
        // 159753 is the id under which the missed-call notification is posted, both here and for
        // the second missed call below.
        Notification notification = shown(159753);
        // The title is the number in grouped form, "+420777123456" shown as "+420 777 123 456".
        assertEquals("+420 777 123 456", shadowOf(notification).getContentTitle().toString());
        assertEquals("Work - Missed call", text(notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Settings.getMainTabActivity().getName(), tap.getComponent().getClassName());
        // Tapping opens the main tab activity with the id of the newest history record in the "id"
        // extra.
        assertEquals(Calls.getHistory().get(Calls.getHistory().size() - 1).id, tap.getLongExtra("id", -1));
        // The missed counter counts this single missed call.
        assertEquals(1, (int) mApp.missedCount.get());
        // getHistoryRecord gives null for the missed call and for the answered outgoing call, but
        // a record for the busy call below.
        assertNull(Calls.getHistoryRecord(missed));

        String out = Calls.dial(work, "+14155550123");
        idle();
        Remote.answer(out);
        Instance.Audio.setMute(true);
        Remote.hangup(out);
        idle();
        assertNull(Calls.getHistoryRecord(out));
        // Mute turned on during a call is off again once that call has ended.
        assertFalse(Instance.Audio.isMute());

        String busy = Calls.dial(work, "+14155550123");
        String elsewhere = Remote.incomingCall(work, NUMBER);
        idle();
        Remote.callState(busy, "Busy");
        Remote.callState(elsewhere, "IncomingAnsweredElsewhere");
        idle();
        assertTrue(Calls.getHistoryRecord(busy) != null);
        assertNull(Calls.getHistoryRecord(elsewhere));
        // Joins the TYPE of each call-log insert in order. The expected missed, outgoing, outgoing
        // covers the missed, answered and busy calls, so the call answered elsewhere writes no
        // row.
        String types = "";
        for (ShadowContentResolver.InsertStatement insert : shadowOf(mContext.getContentResolver()).getInsertStatements()) {
            types += insert.getContentValues().get(CallLog.Calls.TYPE);
        }
        assertEquals("" + CallLog.Calls.MISSED_TYPE + CallLog.Calls.OUTGOING_TYPE + CallLog.Calls.OUTGOING_TYPE, types);

        // a second missed call before the first notification was tapped: the tap opens the second
        Remote.hangup(Remote.incomingCall(work, NUMBER));
        idle();
        // The notification under the same id now taps through to the newest history record, not
        // the first missed call.
        tap = shadowOf(shown(159753).contentIntent).getSavedIntent();
        assertEquals(Calls.getHistory().get(Calls.getHistory().size() - 1).id, tap.getLongExtra("id", -1));
    }

    @Test
    public void inCallEventsReachTheirListeners() {
        start(WIFI);
        String work = save("<account><title>Work</title></account>");
        String other = save("<account><title>Other</title></account>");
        Softphone.setIncomingCallListener((account, call) -> { });
        String call = Remote.incomingCall(work, NUMBER);
        Softphone.setCallHoldListener((c, hold) -> mHeard.add("hold " + hold.remote));
        Softphone.setBalanceListener(account -> mHeard.add("balance " + account));
        // Of the events fired, only the hold and the balance for the work account are heard; the
        // balance for other reaches no listener.
        Remote.hold(call, true);
        Remote.balance(other);
        Remote.balance(work);
        Remote.offerTransfer(call, "+14155550123");
        Remote.voicemail(work);
        idle();
        assertEquals(Arrays.asList("hold true", "balance " + work), mHeard);
        // The transfer offer is answered with 603 Decline, as the engine log records.
        assertTrue(Instance.System.getLog().contains("REFER " + call + " -> 603 Decline"));
        Notification voicemail = shown(SoftphoneApplication.NOTIFICATION_VOICEMAIL);
        assertEquals("Work", text(voicemail));
        // The voicemail notification shows the account title, and its tap asks the main tabs to
        // show the account dialog.
        assertTrue(shadowOf(voicemail.contentIntent).getSavedIntent().getBooleanExtra(MainTabActivity.INTENT_EXTRA_SHOW_ACCOUNT_DIALOG, false));
    }

    private Softphone.IncomingMessageListener messageListener(String name) {
        // Each call builds a new lambda object, but all of them share one lambda class.
        return (account, id) -> mHeard.add(name + " " + id);
    }

    @Test
    public void messagesReachEachListenerClassWhileSmsIsOn() {
        start(WIFI);
        String work = save("<account><title>Work</title></account>");
        Softphone.IncomingMessageListener other = (account, id) -> mHeard.add("other " + id);
        Softphone.setIncomingMessageListener(messageListener("first"));
        Softphone.setIncomingMessageListener(messageListener("second"));
        Softphone.setIncomingMessageListener(other);
        Softphone.setMessageStateListener(id -> mHeard.add("state " + id));
        long in = Remote.incomingMessage(work, NUMBER, "Hello");
        long sent = Instance.Messages.send(work, NUMBER, "Hi");
        idle();
        assertEquals(Arrays.asList("first " + in, "other " + in, "state " + sent), mHeard);
        assertEquals("Hello", text(shown(SoftphoneApplication.NOTIFICATION_MESSAGE)));
        // The incoming message also posts a message notification with the message body and sets
        // the SMS notification flag.
        assertTrue(SoftphoneApplication.sIsSMSNotification);

        // With sms off, neither the incoming message nor the state of the sent one reaches a
        // listener, so the count stays at three.
        mApp.sms.set(false);
        Remote.incomingMessage(work, NUMBER, "Again");
        Instance.Messages.send(work, NUMBER, "Again");
        idle();
        assertEquals(3, mHeard.size());
        Softphone.removeIncomingMessageLister(other);
        Softphone.removeIncomingMessageLister(messageListener("first"));
    }

    @Test
    public void gsmDialAndCallThroughUseTheDevicesDialer() {
        start(WIFI);
        String gsm = save("<account type=\"gsm\"><title>Mobile</title></account>");
        String work = save("<account><title>Work</title><createCallthroughContact>1</createCallthroughContact></account>");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        Calls.dial(gsm, "+420 777 123 456");
        idle();
        // Without the telephony feature a GSM dial starts no activity at all.
        assertNull(app.getNextStartedActivity());

        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        Calls.dial(gsm, "+420 777 123 456");
        idle();
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // A ready SIM leads to ACTION_CALL with the number encoded, "+" as %2B and each space as
        // %20.
        assertEquals("tel:%2B420%20777%20123%20456", dial.getDataString());
        Instance.Registration.setDefaultAccount(work);
        // With calls caught and work as default account, the first ordered NEW_OUTGOING_CALL
        // places no call. The second creates one call group and opens CallActivity.
        NewOutgoingCallReceiver.setCatchCalls(true);
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER);
        mContext.sendOrderedBroadcast(outgoing, null);
        idle();
        assertEquals(0, Calls.getGroupCount());
        mContext.sendOrderedBroadcast(outgoing, null);
        idle();
        assertEquals(1, Calls.getGroupCount());
        assertEquals(CallActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // A call-through result shows its message as a toast and dials the returned number through
        // the device.
        Remote.callThroughResult(work, "+14155550123", "Calling you back");
        idle();
        assertEquals("Calling you back", ShadowToast.getTextOfLatestToast());
        assertEquals("tel:%2B14155550123", app.getNextStartedActivity().getDataString());
        // The second contacts operation mentions Call-through, which follows from
        // createCallthroughContact being 1.
        assertTrue(shadowOf(mContext.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY)
                .get(1).toString().contains("Call-through"));
    }

    @Test
    public void pushTestAndCertificateFailureShowFeedback() {
        start(WIFI);
        String push = save("<account><title>Work</title><incomingMode>push</incomingMode></account>");
        Instance.Registration.schedulePushTest(save("<account><title>Other</title></account>"));
        idle();
        // An account without push mode fails the test with reason PushDisabled.
        assertEquals("Push test failed: PushDisabled", ShadowToast.getTextOfLatestToast());
        Instance.Registration.schedulePushTest(push);
        idle();
        assertEquals("Push test scheduled, the push will arrive shortly.", ShadowToast.getTextOfLatestToast());
        // Two seconds of looper time deliver the scheduled push, posted with tag PushTest and the
        // tag's hashCode as id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Push test notification arrived.", text(notifications().getNotification("PushTest", "PushTest".hashCode())));
        assertEquals("Push notifications are working.", ShadowToast.getTextOfLatestToast());

        // A dialer activity is set up before the certificate failures are raised.
        Robolectric.buildActivity(DialerActivity.class).setup();
        Remote.certificateFailure("sip.example.com", "ab12");
        Remote.certificateFailure("sip.example.com", "ab12");
        idle();
        // The same domain and fingerprint raised twice produce one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The certificate for the domain sip.example.com could not be verified.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The neutral button stores "domain fingerprint" in the certificateExceptions set of the
        // engine preferences.
        assertTrue(mContext.getSharedPreferences("engine", Context.MODE_PRIVATE).getStringSet("certificateExceptions", null).contains("sip.example.com ab12"));
        Remote.certificateFailure("sip.example.com", "cd34");
        idle();
        ShadowDialog.getLatestDialog().cancel();
        Remote.certificateFailure("sip.example.com", "ef56");
        idle();
        // A new fingerprint raises a dialog again, and so does another after one was cancelled,
        // three dialogs in all.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }
}
