/*
 * Scans QR codes from the camera preview and broadcasts each newly read code, closing when an
 * answer says so. The camera is opened when the preview surface is created and released when it is
 * destroyed; every preview frame passes through onFrame, which decodes it and broadcasts a code
 * only if it differs from the previous one. A receiver registered for the activity's lifetime
 * listens for the "qrcode" answer and finishes with RESULT_OK when it is true.
 */
package cz.dorvezo.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;

/**
 * Scans QR codes with the camera and broadcasts what it read (SCANNED_QR_CODE, a Bundle under the
 * same key with the String list "qrcodes"). It closes when the ordered "qrcode" answer is true.
 */
@SuppressWarnings("deprecation")
public class QRCodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Used both as the broadcast action and as the extra key under which the Bundle of codes
     * travels.
     */
    public static final String SCANNED_QR_CODE = "cz.dorvezo.qrcode.SCANNED_QR_CODE";
    /** Signature permission that a sender of SCANNED_QR_CODE must hold (declared in the manifest). */
    public static final String PERMISSION = "cz.dorvezo.gui.softphone.permission.SCANNED_QR_CODE";

    /**
     * Null while no camera is open.
     */
    private Camera mCamera;
    /**
     * The last broadcast code, so a code held in view is broadcast once rather than on every
     * frame; after a different code is read, the first one is broadcast again.
     */
    private String mLastCode;

    /**
     * An answer of false, or one without the extra, keeps scanning.
     */
    private final BroadcastReceiver mAnswerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("qrcode", false)) {
                QRCodeActivity.this.setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        // Registered in onCreate and unregistered in onDestroy, so answers are heard for the
        // activity's whole lifetime.
        registerReceiver(mAnswerReceiver, new IntentFilter("qrcode"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mAnswerReceiver);
        super.onDestroy();
    }

    /**
     * The camera is opened only once a surface exists, because the preview needs a display.
     * Camera.open returns null when there is no back-facing camera, and the failure that follows
     * is caught; if a later step fails, the opened camera stays in mCamera and surfaceDestroyed
     * releases it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            // no usable camera: nothing to scan
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The preview callback is cleared before stopping and releasing, so no frame arrives for a
     * released camera; releasing frees the camera for other apps.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read from the camera's parameters on each frame and describes the
        // layout of data.
        Camera.Size size = camera.getParameters().getPreviewSize();
        onFrame(data, size.width, size.height);
    }

    /** Decodes a preview frame (its first width*height bytes are the luminance) and broadcasts a new code. */
    void onFrame(byte[] data, int width, int height) {
        // A ReaderException means no code was found in this frame, which is then skipped.
        String code;
        try {
            code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))).getText();
        } catch (ReaderException e) {
            return;
        }
        if (code.equals(mLastCode)) {
            return;
        }
        mLastCode = code;
        ArrayList<String> codes = new ArrayList<String>();
        codes.add(code);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("qrcodes", codes);
        // Each broadcast carries a list holding just this one code.
        sendBroadcast(new Intent(SCANNED_QR_CODE).putExtra(SCANNED_QR_CODE, bundle));
    }
}
