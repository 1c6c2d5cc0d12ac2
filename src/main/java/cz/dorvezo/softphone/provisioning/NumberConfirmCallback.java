package cz.dorvezo.softphone.provisioning;

/**
 * The answer of the phone number confirmation service, on the UI thread.
 */
public interface NumberConfirmCallback {
    void onResponse(boolean confirmed, String errorMessage);
}
