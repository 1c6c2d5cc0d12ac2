package cz.dorvezo.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;

/**
 * Text messages: whether they are on, and how many received ones are unread.
 */
public class SMSUtil {
    public static boolean isEnabled() {
        return SoftphoneApplication.sAppContext != null && SoftphoneApplication.sAppContext.sms.get();
    }

    /**
     * Counts the received messages newer than those the message list last showed, and shows the
     * count in the caption of the main screen's messages tab.
     */
    public static void updateNumberSMSUnread() {
        long seen = SoftphoneApplication.sInstance.getSharedPreferences("sms", Context.MODE_PRIVATE).getLong("seen", 0);
        int unread = 0;
        for (Instance.Message message : Instance.Messages.list()) {
            if (message.incoming && message.id > seen) {
                unread++;
            }
        }
        for (Activity activity : SoftphoneApplication.sInstance.mRunningActivities.getActivities()) {
            View tab = activity instanceof MainTabActivity ? ((MainTabActivity) activity).getTabView(MainTabActivity.sTabIndexSms) : null;
            if (tab != null) {
                String caption = activity.getString(R.string.sms);
                ((TextView) tab.findViewById(R.id.text)).setText(unread > 0 ? caption + " (" + unread + ")" : caption);
            }
        }
    }

    /** The list has shown every message up to this one. */
    public static void setSeen(long messageId) {
        SoftphoneApplication.sInstance.getSharedPreferences("sms", Context.MODE_PRIVATE).edit().putLong("seen", messageId).commit();
    }
}
