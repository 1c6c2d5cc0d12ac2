/*
 * Handles the device's outgoing-call broadcasts: when the stored catchCalls flag is true and the
 * engine has a default account, it cancels the native call and dials the number through the
 * engine. doNotCatchNextTime lets exactly the next broadcast pass, and resetDefaults clears both
 * the preference and that flag.
 */
package cz.dorvezo.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.call.ui.CallActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * Takes the device's outgoing calls over to the default VoIP account when the user chose so; a
 * call the app itself hands to the native dialer is let through once.
 */
public class NewOutgoingCallReceiver extends BroadcastReceiver {
    private static final String PREFERENCES = "outgoingCalls";
    private static final String CATCH_CALLS = "catchCalls";
    /**
     * Kept only in memory, so the one-time pass is lost when the process restarts.
     */
    private static boolean sDoNotCatchNext = false;

    private static SharedPreferences preferences() {
        return SoftphoneApplication.sInstance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void doNotCatchNextTime() {
        sDoNotCatchNext = true;
    }

    public static void setCatchCalls(boolean catchCalls) {
        preferences().edit().putBoolean(CATCH_CALLS, catchCalls).commit();
    }

    public static void resetDefaults() {
        // Clearing removes catchCalls, which then reads as false.
        preferences().edit().clear().commit();
        sDoNotCatchNext = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        // Checked and cleared before anything else, even when the number is null, so exactly one
        // broadcast passes.
        if (sDoNotCatchNext) {
            sDoNotCatchNext = false;
            return;
        }
        // Without the loaded engine there is no account and the call goes through natively.
        String account = Instance.library == null ? null : Instance.Registration.getDefaultAccount();
        if (number != null && account != null && preferences().getBoolean(CATCH_CALLS, false)) {
            // Null result data cancels the native call before the VoIP call starts.
            setResultData(null);
            CallActivity.show(context, Instance.Calls.dial(account, number));
        }
    }
}
