package cz.dorvezo.softphone.provisioning;

import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.library.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the cloud portal whether it knows a phone number. The request runs on a background thread;
 * the callback runs on the UI thread.
 */
public class PhoneNumberConfirmator {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Posts the number to "/confirm" of the first portal address (comma or space separated) that answers. */
    public void confirmPhoneNumber(InitialScreen initialScreen, final String canonicalNumber, final NumberConfirmCallback callback) {
        final String addresses = initialScreen.getCloudPortalAddresses();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = AndroidUtil.getString(R.string.network_communication_error);
                boolean confirmed = false;
                for (String base : (addresses == null ? "" : addresses.trim()).split("[,\\s]+")) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(base.replaceFirst("/+$", "") + "/confirm").openConnection();
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(30000);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(("number=" + URLEncoder.encode(canonicalNumber, "UTF-8")).getBytes(StandardCharsets.UTF_8));
                        }
                        confirmed = connection.getResponseCode() == 200;
                        String text = read(confirmed ? connection.getInputStream() : connection.getErrorStream());
                        error = confirmed ? null : text.isEmpty() ? AndroidUtil.getString(R.string.server_error) : text;
                        break;
                    } catch (IOException e) {
                        // this address does not answer, try the next one
                    }
                }
                final boolean result = confirmed;
                final String message = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result, message);
                    }
                });
            }
        }, "PhoneNumberConfirmator").start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
