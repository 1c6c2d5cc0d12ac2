package cz.dorvezo.data.call;

/**
 * How a number is to be called: "gsm" (or "native") through the device's dialer, anything else
 * through the VoIP account.
 */
public class DialActionSet {
    private final String mAction;

    private DialActionSet(String action) {
        mAction = action == null ? "" : action;
    }

    public static DialActionSet dialActionSetForDialAction(String dialAction) {
        return new DialActionSet(dialAction);
    }

    public boolean isGsm() {
        return mAction.equals("gsm") || mAction.equals("native");
    }
}
