package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;

/**
 * Decides whether the licence agreement must be shown and which screen shows it.
 */
public interface EulaManagement {
    boolean showEula();

    Intent getEulaActivityIntent(Context context);
}
