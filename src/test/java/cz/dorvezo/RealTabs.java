package cz.dorvezo;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/** Host configuration: lets the framework's own TabHost code run, so tab activities really start. */
@SuppressWarnings("deprecation")
public class RealTabs {
    @Implements(Activity.class)
    public static class A extends ShadowActivity {
        @Implementation
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class X {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @Implements(TabHost.class)
    public static class H extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class S {
    }

    @Implements(TabActivity.class)
    public static class T extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class G extends ShadowActivity {
    }
}
