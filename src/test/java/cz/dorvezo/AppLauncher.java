package cz.dorvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import cz.dorvezo.softphone.theme.ui.ThemeBase;

/**
 * The start command (mvn -q test -Dtest=AppLauncher): plays the Android system's part. It starts the
 * launcher activity (or -Dlauncher.activity=<class>, with -Dlauncher.uri=<data URI>), follows the
 * activities the app starts, and writes target/launcher/<n>-<Activity>.png with each view tree.
 * -Dlauncher.actions="set:username=alice@demo;set:password=secret;click:submit;back" acts as the user
 * on whatever screen is current; "tab:<n>" taps the n-th tab, "menu:<id>" the item of the open popup menu,
 * "item:<list id>=<text>" the row showing the text, "touch:<id>=<y>" the view at that height, "done:<id>" the
 * keyboard's Done, "wait:<s>" lets s seconds pass. -Dlauncher.initialscreen="hardcodedCloudId=demo;..." gives
 * each screen, once started, an InitialScreen with those values of initialscreen.xml replaced.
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
        Activity activity = follow(launch(intent));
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
        if (parts[0].equals("tab")) {
            ((TabActivity) activity).getTabWidget().getChildTabViewAt(Integer.parseInt(parts[1])).performClick();
            return;
        }
        if (parts[0].equals("wait")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(parts[1])));
            return;
        }
        if (parts[0].equals("menu")) {
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            int item = activity.getResources().getIdentifier(parts[1], "id", activity.getPackageName());
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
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
        if (parts[0].equals("item")) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (Harness.tree(list.getAdapter().getView(i, null, list)).contains('"' + target[1] + '"')) {
                    list.performItemClick(null, i, i);
                    break;
                }
            }
        } else if (parts[0].equals("touch")) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, Float.parseFloat(target[1]), 0));
        } else if (parts[0].equals("done")) {
            ((TextView) view).onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else if (parts[0].equals("set")) {
            ((TextView) view).setText(target[1]);
        } else {
            view.performClick();
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        Activity activity = Harness.launch(intent);
        String values = System.getProperty("launcher.initialscreen", "");
        return activity instanceof ThemeBase && !values.isEmpty() ? Harness.initialScreen((ThemeBase) activity, values.split("[;=]")) : activity;
    }

    /** Lets the screen settle, records it, and moves on to each activity that it starts. */
    private Activity follow(Activity activity) throws Exception {
        while (true) {
            final Activity current = activity;
            final Intent[] started = new Intent[1];
            Harness.settle(() -> started[0] != null || (started[0] = Harness.nextStarted(current)) != null, 3000);
            record(activity);
            Intent next = started[0];
            if (next == null || next.getComponent() == null || mScreen > 12) {
                return activity;
            }
            System.out.println("-> starts " + next);
            activity = launch(next);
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
