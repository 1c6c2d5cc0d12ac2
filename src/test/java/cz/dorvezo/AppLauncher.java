package cz.dorvezo;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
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

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ui.ThemeBase;
import cz.dorvezo.util.Util;

/**
 * The start command (mvn -q test -Dtest=AppLauncher): plays the Android system's part. It starts the
 * launcher activity (or -Dlauncher.activity=<class>, with -Dlauncher.uri=<data URI>), follows the
 * activities the app starts, and writes target/launcher/<n>-<Activity>.png with each view tree.
 * -Dlauncher.actions="set:username=alice@demo;set:password=secret;click:submit;back" acts as the user
 * on whatever screen is current (also tap:<shown text>, menu:<item title of the open popup menu>,
 * notification:<id> taps the app's notification, wait:<ms> lets time pass, start:<class> starts an
 * activity, remote:incomingCall=1,+420777123456 plays the network's side);
 * -Dlauncher.action=<intent action> goes with the URI, -Dlauncher.text=<text> sends it as text/plain,
 * -Dlauncher.extras="NAME=value;..." adds string extras, -Dlauncher.account="<account>...</account>" saves
 * that account in the engine first; a view without an id is found by its tag. "item:<list id>=<text>" taps
 * the row showing the text, "touch:<id>=<y>" the view at that height, "done:<id>" the keyboard's Done.
 * -Dlauncher.initialscreen="hardcodedCloudId=demo;..." gives each screen, once started, an InitialScreen
 * with those values of initialscreen.xml replaced.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Screens recorded so far; it numbers the PNG files, and follow() stops chaining once it
     * exceeds 12.
     */
    private int mScreen = 0;
    /**
     * Paused screens under the current one, most recent first, as a task's back stack would hold
     * them.
     */
    private final Deque<Activity> mBehind = new ArrayDeque<>();
    /**
     * The activity alone cannot be moved through its lifecycle, so its controller is kept for
     * pause, resume and new intents.
     */
    private final Map<Activity, ActivityController<? extends Activity>> mControllers = new HashMap<>();
    /**
     * Each activity's launch intent, handed back as the request when its result goes to the screen
     * below.
     */
    private final Map<Activity, Intent> mIntents = new HashMap<>();
    /**
     * Set by a start: action; follow() takes it ahead of the shadows' started intents and clears
     * it.
     */
    private Intent mStarted;
    /**
     * Length of engine log already printed, so each record() prints only what was added since.
     */
    private int mLogShown = 0;
    /**
     * Class names of services created and not since stopped, so one is not created twice.
     */
    private final Set<String> mServices = new HashSet<>();

    @Test
    public void run() throws Exception {
        // The cloud and the contacts exist before any activity starts, so the first screen already
        // finds them.
        Harness.startCloud();
        Harness.deviceContacts();
        Harness.addContact("Alice Smith", "Acme", new byte[]{1}, "+420111222333", "alice@acme.test");
        Harness.addContact(null, "Bobcorp", null, "+420444555666");
        String name = System.getProperty("launcher.activity", "cz.dorvezo.softphone.theme.ui.ThemeRequestActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cz.dorvezo.gui.softphone", name);
        // Overrides stack: a URI replaces the launcher intent and text replaces either, so with
        // both set the URI is dropped; extras then go on whichever intent remains.
        String uri = System.getProperty("launcher.uri", "");
        if (!uri.isEmpty()) {
            intent = new Intent(System.getProperty("launcher.action", Intent.ACTION_VIEW), Uri.parse(uri))
                    .setClassName("cz.dorvezo.gui.softphone", name);
        }
        String text = System.getProperty("launcher.text", "");
        if (!text.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    .setClassName("cz.dorvezo.gui.softphone", name);
        }
        for (String extra : System.getProperty("launcher.extras", "").split(";")) {
            if (!extra.isEmpty()) {
                // Split at the first '=' only, e.g. "A=b=c" gives A → "b=c"; each entry needs an
                // '='.
                intent.putExtra(extra.split("=", 2)[0], extra.split("=", 2)[1]);
            }
        }
        String account = System.getProperty("launcher.account", "");
        if (!account.isEmpty()) {
            // The application is started here, ahead of any activity, because the account is saved
            // before the first screen launches.
            SoftphoneApplication.start(null);
            System.out.println("== saved account " + Util.saveAccount(Xml.parse(account)));
        }
        // The first screen and every activity it starts on its own are followed before any action
        // runs.
        Activity activity = follow(launch(intent));
        for (String action : System.getProperty("launcher.actions", "").split(";")) {
            // Checked first so that a process killed by the previous step ends the run.
            if (killed()) {
                return;
            }
            if (action.isEmpty()) {
                continue;
            }
            if (action.startsWith("notification:")) {
                // The id follows the 13-character "notification:" prefix.
                activity = follow(openNotification(activity, Integer.parseInt(action.substring(13))));
                continue;
            }
            act(activity, action);
            if (killed()) {
                // as on a device, nothing of the app runs on: the screen is recorded and the run ends
                record(activity);
                return;
            }
            // When the action finished the screen, the one beneath takes over and is followed in
            // turn.
            activity = follow(activity.isFinishing() && !mBehind.isEmpty() ? returnFrom(activity) : activity);
            // A screen that closed itself once the action took effect
            if (activity.isFinishing() && !mBehind.isEmpty()) {
                activity = follow(returnFrom(activity));
            }
        }
    }

    private static boolean killed() {
        return ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    /** A tap on the app's notification of that id: its intent goes to the current screen if it names it. */
    private Activity openNotification(Activity activity, int id) throws Exception {
        // The notification's content PendingIntent is unwrapped to the Intent it was made from.
        System.out.println("== notification:" + id);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();
        // The same class gets the intent through onNewIntent, as an activity already on top would;
        // otherwise the current screen is paused and stacked under the new one.
        if (activity.getClass().getName().equals(intent.getComponent().getClassName())) {
            mControllers.get(activity).newIntent(intent);
            return activity;
        }
        mControllers.get(activity).pause();
        mBehind.push(activity);
        return launch(intent);
    }

    private void act(Activity activity, String action) throws Exception {
        System.out.println("== " + action);
        // Split at the first ':' only, so values may contain ':', e.g. "set:user=a:b".
        String[] parts = action.split(":", 2);
        if (parts[0].equals("remote")) {
            // Several network events joined by '&' run in order before the screen is recorded
            // again.
            for (String event : parts[1].split("&")) {
                remote(event);
            }
            return;
        }
        if (parts[0].equals("back")) {
            // The key goes to the window in front: a shown dialog, else the activity.
            Dialog shown = Harness.shownDialog();
            // Both down and up are sent because the platform handles back when the key is
            // released.
            for (int keyAction : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent key = new KeyEvent(keyAction, KeyEvent.KEYCODE_BACK);
                if (shown != null) {
                    shown.dispatchKeyEvent(key);
                } else {
                    activity.dispatchKeyEvent(key);
                }
            }
            return;
        }
        if (parts[0].equals("wait")) {
            // Advances the looper clock so delayed posts fire, e.g. "wait:1500" lets
            // Util.terminate()'s 1000 ms runnable run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(parts[1])));
            return;
        }
        if (parts[0].equals("start")) {
            // Nothing starts yet: follow() picks this intent up after the action, as if the app
            // had started it.
            mStarted = new Intent().setClassName(activity, parts[1]);
            return;
        }
        // target[0] names the id or tag and target[1] holds any value after '='; "click:submit"
        // has no second part.
        String[] target = parts[1].split("=", 2);
        Dialog dialog = Harness.shownDialog();
        // A shown dialog covers the activity, so its window is searched first.
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (parts[0].equals("tap")) {
            View view = Harness.withText(root, parts[1]);
            if (view == null) {
                // The text may sit in the activity behind a shown dialog, so that window is tried
                // next.
                view = Harness.withText(activity.getWindow().getDecorView(), parts[1]);
            }
            // Climbs to the nearest ancestor with a click listener, as a touch would reach it,
            // e.g. a label inside a clickable row.
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
            return;
        }
        if (parts[0].equals("menu")) {
            Harness.chooseMenuItem(parts[1]);
            return;
        }
        // The name is looked up in the app's package, then among the platform's own ids.
        int id = activity.getResources().getIdentifier(target[0], "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(target[0], "id", "android");
        }
        View decor = activity.getWindow().getDecorView();
        // The front window is searched first, then the activity's window.
        View view = root.findViewById(id) != null ? root.findViewById(id) : decor.findViewById(id);
        if (view == null && activity instanceof TabActivity) {
            // the current tab's screen: a window of its own, which findViewById does not enter
            view = ((TabActivity) activity).getCurrentActivity().findViewById(id);
        }
        if (view == null) {
            // A view without an id is found by a tag equal to the same name.
            view = root.findViewWithTag(target[0]) != null ? root.findViewWithTag(target[0]) : decor.findViewWithTag(target[0]);
        }
        if (parts[0].equals("item")) {
            ListView list = (ListView) view;
            // Each row is rendered afresh through the adapter and matched on its printed tree,
            // where texts appear quoted; only the first matching row is clicked.
            for (int i = 0; i < list.getCount(); i++) {
                if (Harness.tree(list.getAdapter().getView(i, null, list)).contains('"' + target[1] + '"')) {
                    list.performItemClick(null, i, i);
                    break;
                }
            }
        } else if (parts[0].equals("touch")) {
            // A single down event at x = 0 and the given y, e.g. "touch:dialpad=120" presses the
            // view 120 px from its top.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, Float.parseFloat(target[1]), 0));
        } else if (parts[0].equals("done")) {
            ((TextView) view).onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else if (parts[0].equals("set")) {
            ((TextView) view).setText(target[1]);
        } else {
            // Any other verb, such as click, clicks the found view.
            view.performClick();
        }
    }

    /** remote:<method of Instance.Remote>=<arg>,<arg>: the network's side acts (several joined by '&'). */
    private void remote(String event) throws Exception {
        String[] target = event.split("=", 2);
        // Split with limit -1 so empty trailing arguments survive, e.g. "a," gives two arguments;
        // no '=' means none.
        String[] args = target.length < 2 ? new String[0] : target[1].split(",", -1);
        for (Method method : Instance.Remote.class.getMethods()) {
            // Every public method with that name and argument count is invoked, overloads
            // included.
            if (method.getName().equals(target[0]) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // Only boolean and long parameters are converted; every other parameter gets
                    // the raw string, e.g. "1" becomes 1L for a long.
                    values[i] = type == boolean.class ? Boolean.valueOf(args[i]) : type == long.class ? Long.valueOf(args[i]) : args[i];
                }
                // The methods are static, so the target object is null.
                System.out.println("   " + target[0] + " -> " + method.invoke(null, values));
            }
        }
    }

    /** Creates each service that the app started, as the system would. */
    private void startServices() throws Exception {
        Intent service;
        // Stopped services are drained first, so a service stopped and started again since the
        // last record is created anew.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            mServices.remove(service.getComponent().getClassName());
        }
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // A service that runs already is not created again.
            if (mServices.add(service.getComponent().getClassName())) {
                // Only create() runs on the new service; no start command is delivered here.
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create();
                System.out.println("-> service " + service.getComponent().getShortClassName());
            }
        }
    }

    /** Lets the screen settle, records it, and moves on to each activity that it starts. */
    private Activity follow(Activity activity) throws Exception {
        while (true) {
            final Activity current = activity;
            // An array so that the lambda can store the intent it finds; a pending start: action
            // wins over the shadows.
            final Intent[] started = {mStarted};
            mStarted = null;
            // Up to 3 s of real time for the looper to run until a started activity shows up.
            Harness.settle(() -> started[0] != null || (started[0] = Harness.nextStarted(current)) != null, 3000);
            record(activity);
            Intent next = started[0];
            // Stops when nothing was started, the intent names no component, more than 12 screens
            // were recorded, or the process was killed.
            if (next == null || next.getComponent() == null || mScreen > 12 || killed()) {
                return activity;
            }
            System.out.println("-> starts " + next);
            mControllers.get(activity).pause();
            mBehind.push(activity);
            activity = launch(next);
        }
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and becoming visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        mControllers.put(controller.get(), controller);
        mIntents.put(controller.get(), intent);
        String values = System.getProperty("launcher.initialscreen", "");
        if (controller.get() instanceof ThemeBase && !values.isEmpty()) {
            // "a=1;b=2" splits on both separators into a, 1, b, 2, the name-value pairs that
            // initialScreen reads; they are set after setup() has run.
            Harness.initialScreen((ThemeBase) controller.get(), values.split("[;=]"));
        }
        return controller.get();
    }

    /** Back on the screen below the finished one, which gets its result, if it asked for one, and resumes. */
    private Activity returnFrom(Activity finished) {
        Activity previous = mBehind.pop();
        // Screens that finished in the meantime are skipped.
        while (previous.isFinishing() && !mBehind.isEmpty()) {
            previous = mBehind.pop();
        }
        System.out.println("<- back to " + previous.getClass().getSimpleName());
        try {
            // Robolectric looks up the request code by the finished screen's launch intent and
            // throws when there is none.
            shadowOf(previous).receiveResult(mIntents.get(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException e) {
            // not started for a result
        }
        mControllers.get(previous).resume();
        return previous;
    }

    private void record(Activity activity) throws Exception {
        // Services started while the screen settled exist before the trace is printed.
        startServices();
        String name = activity.getClass().getSimpleName();
        File dir = new File("target/launcher");
        View decor = activity.getWindow().getDecorView();
        // Incremented first, so numbering starts at 1 and the PNGs and printed headers agree.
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
        if (killed()) {
            System.out.println("-- the app's process was killed");
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            System.out.println("-- popup menu:");
            for (int i = 0; i < popup.getMenu().size(); i++) {
                System.out.println("  " + popup.getMenu().getItem(i).getTitle());
            }
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("-- notification: " + shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText());
        }
        // Slicing from mLogShown prints only text added since the last record; the engine log is
        // read only when the library is loaded.
        String log = Instance.library == null ? "" : Instance.System.getLog();
        for (String line : log.substring(mLogShown).split("\n")) {
            System.out.print(line.isEmpty() ? "" : "-- engine: " + line + "\n");
        }
        mLogShown = log.length();
        // The latest toast is printed on every record, including one already printed earlier.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
