/*
 * Android service that starts the softphone application core when it is created and refreshes its
 * notification. It hands bound clients a direct reference to itself through a local binder, and
 * shuts the app down when the user removes its task.
 */
package cz.dorvezo.softphone.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Util;

public final class SoftphoneService extends Service { 

    private static final Log.Tag TAG = new Log.Tag(SoftphoneService.class);

    private final IBinder mBinder = new Binder();

    /**
     * Local binder, so only callers in the same process can cast it and call getService.
     */
    public class Binder extends android.os.Binder {
        public SoftphoneService getService() {
            return SoftphoneService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        SoftphoneApplication.start(null);
        // Update notification
        SoftphoneApplication.sInstance.updateNotification();
    }

    @Override
    public void onDestroy() {
        Log.info(TAG, "onDestory Called!");
        SoftphoneApplication.sInstance.setNotificationEnabled(false);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.info(TAG, "Termination requested");
        // Terminates the app before stopping the service, so removing the task ends both.
        Util.terminate();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

}
