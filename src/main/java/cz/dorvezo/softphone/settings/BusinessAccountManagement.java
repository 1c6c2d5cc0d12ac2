package cz.dorvezo.softphone.settings;

/**
 * Accounts of a business build come from the cloud provisioning; the user still switches between
 * them.
 */
public class BusinessAccountManagement extends AccountManagement {
}
