/*
 * Wraps a native object, reached through Pointer, that holds the initial-screen settings taken
 * from an Xml configuration. The constructor that takes an Xml passes it to init. The no-argument
 * constructor does not call init. After init, every setting is read through a native getter:
 * colors, labels, keyboard types, status bar flags, cloud and portal values, the supported-country
 * list and the sign-in option. CountryInfoUtil and PasscodeVerification read several of these
 * getters.
 */
package cz.dorvezo.softphone.provisioning;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;

public class InitialScreen extends Pointer
{
    /**
     * Three sign-in option codes: 0 means input fields only, 1 means QR code only, 2 means both.
     */
    public static final int SIGN_IN_OPTIONS_INPUT_FIELDS = 0;
    public static final int SIGN_IN_OPTIONS_QR_CODE = 1;
    public static final int SIGN_IN_OPTIONS_BOTH = 2;

    /**
     * Leaves the configuration unloaded; init is not called here, unlike the Xml constructor.
     */
    public InitialScreen()
    {

    }

    public InitialScreen(Xml screenConfig)
    {
        init(screenConfig);
    }

    public native void init(Xml screenConfig);
    public native String getEditTextFocusedColor();
    public native String getEditTextNormalColor();
    public native String getProgressViewTrackTint();
    public native String getProgressViewProgressTint();
    public native String getMainButtonTextColor();
    public native String getBgColor();
    public native boolean isStatusBarLightContent();
    public native boolean isStatusBarHidden();
    public native String getCloudButtonText();
    public native int getWebPortalType();
    public native String getFirstScreenUrl();
    public native String getCloudPortalAddresses();
    public native boolean isConfirmPhoneNumberWebServiceValid();
    public native String getQrButtonText();
    public native String getQrButtonTextColor();
    /**
     * CountryInfoUtil splits this value on commas into two-letter country codes.
     */
    public native String getSupportedCountries();
    public native String getPhoneNumebrLabel();
    public native String getPasscodeLabel();
    public native String getCountryLabel();
    public native String getNextLabel();
    public native String getVerifyLabel();
    /**
     * PasscodeVerification turns this string into an input type for the passcode field.
     */
    public native String getPasswordKeyboardType();
    /**
     * PasscodeVerification uses this as the cloud id and compares it with a locally provisioned
     * activation code.
     */
    public native String getHardcodedCloudId();
    public native String getUsernamePasswordTextColor();
    public native String getUsernamePasswordHintColor();
    public native String getNfcText();
    public native String getPasswordText();
    public native boolean isAllowEmptyProvisioning();
    public native int getSignInOption();
    public native Xml getCloudLinksTree();
    public native String getCloudIdKeyboardType();
    public native String getCloudIdText();

}
