package cz.dorvezo.softphone.theme.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.text.InputType;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

import cz.dorvezo.Harness;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.URL;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.provisioning.InitialScreen;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void startCloud() {
        Harness.startCloud();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    private static ThemeRequestActivity open(Intent intent) {
        return Robolectric.buildActivity(ThemeRequestActivity.class, intent).setup().get();
    }

    /** Runs the looper until the screen starts another activity; that intent, or null. */
    private static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        Harness.settle(() -> next[0] != null || (next[0] = Harness.nextStarted(activity)) != null, 5000);
        return next[0];
    }

    private static void assertMainTabs(Intent intent) {
        assertEquals(CloudphoneMainTabActivity.class.getName(), intent.getComponent().getClassName());
    }

    private static void submit(ThemeRequestActivity activity, String user, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(user);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.submit).performClick();
    }

    /** A new sign-in screen, with initialscreen.xml changed by name=value pairs. */
    private static ThemeRequestActivity openWith(String... values) {
        ThemeRequestActivity activity = open(null);
        Xml screen = new URL(ThemeBase.INITIAL_SCREEN_FILE).asXml();
        for (int i = 0; i < values.length; i += 2) {
            screen.replaceChild(values[i], values[i + 1]);
        }
        activity.readInitialScreen(new InitialScreen(screen));
        return activity;
    }

    /** Submits on a new screen, waits for the answer and returns the message of the dialog that shows it. */
    private static String error(String user, String password, String... values) {
        ThemeRequestActivity activity = openWith(values);
        submit(activity, user, password);
        Harness.settle(() -> !activity.mDownloading, 5000);
        assertNull(Harness.nextStarted(activity));
        return ((TextView) Harness.shownDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void fieldsSignInProvisionsTheAppAndTheNextLaunchGoesToTheMainTabs() {
        ThemeRequestActivity activity = open(null);
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) activity.findViewById(R.id.username)).getInputType() & InputType.TYPE_MASK_CLASS);
        submit(activity, "alice@demo", "secret");
        Intent next = started(activity);
        assertMainTabs(next);
        Activity tab = ((TabActivity) Harness.launch(next)).getLocalActivityManager().getCurrentActivity();
        assertEquals(Color.WHITE, ((ColorDrawable) tab.getWindow().getDecorView().getBackground()).getColor());

        assertTrue(new File(mContext.getDir("data", Context.MODE_PRIVATE), "provisioning.xml").exists());
        assertEquals(1, Instance.Registration.getAccountCount());
        assertEquals("alice", Instance.Registration.getAccount(0).getChildValue("username"));
        assertEquals("history,keypad,contacts,messages,browser", SoftphoneApplication.sAppContext.tabOrder.get());
        assertEquals("demo", SoftphoneApplication.sAppContext.theme.get());

        assertMainTabs(Harness.nextStarted(open(null)));
    }

    @Test
    public void linkSignsInOnce() {
        ThemeRequestActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("cloudsoftcode://alice:secret@demo")));
        assertMainTabs(started(activity));
        assertNull(started(activity));
    }

    @Test
    public void scannedQrCodeSignsInAndClosesTheScanner() throws Exception {
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ThemeRequestActivity activity = open(null);
        activity.findViewById(R.id.scan_qr_code).performClick();
        QRCodeActivity scanner = (QRCodeActivity) Harness.launch(Harness.nextStarted(activity));

        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("csc://alice:secret@demo", BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        scanner.onPreviewFrame(frame, camera);
        assertMainTabs(started(activity));
        assertTrue(scanner.isFinishing());
    }

    private static Intent tag(String text) {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    @Test
    public void nfcTextRecordSignsIn() {
        assertMainTabs(started(open(tag("cloudsoftcode://alice:secret@demo"))));
    }

    @Test
    public void linkOrTagIsNotSubmittedAgainWhenTheScreenResumes() {
        String wrong = "cloudsoftcode://alice:wrong@demo";
        for (Intent intent : new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.parse(wrong)), tag(wrong)}) {
            ActivityController<ThemeRequestActivity> screen = Robolectric.buildActivity(ThemeRequestActivity.class, intent).setup();
            Harness.settle(() -> !screen.get().mDownloading, 5000);
            screen.pause().resume();
            assertFalse(screen.get().mDownloading);
        }
    }

    @Test
    public void errorsAreShownAndNothingIsProvisioned() {
        assertEquals(mContext.getString(R.string.please_fill_all), error("alice@", "secret"));
        assertEquals(mContext.getString(R.string.cloud_id_not_found), error("alice@nosuch", "secret"));
        assertEquals(mContext.getString(R.string.cloud_id_locked), error("bob@locked", "secret"));
        assertEquals("Wrong username or password", error("alice@demo", "wrong"));
        assertEquals(mContext.getString(R.string.server_error), error("alice@demo", "secret", "cloudPortalAddresses", "http://localhost:1"));
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(mContext.getString(R.string.no_net), error("alice@demo", "secret"));
        assertFalse(new File(mContext.getDir("data", Context.MODE_PRIVATE), "provisioning.xml").exists());
    }

    @Test
    public void nextPortalAddressIsTriedWhenOneDoesNotAnswer() {
        ThemeRequestActivity activity = openWith("cloudPortalAddresses", "http://localhost:1, http://localhost:47800");
        submit(activity, "alice@demo", "secret");
        assertMainTabs(started(activity));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            ThemeRequestActivity activity = openWith("cloudPortalAddresses", "http://localhost:" + silent.getLocalPort());
            submit(activity, "alice@demo", "secret");
            Harness.settle(500);
            activity.mProgressDialog.show();
            ((AlertDialog) activity.mProgressDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Harness.settle(1000);
            assertNull(Harness.shownDialog());
            assertTrue(activity.findViewById(R.id.submit).isEnabled());
        }
    }

    @Test
    public void embeddedProvisioningMustMatchTheHardcodedCloudId() {
        ThemeRequestActivity activity = openWith("hardcodedCloudId", "demo");
        submit(activity, "alice", "secret");
        assertMainTabs(started(activity));

        activity = openWith("hardcodedCloudId", "demo", "allowEmptyProvisioning", "1");
        assertTrue(activity.findViewById(R.id.submit).isEnabled());

        activity = openWith("hardcodedCloudId", "other");
        submit(activity, "alice", "secret");
        assertEquals(mContext.getString(R.string.invalid_value), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInButtonShowsItsPressedImage() {
        ThemeRequestActivity activity = open(null);
        Drawable background = activity.findViewById(R.id.submit).getBackground();
        background.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
        int pressed = ((BitmapDrawable) background.getCurrent()).getBitmap().getPixel(20, 20);
        int art = ((BitmapDrawable) new URL("asset:cloudphone_design/button_signin_pressed.9.png").asDrawable()).getBitmap().getPixel(20, 20);
        assertEquals(art, pressed);
    }
}
