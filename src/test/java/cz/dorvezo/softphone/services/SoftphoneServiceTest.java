/*
 * Checks the service lifecycle around the status notification. Creating the service loads the
 * library and posts "No accounts", and destroying it removes the notification. A second service,
 * created while a dialer activity is open, stops itself on onTaskRemoved. Only after one more
 * second of main-looper time is the app marked as exiting, the open activity finishing and the
 * service stopped.
 */
package cz.dorvezo.softphone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Util;

@RunWith(RobolectricTestRunner.class)
public class SoftphoneServiceTest {
    /**
     * Null when no status notification is posted, which the test uses to see it removed on
     * destroy.
     */
    private Notification status() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(SoftphoneApplication.NOTIFICATION_STATUS);
    }

    @Test
    public void serviceShowsTheStatusAndEndsTheAppWhenTheTaskIsRemoved() {
        ServiceController<SoftphoneService> first = Robolectric.buildService(SoftphoneService.class).create();
        assertNotNull(Instance.library);
        assertEquals("No accounts", shadowOf(status()).getContentText().toString());
        first.destroy();
        assertNull(status());

        Activity screen = Robolectric.buildActivity(DialerActivity.class).setup().get();
        SoftphoneService second = Robolectric.buildService(SoftphoneService.class).create().get();
        assertNotNull(status());
        second.onTaskRemoved(new Intent());
        assertTrue(shadowOf(second).isStoppedBySelf());
        // Right after onTaskRemoved the screen is still open; the app exit runs later on the main
        // looper.
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Util.isAppExit());
        assertTrue(screen.isFinishing());
        // A stop request for SoftphoneService itself is recorded as part of the exit.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(SoftphoneService.class.getName(), stopped.getComponent().getClassName());
    }
}
