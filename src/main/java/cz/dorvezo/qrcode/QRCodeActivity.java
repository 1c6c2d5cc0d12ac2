package cz.dorvezo.qrcode;

import android.app.Activity;

/**
 * Scans QR codes with the camera and broadcasts what it read.
 */
public class QRCodeActivity extends Activity {
    public static final String SCANNED_QR_CODE = "cz.dorvezo.qrcode.SCANNED_QR_CODE";
}
