package cz.dorvezo.softphone.provisioning;

/**
 * Asks the cloud portal whether it knows a phone number.
 */
public class PhoneNumberConfirmator {
    public void confirmPhoneNumber(InitialScreen initialScreen, String canonicalNumber, NumberConfirmCallback callback) {
    }
}
