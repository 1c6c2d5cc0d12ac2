/*
 * Manages the cloud build's provisioning through static methods. onProvisioned writes the
 * provisioning given by setExternalProvisioning to provisioning.xml in the private data directory,
 * replaces the engine's accounts with its accounts and applies its prefKeys to the settings;
 * onReset deletes that file, the downloaded theme and the themes and resets every setting.
 * initVerifier installs a process-wide HTTPS hostname verifier that falls back to host certificate
 * exceptions kept by the engine, and deleteVerifier restores the previous one. The shared state is
 * static: the pending provisioning, the saved verifier and a reset-requested flag in the settings
 * preferences.
 */
package cz.dorvezo.appcontext;

import android.content.Context;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.theme.ui.ThemeBase;
import cz.dorvezo.util.Util;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * The cloud build: the app is provisioned from the cloud portal. Provisioned means that
 * provisioning.xml exists in the private "data" directory.
 */
public class CloudphoneAppContext extends AppContext {
    private static final Log.Tag TAG = new Log.Tag(CloudphoneAppContext.class);
    /**
     * No setting declared in AppContext has this name, so onReset's loop over the settings leaves
     * the flag as it is.
     */
    private static final String RESET_REQUESTED = "resetRequested";

    /**
     * Null makes onProvisioned write an empty provisioning.
     */
    private static Xml sExternalProvisioning;
    /**
     * Non-null exactly while the custom verifier is installed; it holds the previous default so
     * that deleteVerifier can restore it.
     */
    private static HostnameVerifier sDefaultVerifier;

    private static Context context() {
        return SoftphoneApplication.sInstance;
    }

    /** Trusts the host of a certificate that the user accepted, besides the usual checks. */
    public static void initVerifier() {
        // Repeated calls do nothing, so the wrapper never wraps itself.
        if (sDefaultVerifier != null) {
            return;
        }
        sDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String host, SSLSession session) {
                if (sDefaultVerifier.verify(host, session)) {
                    return true;
                }
                try {
                    // SHA-1 of the leaf certificate as 40 lowercase hex digits: BigInteger(1, …)
                    // keeps the value positive and %040x restores the leading zeros it drops, so a
                    // digest beginning with byte 0x0a gives "0a…".
                    byte[] digest = MessageDigest.getInstance("SHA-1").digest(session.getPeerCertificates()[0].getEncoded());
                    // Without the loaded engine no exception is looked up and the host is refused.
                    return Instance.library != null && Instance.Certificates.hasException(host, String.format("%040x", new BigInteger(1, digest)));
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    public static void deleteVerifier() {
        if (sDefaultVerifier != null) {
            HttpsURLConnection.setDefaultHostnameVerifier(sDefaultVerifier);
            sDefaultVerifier = null;
        }
    }

    public static void addCertificateException(String host, String hash) {
        SoftphoneApplication.start(null);
        Instance.Certificates.addException(host, hash);
        Instance.Certificates.saveExceptions();
    }

    public static void setExternalProvisioning(Xml provisioning) {
        sExternalProvisioning = provisioning;
    }

    private static File provisioningFile() {
        return new File(context().getDir(ThemeBase.DATA_DIR, Context.MODE_PRIVATE), ThemeBase.PROVISIONIG_XML);
    }

    /**
     * Keeps the provisioning in provisioning.xml and applies it: its accounts replace those of the
     * engine, its prefKeys set the settings of the same name.
     */
    public static void onProvisioned() {
        SoftphoneApplication.start(null);
        // Without an external provisioning an empty one is written, which removes all accounts and
        // sets no settings.
        Xml provisioning = sExternalProvisioning == null ? new Xml("provisioning") : sExternalProvisioning;
        // The file is written before any account changes; if writing fails, the RuntimeException
        // leaves the engine's accounts as they were.
        try (FileOutputStream out = new FileOutputStream(provisioningFile())) {
            out.write(provisioning.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("Cannot write the provisioning", e);
        }
        // Index 0 is deleted each time because the indices shift after a deletion; counting upward
        // would skip accounts.
        while (Instance.Registration.getAccountCount() > 0) {
            Instance.Registration.deleteAccount(Instance.Registration.getAccountId(0));
        }
        Xml accounts = provisioning.getChild("accounts");
        if (accounts != null) {
            for (Xml account : accounts.getChildren()) {
                Util.saveAccount(account);
            }
        }
        Xml prefKeys = provisioning.getChild("prefKeys");
        if (prefKeys != null) {
            for (Xml prefKey : prefKeys.getChildren()) {
                // prefKeys with an unknown name or without a default attribute are skipped.
                Setting<?> setting = SoftphoneApplication.sAppContext.getSetting(prefKey.getAttribute("name"));
                if (setting != null && prefKey.getAttribute("default") != null) {
                    // An Integer setting given text that is not a number throws
                    // NumberFormatException, which stops the remaining prefKeys after the file and
                    // the accounts have already changed.
                    setting.setText(prefKey.getAttribute("default"));
                }
            }
        }
        Log.info(TAG, "Provisioned");
    }

    /** Where InitialDownloader keeps the theme that the provisioning names. */
    public static String getDownloadedThemeZipPath() {
        return new File(context().getFilesDir(), "theme.zip").getPath();
    }

    public static void requestReset() {
        Setting.preferences().edit().putBoolean(RESET_REQUESTED, true).commit();
    }

    public static void cancelReset() {
        Setting.preferences().edit().putBoolean(RESET_REQUESTED, false).commit();
    }

    /** The country that the settings name for phone numbers; "" when none is set. */
    public static String getDefaultCountryIso2() {
        // Reads the same key as the defaultCountry setting and gives the same "" when nothing is
        // stored.
        return Setting.preferences().getString("defaultCountry", "");
    }

    /** Forgets the cloud: the provisioning, the downloaded theme and the settings it set. */
    public static void onReset() {
        provisioningFile().delete();
        new File(getDownloadedThemeZipPath()).delete();
        ThemeManager.removeThemes();
        // Without an app context the settings are left as they are.
        if (SoftphoneApplication.sAppContext != null) {
            for (Setting<?> setting : SoftphoneApplication.sAppContext.getSettings()) {
                setting.reset();
            }
        }
        // Cleared last, so a later onProvisioned without a new setExternalProvisioning writes an
        // empty provisioning.
        sExternalProvisioning = null;
    }
}
