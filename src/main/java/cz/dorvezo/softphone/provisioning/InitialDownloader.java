/*
 * Fetches a cloud id's provisioning and then its theme from a cloud portal, on a worker thread
 * started by start. download tries the given portal addresses in order until one accepts the
 * request, then parses the provisioning XML, announces the state change and saves the theme zip.
 * Progress runs from 0 to 0.5 for the provisioning and from 0.5 to 1 for the theme. All callbacks
 * are posted to the main thread and dropped after cancel; callbacks must be set before start, and
 * getExternalProvisioning and getErrorMessage are meant to be read once completion has been
 * reported.
 */
package cz.dorvezo.softphone.provisioning;

import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.appcontext.CloudphoneAppContext;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Downloads the provisioning of a cloud id, and the theme it names, from the cloud portal. The work
 * runs on a background thread; the callbacks run on the UI thread.
 */
public class InitialDownloader {
    /**
     * Receives one of the errorKind constants once the download ends, unless it was cancelled.
     */
    public interface CompletionCallback {
        void run(int errorKind);
    }

    /**
     * Receives a fraction between 0 and 1 for the whole download.
     */
    public interface ProgressChangeCallback {
        void run(float progress);
    }

    /**
     * Fires once the provisioning has been parsed, before the theme is requested.
     */
    public interface StateChangedCallback {
        void run();
    }

    /** errorKind values given to the CompletionCallback; any other value is a failure. */
    private static final int FAILED = 1;
    public static final int SUCCESS = 2;
    public static final int NOT_FOUND = 3;
    public static final int LOCKED = 4;

    /**
     * Bound to the main looper, so every callback runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CompletionCallback mComplete;
    private ProgressChangeCallback mProgress;
    private StateChangedCallback mStateChanged;
    /**
     * Written by cancel on the caller's thread and read by the worker and by posted tasks, hence
     * volatile.
     */
    private volatile boolean mCancelled;
    /**
     * The connection currently in use, so cancel can disconnect it from another thread.
     */
    private volatile HttpURLConnection mConnection;
    /**
     * Written by the worker once parsing succeeds, and still set if the theme download fails
     * afterwards.
     */
    private Xml mProvisioning;
    /**
     * The server's trimmed error text, or "" when the failure carried no text.
     */
    private String mErrorMessage = "";

    public void notifyComplete(CompletionCallback callback) {
        mComplete = callback;
    }

    public void notifyProgress(ProgressChangeCallback callback) {
        mProgress = callback;
    }

    public void notifyStateChanged(StateChangedCallback callback) {
        mStateChanged = callback;
    }

    /**
     * Starts the download from the first of the portal addresses (comma or space separated) that
     * answers. Returns false when there is no address to ask.
     */
    public boolean start(final String cloudId, final String username, final String password, int webPortalType, String cloudPortalAddresses) {
        // Trimming first keeps a leading separator from creating an empty first element; "a, b c"
        // gives three addresses, while a blank string splits to one empty element, which the check
        // below rejects.
        final String[] addresses = cloudPortalAddresses == null ? new String[0] : cloudPortalAddresses.trim().split("[,\\s]+");
        if (addresses.length == 0 || addresses[0].isEmpty()) {
            return false;
        }
        // The network work runs on its own thread because Android forbids network access on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int errorKind = download(addresses, cloudId, username, password);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After cancel the result is dropped, so a caller that cancelled never
                        // hears back.
                        if (!mCancelled && mComplete != null) {
                            mComplete.run(errorKind);
                        }
                    }
                });
            }
        }, "InitialDownloader").start();
        return true;
    }

    public void cancel() {
        mCancelled = true;
        // The field is copied once so the null check and the disconnect act on the same
        // connection; disconnecting makes the worker's blocking I/O fail, and open refuses any
        // further connection.
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public Xml getExternalProvisioning() {
        return mProvisioning;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    private int download(String[] addresses, String cloudId, String username, String password) {
        // The form body is built once, with every value URL-encoded, and sent to each address
        // tried.
        String form = "cloudId=" + encode(cloudId) + "&username=" + encode(username) + "&password=" + encode(password);
        for (String base : addresses) {
            // Trailing slashes are stripped so that "host/" and "host" both lead to
            // "host/provisioning".
            base = base.replaceFirst("/+$", "");
            HttpURLConnection connection;
            try {
                connection = open(base + "/provisioning");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // this address does not answer, try the next one
                continue;
            }
            try {
                int code = connection.getResponseCode();
                // The body is read for every status code, because it holds the error text when the
                // request failed.
                String body = new String(read(connection, 0f, 0.5f), StandardCharsets.UTF_8);
                if (code == 404) {
                    return NOT_FOUND;
                } else if (code == 423) {
                    return LOCKED;
                } else if (code != 200 || (mProvisioning = Xml.parse(body)) == null) {
                    mErrorMessage = code == 200 ? "" : body.trim();
                    return FAILED;
                }
                stateChanged();
                // The theme is fetched with a plain GET from the same address that served the
                // provisioning; a missing theme name is encoded as "".
                connection = open(base + "/theme?name=" + encode(mProvisioning.getChildValue("theme")));
                code = connection.getResponseCode();
                byte[] theme = read(connection, 0.5f, 1f);
                if (code != 200) {
                    mErrorMessage = new String(theme, StandardCharsets.UTF_8).trim();
                    return FAILED;
                }
                // The theme is buffered in memory in full and written only after a 200, so a
                // failed download leaves no partial file.
                try (FileOutputStream out = new FileOutputStream(CloudphoneAppContext.getDownloadedThemeZipPath())) {
                    out.write(theme);
                }
                return SUCCESS;
            } catch (IOException e) {
                // Any I/O failure after the server answered, including one caused by cancel, ends
                // the attempt as FAILED instead of trying the next address.
                return FAILED;
            }
        }
        // Reached only when no address accepted the request.
        return FAILED;
    }

    private HttpURLConnection open(String address) throws IOException {
        // Checking for cancel before each connection stops the worker between the provisioning and
        // theme requests.
        if (mCancelled) {
            throw new IOException("cancelled");
        }
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(address).openConnection();
        // 15 s to connect and 30 s between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        mConnection = connection;
        return connection;
    }

    /** Reads the response (or the error text), reporting progress from..to by the length read. */
    private byte[] read(HttpURLConnection connection, float from, float to) throws IOException {
        // A status of 400 or more is read from the error stream, which can be null; in that case
        // the result is empty.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        // An unknown length (-1) keeps progress at from until the end; for example, with from 0.5,
        // to 1, a length of 8000 and 4096 bytes read, progress is 0.5 + 0.5 × 0.512 ≈ 0.756.
        long length = connection.getContentLength();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                progress(length > 0 ? from + (to - from) * Math.min(1f, out.size() / (float) length) : from);
            }
        } finally {
            in.close();
        }
        // The stage always ends at its upper bound, even when the length was unknown or wrong.
        progress(to);
        return out.toByteArray();
    }

    private void progress(final float progress) {
        // Each update is a separate post to the main thread, dropped there if cancel has been
        // called by then.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled && mProgress != null) {
                    mProgress.run(progress);
                }
            }
        });
    }

    private void stateChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled && mStateChanged != null) {
                    mStateChanged.run();
                }
            }
        });
    }

    private static String encode(String text) {
        try {
            // A null value is encoded as ""; the catch is needed because
            // UnsupportedEncodingException is an IOException.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
