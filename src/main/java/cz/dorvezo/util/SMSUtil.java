package cz.dorvezo.util;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * Text messages: whether they are on, and how many received ones are unread.
 */
public class SMSUtil {
    public static int sUnread = 0;

    public static boolean isEnabled() {
        return SoftphoneApplication.sAppContext != null && SoftphoneApplication.sAppContext.sms.get();
    }

    /** Counts the received messages newer than the last time the list was seen. */
    public static void updateNumberSMSUnread() {
        long seen = SoftphoneApplication.sInstance.getSharedPreferences("sms", 0).getLong("seen", 0);
        int unread = 0;
        for (Instance.Message message : Instance.Messages.list()) {
            if (message.incoming && message.id > seen) {
                unread++;
            }
        }
        sUnread = unread;
    }
}
