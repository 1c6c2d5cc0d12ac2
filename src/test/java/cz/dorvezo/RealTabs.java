/*
 * Robolectric shadow classes, grouped for a test configuration that wants tabs to behave as on a
 * device. The Activity shadow changes two things: how an activity finds its parent, and how a
 * managed dialog is shown again. A further shadow makes the SDK sandbox check always answer false.
 * The four tab-related shadows declare no methods of their own, so only their inherited
 * Robolectric behaviour applies.
 */
package cz.dorvezo;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Host configuration: lets the framework's own TabHost code run, so tab activities really start; managed dialogs as on Android. */
@SuppressWarnings("deprecation")
public class RealTabs {
    @Implements(Activity.class)
    public static class RealActivity extends ShadowActivity {
        /**
         * When Robolectric's own record of the parent is null, the value comes from the framework
         * Activity's private mParent field. This lets a child activity started inside a tab still
         * find the activity that hosts it.
         */
        @Implementation
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
        }

        /** Like Android, prepares a managed dialog each time it is shown, not only when it is created. */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // A null dialog means this id has not been shown yet, so creation is left to the
            // inherited showDialog.
            Dialog dialog = getDialogById(id);
            if (dialog == null) {
                return super.showDialog(id, args);
            }
            // onPrepareDialog is protected, so it is called by reflection, with the same id and
            // args that the caller passed to showDialog.
            ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            dialog.show();
            // This matches Android, where a dialog that has been shown reports true.
            return true;
        }
    }

    /**
     * The class is named by a string because it is not part of the public SDK.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Every intent is treated as an ordinary activity intent, whatever the context or
            // intent.
            return false;
        }
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }
}
