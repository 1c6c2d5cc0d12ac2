/*
 * Implements the sign-in screen that collects an activation code and password and starts
 * provisioning. The activation code is a cloud id, optionally preceded by a username and '@'. The
 * same data can instead come from a scanned QR code broadcast, an NFC tag or a link with a
 * cloudsoftcode scheme. onCreate builds and themes the views, registers QrReceiver and applies the
 * InitialScreen configuration, which decides whether input fields, the QR option or both are
 * shown. QR codes, NFC records and links all end in handleUrl, which fills the fields and calls
 * onSubmit. onSubmit checks the cloud id, vets any local provisioning against a hardcoded cloud id
 * and then calls downloadProvisioning.
 */
package cz.dorvezo.softphone.theme.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.URL;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.softphone.provisioning.InitialScreen;
import cz.dorvezo.softphone.registration.ui.PhoneVerification;
import cz.dorvezo.util.Util;

import java.util.ArrayList;

/**
 * Activity that asks for the user credentials and thus starts the initial
 * provisioning process.
 */
public class ThemeRequestActivity extends ThemeBase {
	
	/**
	 * Player for the scan acknowledge and error sounds; playSound releases the previous player
	 * before creating a new one, and onDestroy releases the last one.
	 */
	protected MediaPlayer mMediaPlayer;
	
	private static final Log.Tag TAG = new Log.Tag(ThemeRequestActivity.class);
	public final static String PROVISIONIG_Xml = "provisioning.xml"; 
	/**
	 * Sign in button.
	 */
	protected Button mSubmit;

	/**
	 * Widget where the cloud ID is entered.
	 */
	protected TextView mUserNameField;

	/**
	 * Widget where the password is entered.
	 */
	protected TextView mPasswordField;
	
	/**
	 * Text shown next to the NFC hint
	 */
	protected TextView nfcText;
	
	/**
	 * Broadcast for QR code
	 */
	protected QrReceiver mQrReceiver = new QrReceiver();
	
	/**
	 * Schemes that checkQRCallback compares with the text before the first ':' of a scanned code;
	 * setCorrectQR fills it in onCreate before the receiver that feeds checkQRCallback is
	 * registered.
	 */
	protected ArrayList<String> mCorrectQrSchemas;
	
	/**
	 * Set from the package manager in onCreate; when false, readInitialScreen never shows the QR
	 * option and always keeps the input fields, whatever the configured sign-in option.
	 */
	protected boolean mCameraAvailable = true;
	
	/**
	 * When true, updateSubmitButton enables the button even while the cloud id field is empty;
	 * readInitialScreen sets it from the configuration.
	 */
	protected boolean mAllowEmptyProvisioning;
	
	protected View mScanQRCode;
	
	protected TextView mScanQrText;
	
	private LinearLayout mQrCodeLayout;
	private LinearLayout mInputFieldLayout;
	
	/**
	 * Set by checkPhoneRegistrationWizard and left false if that check redirects or throws, in
	 * which case onCreate skips readInitialScreen.
	 */
	private boolean readInitialScreen = false;

	/**
	 * Get currently selected cloud Id. Always called from UI thread
	 * 
	 * @return The hardcoded cloud id if one is set, otherwise the activation code
	 *         entered, or an empty string if none is entered
	 */
	@Override
	protected String getCloudId() {
		// The hardcoded cloud id wins over the input, and a trailing '*' typed by the user is
		// carried onto it, e.g. hardcoded "acme" with input "bob@acme*" gives "acme*". Without a
		// hardcoded id, the last component from splitFromBack on '@' is URL-decoded.
		String userInput = mUserNameField.getText().toString().trim();
		String cloudId;
		if (!TextUtils.isEmpty(mHardcodedCloudId)) {
			cloudId = mHardcodedCloudId;
			if (userInput.endsWith("*")) {
				cloudId = cloudId.concat("*");
			}
		} else if (TextUtils.isEmpty(userInput)) {
			cloudId = "";
		} else {
			String[] components = splitFromBack(userInput, '@');
			if (components.length == 0) {
				cloudId = "";
			} else {
				cloudId = URL.decode(components[components.length - 1]);
			}
		}
		return cloudId;
	}

	@Override
	protected String getUsername() {
		// With one component, a username exists only when a hardcoded cloud id supplies the code;
		// otherwise the input is taken as the code itself. With two components and a hardcoded id,
		// the suffix, minus any trailing '*', is compared case-insensitively with that id. On a
		// match the prefix is the username; otherwise the whole input, '@' included, is. E.g. with
		// hardcoded "acme", "bob@ACME*" gives "bob" and "bob@other" gives "bob@other". Any other
		// count yields "".
		String result = mUserNameField.getText().toString().trim();
		String userName;
		if (TextUtils.isEmpty(result)) {
			userName = "";
		} else {
			final String[] components = splitFromBack(result, '@');
			switch (components.length) {
			case 1:
				if (!TextUtils.isEmpty(mHardcodedCloudId)) {
					// Only a username was entered.
					userName = decodeUsername(components[0]);
				} else {
					userName = "";
				}
				break;
			case 2:
				if (!TextUtils.isEmpty(mHardcodedCloudId)) {
					String providedCode = URL.decode(components[1]);
					if (providedCode.endsWith("*")) {
						providedCode = providedCode.substring(0, providedCode.length() - 1);
					}

					if (providedCode.equalsIgnoreCase(mHardcodedCloudId)) {
						userName = decodeUsername(components[0]);
					} else {
						userName = decodeUsername(result);
					}
				} else {
					userName = decodeUsername(components[0]);
				}
				break;
			default:
				userName = "";
			}
		}
		return userName;
	}

	/**
	 * A leading '+' is kept literally and only the remainder goes through URL.decode, so the '+'
	 * itself is never decoded.
	 */
	protected String decodeUsername(String username) {
		if (username.startsWith("+")) {
			return "+" + URL.decode(username.substring(1));
		} else {
			return URL.decode(username);
		}
	}

	/**
	 * Get currently entered password.
	 * 
	 * @return The password currently entered, or an empty string if no password is entered
	 */
	@Override
	protected String getPassword() {
		// Surrounding whitespace is removed, so leading or trailing spaces in a password are not
		// submitted.
		String password = mPasswordField.getText().toString().trim();
		if (password == null) {
			password = "";
		}
		return password;
	}

	/**
	 * Update state of the submit button, to be called when the cloud id field
	 * changes
	 */
	@Override
	protected void updateSubmitButton() {
		// Runs on every edit of the cloud id field and after readInitialScreen; while mDownloading
		// is set the button stays disabled regardless of input.
		mSubmit.setEnabled(
				(mUserNameField.getText().length() != 0 || mAllowEmptyProvisioning) 
				&& !mDownloading);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// If this activity was created from the "launcher" and it is already in
		// history, just finish().
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN)) {
			finish();
			return;
		}

		// Both early exits return before the QR receiver is registered, which is why onDestroy
		// guards its unregister call.
		if (getIntent().getBooleanExtra("exit", false)) {
			finish();
			return;
		}
		// May start PhoneVerification and finish this activity; onCreate still goes on to build
		// the layout afterwards.
		checkPhoneRegistrationWizard();
		setContentView(R.layout.theme_request);
		
		/* check whether camera is available*/
		mCameraAvailable = isCameraAvailable();

		mUserNameField = (TextView) findViewById(R.id.username);
		
		// These flags ask the keyboard for no suggestions on the code field; readInitialScreen may
		// replace the type with one from the configuration.
		mUserNameField.setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
				InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		 
		mPasswordField = (TextView) findViewById(R.id.password);
		mSubmit = (Button) findViewById(R.id.submit);
		mScanQrText = (TextView) findViewById(R.id.scan_qr_text);
		nfcText = (TextView) findViewById(R.id.nfctext);
		
		// One drawable instance serves as background for both text fields.
		URL url = new URL("asset:cloudphone_design/edittext.9.png");
		Drawable background = url.asDrawable(); 
		Util.setBackgroundDrawable(mUserNameField, background);
		
		Util.setBackgroundDrawable(mPasswordField, background);
		
		// Converts 10 dp to pixels, e.g. density 2.0 gives 20 px of padding on every side.
		float r = getResources().getDisplayMetrics().density;
		int padding = (int) (10 * r); 
		mUserNameField.setPadding(padding, padding, padding, padding);
		mPasswordField.setPadding(padding, padding, padding, padding);
		
		Util.setBackgroundDrawable(mSubmit, createStateListDrawable(
				"button_signin.9.png",
				"button_signin_pressed.9.png",
				"button_signin_disabled.9.png"));
		
		setAssetDrawableBackgroundLogo("cloudphone_design/login_logo.png", R.id.cloud_logo, this);
		// setCorrectQR must precede registerQRReceiver, because a delivered broadcast reads
		// mCorrectQrSchemas in checkQRCallback.
		setCorrectQR();
		registerQRReceiver();
		mSubmit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The keyboard is hidden before submitting so it does not cover the progress or
				// error dialogs.
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mUserNameField.getWindowToken(), 0); 
				onSubmit();
			}
		});
		mScanQRCode = findViewById(R.id.scan_qr_code);
		setAssetDrawable("cloudphone_design/qr.png", R.id.scan_qr_code, this);
		
		mScanQRCode.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ThemeRequestActivity.this, QRCodeActivity.class);
				ThemeRequestActivity.this.startActivityForResult(intent, QRCODE_REQUEST_CODE);
			}
		});
		
		mUserNameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateSubmitButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		// Hide the NFC hint on devices without NFC
		if( NfcAdapter.getDefaultAdapter( this ) == null ) {
			final View nfc = findViewById(R.id.nfclayout);
			if( nfc != null )
				nfc.setVisibility(View.GONE);
		}

		// Starting state with an empty field; readInitialScreen below recomputes it once the
		// configuration is known.
		mSubmit.setEnabled(mAllowEmptyProvisioning);

		// Applied only when checkPhoneRegistrationWizard neither redirected nor threw.
		if (readInitialScreen) {
			readInitialScreen(mInitialScreen);
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * When the configuration reports a valid confirm-phone-number web service, hands over to
	 * PhoneVerification and finishes this activity. Any exception, e.g. a null mInitialScreen, is
	 * swallowed and leaves readInitialScreen false.
	 */
	private void checkPhoneRegistrationWizard(){
		try{
			if(mInitialScreen.isConfirmPhoneNumberWebServiceValid()){
				readInitialScreen = false;
				
				Intent intent = new Intent(this, PhoneVerification.class);
				startActivity(intent);
				
				finish();
			}
			else
				readInitialScreen = true;
		}catch(Exception e){
			
		}
	}
	
	/** check whether camera is available or not*/
	private boolean isCameraAvailable(){
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			return true;
		else {
			// no camera on this device
			return false;
		}
	}
	
	/**
	 * A leading "//" is dropped, so "//alice:s%3Dx@acme" becomes "alice:s%3Dx@acme". The last '@'
	 * separates the cloud id from the credentials, which are split on ':'. That input yields
	 * username field "alice@acme" and, as there are exactly two segments, password "s=x"
	 * (URL-decoded). Without '@' the whole string goes into the username field and the password is
	 * left as it was. Every path ends in onSubmit.
	 */
	protected void handleUrl(String string) {
		if (string.startsWith("//")) {
			string = string.replaceFirst("//", "");
		}

		int atPosition = string.lastIndexOf('@');
		final String cloudId;
		if (atPosition < 0) {
			cloudId = string;
			mUserNameField.setText(cloudId);
		} else {
			cloudId = string.substring(atPosition + 1);
			final String[] segments = string.substring(0, atPosition).split(":");
			mUserNameField.setText(segments[0] + "@" + cloudId);
			if (segments.length == 2) {
				mPasswordField.setText(URL.decode(segments[1]));
			}
		}
		onSubmit();
	}

	protected void handleIntent() {

		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data != null) {
			String scheme = data.getScheme();
			if (scheme == null) {
				return;
			}
			final String[] cloudsoftcode = getResources().getStringArray(R.array.cloudsoftcode);
			boolean calledFromCloudsoftcode = false;
			for (int i = 0; i < cloudsoftcode.length; i++) {
				if (scheme.equals(cloudsoftcode[i])) {
					calledFromCloudsoftcode = true;
					break;
				}
			}

			if (calledFromCloudsoftcode) {
				String url = data.toString();
				url = url.substring(scheme.length() + 1);
				handleUrl(url);
			}
		}

	}

	/**
	 * The QR option is shown whenever the sign-in option is not input-fields-only and a camera
	 * exists. Input fields are hidden only for the QR-only option on a camera device, so a device
	 * without a camera always falls back to input fields, and both may be visible together. Texts
	 * and colours are applied only to the parts that stay visible.
	 */
	protected void readInitialScreen(InitialScreen initialScreen) {
		
		mInitialScreen = initialScreen;
		int signInOption = mInitialScreen.getSignInOption();
		mQrCodeLayout = (LinearLayout)findViewById(R.id.qr_code_layout);
		mInputFieldLayout = (LinearLayout)findViewById(R.id.input_field_layout);
		boolean isQrcode = false, isInputField = true;
		if (signInOption != InitialScreen.SIGN_IN_OPTIONS_INPUT_FIELDS) {
			if (mCameraAvailable)
				isQrcode = true;
		}
		if (signInOption == InitialScreen.SIGN_IN_OPTIONS_QR_CODE && mCameraAvailable) {
			isInputField = false;
		}
		if (!isInputField) {
			mUserNameField.setVisibility(View.GONE);
			mPasswordField.setVisibility(View.GONE);
			mSubmit.setVisibility(View.GONE);
			mInputFieldLayout.setVisibility(View.GONE);
			setLoginViewCenter();
			hideSoftKeyboard(this);
		}

		if (!isQrcode) {
			mScanQRCode.setVisibility(View.GONE);
			mScanQrText.setVisibility(View.GONE);
			findViewById(R.id.seprator_layout).setVisibility(View.GONE);
			mQrCodeLayout.setVisibility(View.GONE);
		}
		
		if (isInputField) {
			setEditTextColors(mUserNameField);
			setEditTextColors(mPasswordField);	
		
			String title = mInitialScreen.getCloudIdText();
			if (!TextUtils.isEmpty(title)) {
				mUserNameField.setHint(title);
			}
			String titleInputType = mInitialScreen.getCloudIdKeyboardType();
			if (!TextUtils.isEmpty(titleInputType)) {
				mUserNameField.setInputType(convertInputType(titleInputType));
			}
			String passwordTitle = mInitialScreen.getPasswordText();
			if (!TextUtils.isEmpty(passwordTitle)) {
				mPasswordField.setHint(passwordTitle);
			}
			String buttonText = mInitialScreen.getCloudButtonText();
			if (!TextUtils.isEmpty(buttonText)) {
				mSubmit.setText(buttonText);
			}
			setButtonTextColor(mSubmit);
		}
		if (isQrcode) {
			String scanQrTitle = mInitialScreen.getQrButtonText();
			if (!TextUtils.isEmpty(scanQrTitle)) {
				mScanQrText.setText(scanQrTitle);
			}
			String qrTextColor = mInitialScreen.getUsernamePasswordTextColor();
			if (!TextUtils.isEmpty(qrTextColor)) {
				mScanQrText.setTextColor(convertAlphaColor(qrTextColor));
			}
			
		}
		RelativeLayout login_layout = (RelativeLayout)findViewById(R.id.login_layout);
		setBackgroundDrawable(login_layout);

		// The NFC row is hidden whenever no NFC text is configured, even on NFC-capable devices.
		String nfcMessage = mInitialScreen.getNfcText();
		if (TextUtils.isEmpty(nfcMessage)) {
			LinearLayout nfcLayout = (LinearLayout) findViewById(R.id.nfclayout);
			nfcLayout.setVisibility(View.GONE);
		} else {
			nfcText.setText(nfcMessage);
		}
		// A web portal type of 0 is treated as 1; the beta label is shown for any value other than
		// 1.
		mWebPortalType = mInitialScreen.getWebPortalType();
		if (mWebPortalType == 0) {
			mWebPortalType = 1;
		}
		
		TextView txtWebPortalTypeBeta = (TextView)findViewById(R.id.txtWebPortalTypeBeta);
		txtWebPortalTypeBeta.setVisibility((mWebPortalType == 1) ? View.GONE : View.VISIBLE);
		
		// These two values drive getCloudId, getUsername and updateSubmitButton, hence the button
		// refresh right after.
		mHardcodedCloudId = mInitialScreen.getHardcodedCloudId();
		mAllowEmptyProvisioning = mInitialScreen.isAllowEmptyProvisioning();
		updateSubmitButton();
		// If there is a link tree, set it as the link nodes
		Xml cloudLinks = mInitialScreen.getCloudLinksTree();
		if (cloudLinks != null) {
			setLinkNodes(cloudLinks);
		}

		mCloudPortalAddresses = mInitialScreen.getCloudPortalAddresses();
	}
	
	
	/**
	 * Sets FLAG_ALT_FOCUSABLE_IM on this window so the input method does not come up while the
	 * input fields are hidden.
	 */
	private void hideSoftKeyboard(Activity activity) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	 /**
	  * Used when only the QR option remains: drops the separator and centres the login container
	  * vertically.
	  */
	 protected void setLoginViewCenter() {
		 findViewById(R.id.seprator_layout).setVisibility(View.GONE);
		 RelativeLayout loginContainer = (RelativeLayout)findViewById(R.id.login_container);
		 ((RelativeLayout.LayoutParams)loginContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
	 }
	 
	/**
	 * An empty cloud id shows DIALOG_EMPTY_CODE and downloads nothing. With a hardcoded cloud id
	 * and a stored local provisioning, the "default" attribute of the prefKeys child named
	 * "activationCode" must equal that id exactly (case-sensitive, unlike getUsername). A missing
	 * or different code shows a toast and finishes without downloading. Otherwise
	 * mUseLocalProvisioning records whether the local file is used.
	 */
	protected void onSubmit() {
		if (TextUtils.isEmpty(getCloudId())) {
			showDialog(DIALOG_EMPTY_CODE);
		} else {
			if (!TextUtils.isEmpty(mHardcodedCloudId)) {
				/* Check if a local provisioning exists for this cloudId: */
				Xml xmlProvisioning = getLocalProvisioning();
				if (xmlProvisioning != null) {
					// Hardcoded cloud id is specified, so for security
					// reasons use local provisioning only if its cloudId
					// matches hardcoded one.
					String oldActivationCode = null;
					Xml prefkeys = xmlProvisioning.getChild("prefKeys");
					Xml[] propsXml = prefkeys.getChildren();
					for (int indexProp = 0; (propsXml != null && indexProp < propsXml.length); indexProp++) {
						Xml propXml = propsXml[indexProp];
						String propName = propXml.getAttribute("name");
						if (propName != null && propName.equals("activationCode")) {
							oldActivationCode = propXml.getAttribute("default");
							break;
						}
					}
					if (oldActivationCode == null || (!TextUtils.isEmpty(mHardcodedCloudId) && !oldActivationCode.equals(mHardcodedCloudId))) {
						Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_LONG)
						.show();
						finish();
						return;
					} else {
						mUseLocalProvisioning = true;
					}
				} else {
					mUseLocalProvisioning = false;
				}
			} else {
				mUseLocalProvisioning = false;
			}

			downloadProvisioning();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared first so nothing treats this instance as live while teardown runs.
		sInstance = null;
		mAlive = false;
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		
		// Unregistering a receiver that was never registered throws IllegalArgumentException; that
		// happens when onCreate returned early.
		try {
			unregisterReceiver(mQrReceiver);
		}
		catch (RuntimeException e) {
			
		}
		CloudphoneAppContext.deleteVerifier();

		super.onDestroy();
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_ERROR_PROVISIONING:
			// Runs before each showing of the managed dialog, so the message always reflects the
			// latest mError.
			Log.info(TAG, "Message: %s", mError);
			((AlertDialog)dialog).setMessage(mError);
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}
	
	/**
	 * A LinearLayout gets the asset as background; any other view is cast to ImageView and sized
	 * to a square one third of the screen width, e.g. 360×360 px on a 1080 px wide display. An id
	 * not found in the layout is ignored.
	 */
	public static void setAssetDrawable(String assetName, int layoutID, Context context) {
		URL url = new URL("asset:" + assetName);
		Drawable background = url.asDrawable();
		Activity activity = ((Activity) context);
		View view = activity.findViewById(layoutID);
		if (view != null) {
			if (view instanceof  LinearLayout) {
				Util.setBackgroundDrawable(view, background);
			} else {
				// here it should be ImageView
				ImageView imageView = (ImageView) view;
				imageView.setImageDrawable(background);
				DisplayMetrics dm = new DisplayMetrics();

				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

				int width = dm.widthPixels;
	    
				// The drawable should be set as squared region on screen
				imageView.getLayoutParams().height = width / 3; 

				imageView.getLayoutParams().width = width / 3;
			}
		}
	}
	
	/* This is where I define the specific callback QR code, that I am processing*/
	private void setCorrectQR()	{
		mCorrectQrSchemas = new ArrayList<String>();
		mCorrectQrSchemas.add("cloudsoftcode");
		mCorrectQrSchemas.add("csc");
	}
	
	private void registerQRReceiver() {	
		// Only a sender holding the app's signature permission (the scanner) is heard.
		registerReceiver(mQrReceiver, new IntentFilter(QRCodeActivity.SCANNED_QR_CODE), QRCodeActivity.PERMISSION, null);
	}
	
	/**
	 * Releasing before each create keeps at most one player alive when scans arrive in quick
	 * succession.
	 */
	private void playSound(int resource) {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		
		mMediaPlayer = MediaPlayer.create(this, resource);
		mMediaPlayer.start();
	}
	
	/**
	 * Check list of QR codes.
	 * @param qrArray Scanned codes
	 * @param softControl Means contains or equal
	 * @return true if a usable code was found and handled
	 */
	private boolean checkQRCallback(ArrayList<String> qrArray, boolean softControl) {
		String qrUrl = null;
		qrArray:
		for (String qrFullUrl : qrArray) {
			int i = qrFullUrl.indexOf(':');
			if (i != -1) {
				// Check for CloudSoftphone without the :// part
				String qrIdentifier = qrFullUrl.substring(0, i);
				for (String correctQrSchema : mCorrectQrSchemas) {
					if (softControl) {
						if (qrIdentifier.contains(correctQrSchema)) {
							qrUrl = qrFullUrl.substring(i + 1);
							break qrArray;
						}
					} else {
						if (qrIdentifier.equals(correctQrSchema)) {
							qrUrl = qrFullUrl.substring(i + 1);
							break qrArray;
						}
					}
				}
			} else {
				qrUrl = qrFullUrl;
				break qrArray;
			}
		}
		if (qrUrl != null) {
			handleUrl(qrUrl);
			playSound(R.raw.qr_ack);		
			return true;
		}
		else {
			Toast.makeText(this, R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
			playSound(R.raw.qr_error);
		
			return false;
		}		
	}

	
	/**
	 * Reads the scanner's code list from a bundle stored under the action name, checks it with
	 * strict scheme matching and reports the boolean outcome in an ordered broadcast with action
	 * "qrcode", extra "qrcode".
	 */
	private class QrReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(QRCodeActivity.SCANNED_QR_CODE)) {
				Bundle bundle1 = intent.getExtras();
				Bundle bundle2 = bundle1.getBundle(action);
				boolean result = checkQRCallback(bundle2.getStringArrayList("qrcodes"), false);
				Intent intent2 = new Intent();
				intent2.setAction("qrcode");
				intent2.putExtra("qrcode", result);
				context.sendOrderedBroadcast(intent2, null, this, null, RESULT_OK, null, null);	

			}
		}
		
	}
	
	@Override
	public void onResume() {
		// An NFC tag is processed before the data URI check; either path can trigger a submit.
		super.onResume();
		final Intent intent = getIntent();
		
		//NDEF message that will start activity
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			processIntent(intent);
		}
		handleIntent();
		// The link or tag is handled once; a later resume must not submit it again.
		setIntent(new Intent());
	}

	@Override
	public void onNewIntent(Intent intent) {
	    // Only stored here; the following onResume processes it, after which it is replaced with
	    // an empty intent.
	    setIntent(intent);
	}
	
	/**
	 * All records of all NDEF messages are collected. From Jelly Bean on, only text/plain records
	 * are kept; below it every payload is taken, and the version test short-circuits so toMimeType
	 * is not called there. Payloads become strings with the platform default charset. Unlike
	 * scanner broadcasts, these codes are matched with softControl, so a scheme need only contain
	 * an accepted name.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void processIntent(Intent intent) {
		/**
		 * The intent can contain more than one message
		 */
		ArrayList<NdefMessage> ndefMesseges = new ArrayList<NdefMessage>(); //here are contained all messages
		ArrayList<String> qrCodes = new ArrayList<String>();
		Parcelable nParcelables[] = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		for (Parcelable parcelable : nParcelables) {
			ndefMesseges.add((NdefMessage)parcelable);
		}
		
		/**
		 * Now extract all codes received and qrCodes array should contain them
		 */
		for (NdefMessage msg : ndefMesseges) {
			for (NdefRecord record : msg.getRecords()) {
				/**
				 * From JELLY_BEAN on only plain text records are accepted, others are ignored
				 */
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) || 
						"text/plain".equals(record.toMimeType())) {
					qrCodes.add(new String(record.getPayload()));
				}
			}
		}
		if (!qrCodes.isEmpty()) {
			checkQRCallback(qrCodes, true);
		}
	}
}
