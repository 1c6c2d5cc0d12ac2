package cz.dorvezo.util;

import android.app.Activity;
import android.content.res.Resources;

import cz.dorvezo.softphone.SoftphoneApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's activities that are alive, each with its state: 0 created or stopped, 1 started (or
 * paused), 2 resumed.
 */
public class RunningActivities {
    private final Map<Activity, Integer> mActivities = new LinkedHashMap<Activity, Integer>();

    public synchronized void push(Activity activity) {
        mActivities.put(activity, 0);
    }

    public synchronized void activityChanged(Activity activity, int state) {
        mActivities.put(activity, state);
    }

    public synchronized void remove(Activity activity) {
        mActivities.remove(activity);
    }

    public synchronized int getState(Activity activity) {
        Integer state = mActivities.get(activity);
        return state == null ? -1 : state;
    }

    public synchronized List<Activity> getActivities() {
        return new ArrayList<Activity>(mActivities.keySet());
    }

    /**
     * Tells every activity that still shows another language than the app's that the language
     * changed, so that it recreates itself when resumed.
     */
    public void notifyLanguageChanged(boolean isLanguageChanged) {
        Locale locale = SoftphoneApplication.sInstance.mLocale;
        if (locale == null) {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        for (Activity activity : getActivities()) {
            if (activity instanceof SoftphoneActivityInterface
                    && !locale.equals(activity.getResources().getConfiguration().locale)) {
                ((SoftphoneActivityInterface) activity).notifyLanguageChanged(isLanguageChanged);
            }
        }
    }

    public void finishAll() {
        for (Activity activity : getActivities()) {
            activity.finish();
        }
    }
}
