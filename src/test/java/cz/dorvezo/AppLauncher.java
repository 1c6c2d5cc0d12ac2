package cz.dorvezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Util;

/**
 * The start command (mvn -q test -Dtest=AppLauncher): plays the Android system's part. It starts the
 * launcher activity (or -Dlauncher.activity=<class>, with -Dlauncher.uri=<data URI>), follows the
 * activities the app starts, and writes target/launcher/<n>-<Activity>.png with each view tree.
 * -Dlauncher.actions="set:username=alice@demo;set:password=secret;click:submit;back" acts as the user
 * on whatever screen is current (a view by id name, else by tag). -Dlauncher.extras="NAME=value;..."
 * adds string extras; -Dlauncher.account="<account>...</account>" saves that account in the engine first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private int mScreen = 0;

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
        for (String extra : System.getProperty("launcher.extras", "").split(";")) {
            if (!extra.isEmpty()) {
                intent.putExtra(extra.split("=", 2)[0], extra.split("=", 2)[1]);
            }
        }
        String account = System.getProperty("launcher.account", "");
        if (!account.isEmpty()) {
            SoftphoneApplication.start(null);
            System.out.println("== saved account " + Util.saveAccount(Xml.parse(account)));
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

    private void act(Activity activity, String action) {
        System.out.println("== " + action);
        String[] parts = action.split(":", 2);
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
        View decor = activity.getWindow().getDecorView();
        View view = root.findViewById(id) != null ? root.findViewById(id) : decor.findViewById(id);
        if (view == null) {
            view = root.findViewWithTag(target[0]) != null ? root.findViewWithTag(target[0]) : decor.findViewWithTag(target[0]);
        }
        if (parts[0].equals("set")) {
            ((TextView) view).setText(target[1]);
        } else {
            view.performClick();
        }
    }

    /** Lets the screen settle, records it, and moves on to each activity that it starts. */
    private Activity follow(Activity activity) throws Exception {
        while (true) {
            final Activity current = activity;
            Harness.settle(() -> org.robolectric.Shadows.shadowOf(current).peekNextStartedActivity() != null, 3000);
            record(activity);
            Intent next = Harness.nextStarted(activity);
            if (next == null || next.getComponent() == null || mScreen > 12) {
                return activity;
            }
            System.out.println("-> starts " + next);
            activity = Harness.launch(next);
        }
    }

    private void record(Activity activity) throws Exception {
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
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
