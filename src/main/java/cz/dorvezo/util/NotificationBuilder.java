package cz.dorvezo.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

/**
 * A one-line notification of the app; the id names it, so a second one of the same id replaces
 * the first.
 */
public class NotificationBuilder {
    private final String mId;
    private int mPriority;
    private int mText;

    public NotificationBuilder(String id) {
        mId = id;
    }

    public NotificationBuilder setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public NotificationBuilder setText(int stringRes) {
        mText = stringRes;
        return this;
    }

    public void show() {
        Context context = SoftphoneApplication.sInstance;
        Intent intent = new Intent(context, Settings.getMainTabActivity());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(mText))
                .setPriority(mPriority)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        SoftphoneApplication.sInstance.mNotificationManager.notify(mId, mId.hashCode(), builder.build());
    }
}
