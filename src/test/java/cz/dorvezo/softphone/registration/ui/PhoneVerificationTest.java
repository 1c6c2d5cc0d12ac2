/*
 * Robolectric tests of the number-entry and passcode screens, run against the cloud that
 * Harness.startCloud sets up before each test. The helpers fill the country-code and phone fields,
 * press a button, then wait up to 5 seconds with Harness.settle. They wait either for a dialog
 * that is not a ProgressDialog, returning its message, or for the next started activity intent.
 * Server-side settings such as the portal address, the cloud id or supported countries go through
 * Harness.initialScreen. That call also reconfigures an already open activity, which lets one test
 * hit several error paths in turn.
 */
package cz.dorvezo.softphone.registration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

import cz.dorvezo.Harness;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.softphone.registration.ui.CountryListAdapter.Item;
import cz.dorvezo.softphone.registration.ui.CountryListAdapter.Section;
import cz.dorvezo.softphone.registration.util.RegistrationUtil;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;

/** The phone number screen and the passcode screen that it leads to. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void startCloud() {
        Harness.startCloud();
    }

    private static PhoneVerification open() {
        return Robolectric.buildActivity(PhoneVerification.class).setup().get();
    }

    private PasscodeVerification passcode(String... values) throws Exception {
        // The number and the test-provisioning flag are what the number screen itself passes on,
        // as the first test checks.
        Intent intent = new Intent(mContext, PasscodeVerification.class)
                .putExtra(PhoneVerification.PHONE_NUMBER, "+420777123456").putExtra(PhoneVerification.TEST_PROVISIONING, true);
        // Any extra values are handed to Harness.initialScreen together with the freshly set-up
        // activity.
        return Harness.initialScreen(Robolectric.buildActivity(PasscodeVerification.class, intent).setup().get(), values);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, String code, String phone) {
        ((EditText) activity.findViewById(R.id.txt_country)).setText(code);
        ((EditText) activity.findViewById(R.id.txt_phone)).setText(phone);
    }

    /** Clicks the button and returns the message of the dialog that answers. */
    private static String error(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // ProgressDialogs are skipped so the returned message belongs to the answer dialog, not
        // the wait indicator.
        Harness.settle(() -> Harness.shownDialog() != null && !(Harness.shownDialog() instanceof ProgressDialog), 5000);
        Dialog dialog = Harness.shownDialog();
        // Dismissed so the next wait in the same test does not find this dialog again.
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent started(Activity activity, int button) {
        activity.findViewById(button).performClick();
        Intent[] next = new Intent[1];
        // The array lets the lambda keep a found intent, so the condition stays true and
        // nextStarted is not asked again.
        Harness.settle(() -> next[0] != null || (next[0] = Harness.nextStarted(activity)) != null, 5000);
        return next[0];
    }

    @Test
    public void confirmedNumberOpensThePasscodeScreen() {
        PhoneVerification activity = open();
        assertEquals("United States", text(activity, R.id.txt_country_name_label));
        assertTrue(activity.findViewById(R.id.dial_flag).isShown());
        // Non-digits are dropped: "415 555 0123*" with country "+1" becomes "+14155550123" in the
        // extra.
        type(activity, text(activity, R.id.txt_country), "415 555 0123*");
        Intent next = started(activity, R.id.btn_start);
        assertEquals(PasscodeVerification.class.getName(), next.getComponent().getClassName());
        assertEquals("+14155550123", next.getStringExtra(PhoneVerification.PHONE_NUMBER));
        assertTrue(next.getBooleanExtra(PhoneVerification.TEST_PROVISIONING, false));
    }

    @Test
    public void passcodeProvisionsThePhoneAndOpensTheMainTabs() throws Exception {
        PasscodeVerification activity = passcode("hardcodedCloudId", "demo");
        ((TextView) activity.findViewById(R.id.txt_pass_code)).setText("1234");
        assertEquals(CloudphoneMainTabActivity.class.getName(), started(activity, R.id.btn_verify).getComponent().getClassName());
    }

    @Test
    public void pickerJumpsByTheSideIndexAndChoosesTheTappedCountry() {
        PhoneVerification activity = open();
        // Tapping the country row opens the picker dialog with the list and its side index.
        activity.findViewById(R.id.country_info_layout).performClick();
        Harness.settle(100);
        Dialog dialog = Harness.shownDialog();
        ListView list = (ListView) dialog.findViewById(R.id.countryList);
        ViewGroup index = (ViewGroup) dialog.findViewById(R.id.sideIndex);
        // Aims at the middle of the third index row, which the test takes as letter C; height 200
        // with 20 children gives y 25.
        float letterC = index.getHeight() * 2.5f / index.getChildCount();
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, letterC, 0));
        Harness.settle(100);
        int i = list.getFirstVisiblePosition();
        assertEquals("C", ((Section) list.getItemAtPosition(i)).text);
        // Scans down from the C section header, past section rows, to the Czechia item.
        while (!(list.getItemAtPosition(i) instanceof Item) || !((Item) list.getItemAtPosition(i)).countryData.mCountryName.equals("Czechia")) {
            i++;
        }
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Choosing a country closes the picker and fills both the name label and the "+420" code.
        assertFalse(dialog.isShowing());
        assertEquals("Czechia", text(activity, R.id.txt_country_name_label));
        assertEquals("+420", text(activity, R.id.txt_country));
    }

    @Test
    public void typedPrefixSwitchesToASupportedCountryOnly() throws Exception {
        // A stored defaultCountry of GB makes the screen open on United Kingdom.
        mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("defaultCountry", "GB").commit();
        PhoneVerification activity = open();
        assertEquals("United Kingdom", text(activity, R.id.txt_country_name_label));
        // "+" in the country field and "420" in the phone field are joined into "+420" and switch
        // the country to Czechia.
        type(activity, "+", "420");
        assertEquals("Czechia", text(activity, R.id.txt_country_name_label));
        assertEquals("+420", text(activity, R.id.txt_country));

        // setCountryInfo is private and is called by reflection so the new supportedCountries list
        // applies to the screen already open.
        Method setCountryInfo = PhoneVerification.class.getDeclaredMethod("setCountryInfo");
        setCountryInfo.setAccessible(true);
        setCountryInfo.invoke(Harness.initialScreen(activity, "supportedCountries", "CZ,US,XX"));
        type(activity, "+", "44");
        assertEquals("United Kingdom is not supported", text(activity, R.id.txt_country_name_label));
        // An unsupported prefix changes the label to a "not supported" text and disables the start
        // button.
        assertFalse(activity.findViewById(R.id.btn_start).isEnabled());
    }

    @Test
    public void doneFormatsTheNumberAndKeepsTheCursorAfterTheSameDigit() {
        EditText phone = (EditText) open().findViewById(R.id.txt_phone);
        type((Activity) phone.getContext(), "+420", "777123456*");
        // Position 4 is after "7771"; once the grouping space is added, that same digit ends at
        // position 5 in "777 123 456*".
        phone.setSelection(4);
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("777 123 456*", phone.getText().toString());
        assertEquals(5, phone.getSelectionStart());
    }

    @Test
    public void registeredPhoneGoesStraightToThePasscodeScreen() {
        // Once a number is marked registered, opening the screen fills the fields and starts the
        // passcode screen at once.
        RegistrationUtil.setPhoneRegistered(true, "+420777123456");
        PhoneVerification activity = open();
        assertEquals("+420", text(activity, R.id.txt_country));
        assertEquals("777123456", text(activity, R.id.txt_phone));
        assertEquals("+420777123456", Harness.nextStarted(activity).getStringExtra(PhoneVerification.PHONE_NUMBER));

        RegistrationUtil.setPhoneRegistered(true, "+999123456");
        // A prefix with no known country still passes the full number through unchanged.
        assertEquals("+999123456", Harness.nextStarted(open()).getStringExtra(PhoneVerification.PHONE_NUMBER));
    }

    @Test
    public void phoneErrorsAreShownAndNothingStarts() throws Exception {
        PhoneVerification activity = open();
        // The order is empty fields, a number the cloud does not know, an unreachable portal, then
        // no network. Each gives its own message and none starts an activity.
        assertEquals(mContext.getString(R.string.please_fill_all), error(activity, R.id.btn_start));
        type(activity, "+1", "2025550123");
        assertEquals("The number +12025550123 is not registered.", error(activity, R.id.btn_start));
        Harness.initialScreen(activity, "cloudPortalAddresses", "http://localhost:1");
        assertEquals(mContext.getString(R.string.network_communication_error), error(activity, R.id.btn_start));

        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(mContext.getString(R.string.no_net), error(activity, R.id.btn_start));
        assertNull(Harness.nextStarted(activity));
    }

    @Test
    public void passcodeChecksTheFieldAndTheEmbeddedProvisioning() throws Exception {
        PasscodeVerification demo = passcode("hardcodedCloudId", "demo");
        // Empty code, wrong code and unreachable portal each give their own message.
        assertEquals(mContext.getString(R.string.please_fill_all), error(demo, R.id.btn_verify));
        ((TextView) demo.findViewById(R.id.txt_pass_code)).setText("0000");
        assertEquals("Wrong username or password", error(demo, R.id.btn_verify));
        Harness.initialScreen(demo, "hardcodedCloudId", "demo", "cloudPortalAddresses", "http://localhost:1");
        assertEquals(mContext.getString(R.string.server_error), error(demo, R.id.btn_verify));
        // The cloud id "other" makes verification fail with an invalid-value toast and close the
        // screen.
        PasscodeVerification activity = passcode("hardcodedCloudId", "other");
        ((TextView) activity.findViewById(R.id.txt_pass_code)).setText("1234");
        activity.findViewById(R.id.btn_verify).performClick();
        assertEquals(mContext.getString(R.string.invalid_value), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retryCountsDownThenClosesThePasscodeScreenAndBackIsSwallowed() throws Exception {
        PasscodeVerification activity = passcode();
        TextView retry = (TextView) activity.findViewById(R.id.btn_retry);
        // Ten seconds in, the countdown reads 19 and the button stays disabled; twenty more
        // seconds restore plain "Retry".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Retry : 19", retry.getText().toString());
        assertFalse(retry.isEnabled());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back, pressed and released while counting down, does not close the screen.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        // Retry, once enabled, closes the passcode screen.
        assertTrue(activity.isFinishing());
    }
}
