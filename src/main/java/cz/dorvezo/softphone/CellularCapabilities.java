/*
 * Reports whether the device can place a cellular call right now: it needs telephony hardware and
 * a SIM in the ready state.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * Whether the device itself can place a cellular call.
 */
public class CellularCapabilities {
    public static boolean canPlaceCalls(Context context) {
        // The feature check comes first, so devices without telephony never query
        // TelephonyManager.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing, locked or not-yet-ready SIM gives false.
        return telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
