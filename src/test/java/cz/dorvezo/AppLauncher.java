package cz.dorvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

import cz.dorvezo.libsoftphone.Instance;

/**
 * The start command (mvn -q test -Dtest=AppLauncher): plays the Android system's part. It starts the
 * launcher activity (or -Dlauncher.activity=<class>, with -Dlauncher.uri=<data URI>), follows the
 * activities the app starts, and writes target/launcher/<n>-<Activity>.png with each view tree.
 * -Dlauncher.actions="set:username=alice@demo;set:password=secret;click:submit;back" acts as the user
 * on whatever screen is current; remote:incomingCall=1,+420777123456 plays the network's side and
 * tap:<id> taps the app's notification of that id.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private int mScreen = 0;
    private int mLogShown = 0;

    @Test
    public void run() throws Exception {
        Harness.startCloud();
        String name = System.getProperty("launcher.activity", "cz.dorvezo.softphone.theme.ui.ThemeRequestActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cz.dorvezo.gui.softphone", name);
        String uri = System.getProperty("launcher.uri", "");
        if (!uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName("cz.dorvezo.gui.softphone", name);
        }
        Activity activity = follow(Harness.launch(intent));
        for (String action : System.getProperty("launcher.actions", "").split(";")) {
            if (action.isEmpty()) {
                continue;
            }
            act(activity, action);
            activity = follow(activity);
        }
    }

    private void act(Activity activity, String action) throws Exception {
        System.out.println("== " + action);
        String[] parts = action.split(":", 2);
        if (parts[0].equals("remote")) {
            for (String event : parts[1].split("&")) {
                remote(event);
            }
            return;
        }
        if (parts[0].equals("tap")) {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            shadowOf(manager).getNotification(Integer.parseInt(parts[1])).contentIntent.send();
            return;
        }
        if (parts[0].equals("back") && Harness.shownDialog() != null) {
            Harness.shownDialog().onBackPressed();
            return;
        }
        if (parts[0].equals("back")) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        String[] target = parts[1].split("=", 2);
        Dialog dialog = Harness.shownDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        int id = activity.getResources().getIdentifier(target[0], "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(target[0], "id", "android");
        }
        View view = root.findViewById(id);
        if (view == null) {
            view = activity.getWindow().getDecorView().findViewById(id);
        }
        if (parts[0].equals("set")) {
            ((TextView) view).setText(target[1]);
        } else {
            view.performClick();
        }
    }

    /** remote:<method of Instance.Remote>=<arg>,<arg>: the network's side acts (several joined by '&'). */
    private void remote(String event) throws Exception {
        String[] target = event.split("=", 2);
        String[] args = target.length < 2 ? new String[0] : target[1].split(",", -1);
        for (Method method : Instance.Remote.class.getMethods()) {
            if (method.getName().equals(target[0]) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = method.getParameterTypes()[i] == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                }
                System.out.println("   " + target[0] + " -> " + method.invoke(null, values));
            }
        }
    }

    /** Lets the screen settle, records it, and moves on to each activity that it starts. */
    private Activity follow(Activity activity) throws Exception {
        while (true) {
            Harness.settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000);
            record(activity);
            Intent next = Harness.nextStarted(activity);
            if (next == null || next.getComponent() == null || mScreen > 12) {
                return activity;
            }
            System.out.println("-> starts " + next);
            activity = Harness.launch(next);
        }
    }

    /** Creates each service that the app started, as the system would. */
    private void startServices() throws Exception {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create();
            System.out.println("-> service " + service.getComponent().getShortClassName());
        }
    }

    private void record(Activity activity) throws Exception {
        startServices();
        String name = activity.getClass().getSimpleName();
        File dir = new File("target/launcher");
        View decor = activity.getWindow().getDecorView();
        mScreen++;
        Harness.screenshot(decor, new File(dir, mScreen + "-" + name + ".png"));
        System.out.println("== screen " + mScreen + ": " + name + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.print(Harness.tree(decor));
        Dialog dialog = Harness.shownDialog();
        if (dialog != null) {
            Harness.screenshot(dialog.getWindow().getDecorView(), new File(dir, mScreen + "-" + name + "-dialog.png"));
            System.out.println("-- dialog:");
            System.out.print(Harness.tree(dialog.getWindow().getDecorView()));
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("-- notification: " + shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText());
        }
        String log = Instance.library == null ? "" : Instance.System.getLog();
        for (String line : log.substring(mLogShown).split("\n")) {
            System.out.print(line.isEmpty() ? "" : "-- engine: " + line + "\n");
        }
        mLogShown = log.length();
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
