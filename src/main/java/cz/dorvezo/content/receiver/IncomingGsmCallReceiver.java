package cz.dorvezo.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Follows the device's own (GSM) calls, so that VoIP calls do not ring into them.
 */
public class IncomingGsmCallReceiver extends BroadcastReceiver {
    private static boolean sGsmCall = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        sGsmCall = state != null && !TelephonyManager.EXTRA_STATE_IDLE.equals(state);
    }

    public static boolean isGsmCall() {
        return sGsmCall;
    }
}
