// Stand-in for the softphone engine SDK (not the maker's code): the one Java entry that the native
// stand-in (stubs/jni/softphone.c) forwards every native method of the app's classes to. The
// method name carries the native return type: V void, S String, Z boolean, I int, X Xml.
package cz.dorvezo.libsoftphone;

import android.Manifest;
import android.content.pm.PackageManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.data.Network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Routes each engine call by the name after its first two characters, the first character choosing
 * the return type. Any name not handled is answered from the Xml given to init for the same
 * object, held weakly: a getter reads the child named after it, so getBgColor reads bgColor as an
 * Xml, boolean, int or string. extProvRequest posts the username and password to extProvUrl on a
 * new thread, then hands an error or a clone of the account merged with the answer to
 * extProvRequestCallback on the main handler. The address book reads in steps of count, iterate,
 * then one getAvatar per contact with an avatar, with collect storing values and commit moving to
 * the next step. A change during a read triggers one more full read after it ends, and avatar
 * bytes are keyed by their SHA-1 hex.
 */
public class Native {
    private static final Map<Object, Xml> sInitialScreens = new WeakHashMap<>();

    public static Object call(String method, Object self, Object arg) {
        char type = method.charAt(0);
        String name = method.substring(2);
        switch (name) {
            case "init":
                sInitialScreens.put(self, (Xml) arg);
                return null;
            case "needsExternalProvisioning":
                return !((Xml) arg).getChildValue("extProvUrl").isEmpty();
            case "extProvRequest":
                return extProvRequest(self, (Xml) arg);
            case "onChange":
                readAddressBook();
                return null;
            case "collect":
                collect(arg);
                return null;
            case "commit":
                commit();
                return null;
            case "hash":
                return hash((byte[]) arg);
            default:
                return initialScreenValue(type, name, sInitialScreens.get(self));
        }
    }

    /** An InitialScreen getter reads the child named after it: getBgColor -> <bgColor>. */
    private static Object initialScreenValue(char type, String getter, Xml screen) {
        String key = getter.replaceFirst("^(get|is)", "");
        key = Character.toLowerCase(key.charAt(0)) + key.substring(1);
        if (type == 'X') {
            return screen == null ? null : screen.getChild(key);
        }
        String value = screen == null ? "" : screen.getChildValue(key).trim();
        if (type == 'Z') {
            return "1".equals(value) || "true".equals(value);
        }
        if (type == 'I') {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        }
        return value;
    }

    // ---- external provisioning of an account (AccountFormActivity) ----

    /** Fetches the account from its extProvUrl; the answer goes to extProvRequestCallback. */
    private static boolean extProvRequest(final Object form, final Xml account) {
        final String url = account.getChildValue("extProvUrl");
        if (url.isEmpty() || Instance.System.getCurrentNetwork() == Network.None) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                Xml result = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    String body = "username=" + URLEncoder.encode(account.getChildValue("username"), "UTF-8")
                            + "&password=" + URLEncoder.encode(account.getChildValue("password"), "UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                    Xml answer = code == 200 ? Xml.parse(text) : null;
                    if (answer == null) {
                        error = text.isEmpty() ? "HTTP " + code : text;
                    } else {
                        result = account.clone();
                        for (Xml child : answer.getChildren()) {
                            result.replaceChild(child);
                        }
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                Instance.log("EXTPROV " + url + " -> " + (error == null ? "ok" : error));
                final String finalError = error;
                final Xml finalResult = result;
                AndroidUtil.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        invoke(form, "extProvRequestCallback", finalError, finalResult);
                    }
                });
            }
        }).start();
        return true;
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** Calls a method of the app's object the way native code does, whatever its access. */
    private static Object invoke(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    // ---- the address book, read through AddressBook.Source the way the native engine does ----

    private enum Step { Count, Iterate, Avatar }

    private static Object sSource;
    private static Step sStep;
    private static boolean sDirty;
    private static final ArrayDeque<String> sAvatars = new ArrayDeque<>();

    /** Starts watching and reading the device's contacts, when the app may read them. */
    static void startAddressBook() {
        sSource = null;
        sStep = null;
        sAvatars.clear();
        if (Instance.sContext.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            java.lang.reflect.Constructor<?> observer = Class.forName("cz.dorvezo.internal.AddressBook$Observer").getDeclaredConstructor();
            observer.setAccessible(true);
            observer.newInstance();
            java.lang.reflect.Constructor<?> source = Class.forName("cz.dorvezo.internal.AddressBook$Source").getDeclaredConstructor();
            source.setAccessible(true);
            sSource = source.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        readAddressBook();
    }

    /** Count, then iterate, then fetch the avatars; a change meanwhile reads again afterwards. */
    private static void readAddressBook() {
        if (sSource == null) {
            return;
        }
        if (sStep != null) {
            sDirty = true;
            return;
        }
        sDirty = false;
        sStep = Step.Count;
        invoke(sSource, "count");
    }

    private static synchronized void collect(Object value) {
        if (value instanceof byte[]) {
            Instance.Contacts.sAvatarBytes.put(hash((byte[]) value), (byte[]) value);
        } else if (sStep == Step.Count) {
            Instance.Contacts.sCount = ((Json.Dict) value).get("count").asLong();
        } else {
            Instance.Contacts.sCollecting.add((Json.Dict) value);
        }
    }

    private static synchronized void commit() {
        if (sStep == Step.Count) {
            Instance.Contacts.sCollecting = new java.util.ArrayList<>();
            sStep = Step.Iterate;
            invoke(sSource, "iterate");
            return;
        }
        if (sStep == Step.Iterate) {
            Instance.Contacts.sContacts = Instance.Contacts.sCollecting;
            Instance.log("ADDRESSBOOK " + Instance.Contacts.sContacts.size() + " contacts");
            for (Json.Dict contact : Instance.Contacts.sContacts) {
                if (contact.containsKey("avatar")) {
                    sAvatars.add(contact.get("contactId").asString());
                }
            }
            Instance.tell(new Instance.Event() {
                public void run(Observer o) {
                    o.onSmartContactsChanged();
                }
            });
        }
        if (!sAvatars.isEmpty()) {
            sStep = Step.Avatar;
            invoke(sSource, "getAvatar", sAvatars.poll());
            return;
        }
        sStep = null;
        if (sDirty) {
            readAddressBook();
        }
    }

    static String hash(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
