/*
 * Runs the passcode-entry screen shown after a phone number is submitted. onCreate marks that
 * number as registered, styles the controls from mInitialScreen, disables Retry and starts a
 * 30-second countdown that updates Retry's label every second and enables it at the end. Back is
 * swallowed. Verify hides the keyboard, stops the countdown, chooses local or downloaded
 * provisioning, then calls downloadProvisioning. Retry closes the screen.
 */
package cz.dorvezo.softphone.registration.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.softphone.registration.util.RegistrationUtil;
import cz.dorvezo.softphone.theme.ui.ThemeBase;
import cz.dorvezo.util.Util;

/**
 * PasscodeVerification lets the user enter the received passcode
 * and verify it, or retry after a countdown.
 */
public class PasscodeVerification extends ThemeBase implements View.OnClickListener {

	/**
	 * One label update per second over 30 seconds.
	 */
	private final static long RETRY_INTERVAL = 1000; // milliseconds
	private final static long RETRY_TIME = 30000; // milliseconds

	private EditText mPasscode;
	private Button mVerifyButton;
	private Button mRetryButton;
	/**
	 * Created and started in initControls; stopped by resetCountDownTimer.
	 */
	CountDownTimerTest countDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_verification);
		initControls();
		// Runs on every creation, before any passcode is verified.
		RegistrationUtil.setPhoneRegistered(true, getUsername());
	}

	@Override
	public void onBackPressed() {
		// Overriden to do nothing.
	}

	/**
	 * Only the first press is consumed; repeated key events fall through to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// swallow the back key
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initControls() {
		mPasscode = (EditText) findViewById(R.id.txt_pass_code);

		mVerifyButton = (Button) findViewById(R.id.btn_verify);
		mVerifyButton.setOnClickListener(this);
		mRetryButton = (Button) findViewById(R.id.btn_retry);

		setAssetDrawableBackgroundLogo("cloudphone_design/login_logo.png", R.id.cloud_logo, PasscodeVerification.this);

		// When this is empty, the field keeps the input type it has by default.
		String titleInputType = mInitialScreen.getPasswordKeyboardType();

		if (!TextUtils.isEmpty(titleInputType)) {
			mPasscode.setInputType(convertInputType(titleInputType));
		}

		setInitialValues();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mRetryButton = (Button) findViewById(R.id.btn_retry);
		setButtonTextColor(mRetryButton);
		setButtonTextColor(mVerifyButton);

		// Stays disabled until the countdown's onFinish runs.
		mRetryButton.setEnabled(false);
		mRetryButton.setOnClickListener(this);

		countDownTimer = new CountDownTimerTest(RETRY_TIME, RETRY_INTERVAL);
		countDownTimer.start();


		setEditTextBackground(mPasscode);

		Util.setBackgroundDrawable(mVerifyButton, createStateListDrawable("button_signin.9.png", "button_signin_pressed.9.png", "button_signin_disabled.9.png"));
		Util.setBackgroundDrawable(mRetryButton, createStateListDrawable("button_signin.9.png", "button_signin_pressed.9.png", "button_signin_disabled.9.png"));

	}

	private void setInitialValues() {
		String passcodeLabel = mInitialScreen.getPasscodeLabel();
		if (!TextUtils.isEmpty(passcodeLabel)) {
			mPasscode.setHint(passcodeLabel);
		}

		String verifyLabel = mInitialScreen.getVerifyLabel();
		if (!TextUtils.isEmpty(verifyLabel)) {
			mVerifyButton.setText(verifyLabel);
		}

		LinearLayout login_layout = (LinearLayout) findViewById(R.id.login_layout);
		setBackgroundDrawable(login_layout);
		setEditTextColors(mPasscode);
		setEditTextBackground(mPasscode);
		setButtonTextColor(mVerifyButton);
	}

	private class CountDownTimerTest extends CountDownTimer {
		public CountDownTimerTest(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			mRetryButton.setText(getString(R.string.csp_registration_retry_label));
			mRetryButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates: 29500 ms left shows the label followed by " : 29".
			mRetryButton.setText(String.format(getString(R.string.csp_registration_retry_label) + " : %d", millisUntilFinished / 1000));
		}
	}

	/*
	 * Stops the count down timer and enables the retry button.
	 */

	public void resetCountDownTimer() {
		// cancel stops ticks but does not call onFinish, so onFinish is called directly to enable
		// Retry now.
		countDownTimer.cancel();
		countDownTimer.onFinish();
	}

    /**
     * On clicking verify button, check the passcode and
     * download the provisioning.
     */
	private void onSubmitPasscode(){
		// Both the cloud id and the passcode must be non-empty; otherwise DIALOG_EMPTY_CODE is shown.
		if (!TextUtils.isEmpty(getCloudId()) && !TextUtils.isEmpty(mPasscode.getText())) {
			// The countdown stops before the local check, so Retry is enabled even if that check
			// then closes the screen.
			resetCountDownTimer();
			mHardcodedCloudId = mInitialScreen.getHardcodedCloudId();
			if(!TextUtils.isEmpty(mHardcodedCloudId)) {
				Xml localProvisioning = getLocalProvisioning();
				if (localProvisioning != null) {
					String provisionedCode = null;
					// The prefKeys child is assumed present; a null or empty child list leaves
					// provisionedCode null.
					Xml prefkeys = localProvisioning.getChild("prefKeys");
					Xml[] propsXml = prefkeys.getChildren();
					if (propsXml != null && propsXml.length != 0) {
						for (int indexProp = 0; indexProp < propsXml.length; indexProp++) {
							Xml propXml = propsXml[indexProp];
							String propName = propXml.getAttribute("name");
							if (propName != null) {
								if (propName.equals("activationCode")) {
									provisionedCode = propXml.getAttribute("default");
									break;
								}
							}
						}
					}

					// Rejects a local provisioning that has no activationCode, or one whose
					// activationCode differs from the hardcoded cloud id.
					if (provisionedCode == null || (!TextUtils.isEmpty(mHardcodedCloudId) && !provisionedCode.equals(mHardcodedCloudId))) {
						Toast.makeText(PasscodeVerification.this, R.string.invalid_value, Toast.LENGTH_LONG).show();
						finish();
						return;
					}

					// Set only when the local activationCode equals the hardcoded cloud id.
					mUseLocalProvisioning = true;
				}
				else
					mUseLocalProvisioning = false;
			} else {
				mUseLocalProvisioning = false;
			}
			downloadProvisioning();
		} else {
			// Show a dialog
			showDialog(DIALOG_EMPTY_CODE);
		}
	}

	/**
	 * Returns the phone number passed in the intent extras.
	 */
	@Override
	protected String getUsername(){
		// The intent must carry extras; a missing phoneNumber gives "".
		String userInput=  getIntent().getExtras().getString("phoneNumber");
		return userInput == null ? "" : userInput;
	}

	/**
	 * Returns the password entered in the text field of the current screen.
	 */
	@Override
	protected String getPassword(){
		// Surrounding whitespace is removed, so "  1234 " gives "1234".
		String userInput= mPasscode.getText().toString().trim();
		return (userInput==null?"":userInput);
	}

	@Override
	protected String getCloudId(){
		// Example: hardcoded "abc" with testProvisioning true gives "abc*"; a null id gives "",
		// which leads onSubmitPasscode to show DIALOG_EMPTY_CODE.
		String cloudId=  mInitialScreen.getHardcodedCloudId();
		if(cloudId == null)
		{
			cloudId ="";
		} else {
			if (getIntent().getExtras().getBoolean("testProvisioning"))
				cloudId = cloudId + "*";
		}
		return cloudId;
	}

	@Override
	public void onClick(View v){
		if (v.getId() == R.id.btn_verify) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before submitting.
			imm.hideSoftInputFromWindow(mPasscode.getWindowToken(), 0);
			onSubmitPasscode();
		} else if (v.getId() == R.id.btn_retry) {
			finish();
		}
	}
}
