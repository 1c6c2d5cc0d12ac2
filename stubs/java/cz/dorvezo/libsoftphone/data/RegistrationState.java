// Stand-in for the softphone engine SDK (not the maker's code): the registration state of an account.
package cz.dorvezo.libsoftphone.data;

import java.util.Locale;

import cz.dorvezo.ali.AndroidUtil;

public enum RegistrationState {
    None, NotRegistered, Registering, Registered, Error;

    /** The string resource "registration_state_<state>" of the app. */
    public static int getLabelRes(RegistrationState state) {
        android.content.Context context = AndroidUtil.getContext();
        return context.getResources().getIdentifier("registration_state_" + state.name().toLowerCase(Locale.US),
                "string", context.getPackageName());
    }
}
