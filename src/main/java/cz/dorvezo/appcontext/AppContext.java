/*
 * Keeps the app's settings as typed Setting objects, each entered by name in a map in the order
 * the fields are declared, together with the hooks that a build can override: screen tracking
 * (here only logged), the licence-agreement check, registration labels, account templates and the
 * transforms of an account before and after editing. Each setting field is created through
 * setting(), so getSetting and getSettings see every field declared here. replaceUrlParameters is
 * a static helper that fills {name} placeholders in a URL from an account's children.
 */
package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import cz.dorvezo.account.AccountTemplate;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.ui.EulaActivity;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's settings (defaults in code, values in preferences) and the account rules of a build.
 */
public class AppContext {
    private static final Log.Tag TAG = new Log.Tag(AppContext.class);
    /**
     * A LinkedHashMap keeps the order in which the fields below are initialised, so getSettings
     * returns them in declaration order; a second setting of the same name would replace the first
     * in the map, while both fields would remain.
     */
    private final Map<String, Setting<?>> mSettings = new LinkedHashMap<String, Setting<?>>();

    /**
     * Field initialisers run in textual order when the object is built, and each one registers
     * itself in mSettings, so mSettings must be declared above them or it would still be null
     * here.
     */
    public final Setting<String> theme = setting("theme", "");
    public final Setting<String> customTabTitle = setting("customTabTitle", "Browser");
    public final Setting<String> tabOrder = setting("tabOrder", "qd,history,keypad,contacts,messages,browser");
    /**
     * The type of the default (an Integer here) decides how Setting reads, writes and parses the
     * value, so a default must keep its literal type, such as 0 rather than "0".
     */
    public final Setting<Integer> missedCount = setting("missedCount", 0);
    public final Setting<String> defaultUriDialAction = setting("defaultUriDialAction", "");
    public final Setting<Boolean> readyForRelease = setting("readyForRelease", true);
    public final Setting<Boolean> writeToNativeHistory = setting("writeToNativeHistory", false);
    public final Setting<String> customTabUrl = setting("customTabUrl", "");
    public final Setting<Integer> maxAccounts = setting("maxAccounts", 0);
    public final Setting<Boolean> trafficLogging = setting("trafficLogging", false);
    public final Setting<String> allCodecs = setting("allCodecs", "opus,g722,pcmu,pcma,gsm");
    public final Setting<String> incomingCallsMode = setting("incomingCallsMode", "on");
    public final Setting<Integer> maxCalls = setting("maxCalls", 0);
    public final Setting<Boolean> sms = setting("sms", true);
    public final Setting<String> defaultCountry = setting("defaultCountry", "");
    public final Setting<String> eula = setting("eula", "");
    public final Setting<Boolean> eulaAccepted = setting("eulaAccepted", false);

    public boolean mGcmSuccessfullyRegistered = false;

    /**
     * The base tracking only writes each screen change to the log.
     */
    private final Tracking mTracking = new Tracking() {
        @Override
        public void trackScreenAppear(String screenName) {
            Log.info(TAG, "Screen appears: %s", screenName);
        }

        @Override
        public void trackScreenDisappear(String screenName) {
            Log.info(TAG, "Screen disappears: %s", screenName);
        }
    };

    /**
     * The field and the map share the same Setting object, so a value set through either is seen
     * by both.
     */
    private <T> Setting<T> setting(String name, T defaultValue) {
        Setting<T> setting = new Setting<T>(name, defaultValue);
        mSettings.put(name, setting);
        return setting;
    }

    /** The setting of that name, or null. */
    public Setting<?> getSetting(String name) {
        return mSettings.get(name);
    }

    public Iterable<Setting<?>> getSettings() {
        return mSettings.values();
    }

    public Tracking tracking() {
        return mTracking;
    }

    /** The licence agreement that the provisioning gives (the eula setting), until the user agrees. */
    public EulaManagement eulaManagement() {
        return new EulaManagement() {
            @Override
            public boolean showEula() {
                // An empty eula text, which is the default, never shows the agreement, whatever
                // eulaAccepted holds.
                return !eula.get().isEmpty() && !eulaAccepted.get();
            }

            @Override
            public Intent getEulaActivityIntent(Context context) {
                return new Intent(context, EulaActivity.class);
            }
        };
    }

    public int getRegistrationStateLabel(Xml account, RegistrationState state) {
        return Softphone.getDefaultRegistrationStateLabel(account, state);
    }

    public AccountTemplate templateFromString(String template) {
        return AccountTemplate.fromString(template);
    }

    /** The template that the account carries, base64-encoded, in its "template" child, or null. */
    public AccountTemplate getAccountSpecificTemplate(Xml account) {
        // Empty means no template. The text is decoded as UTF-8 to match
        // base64EncodedTemplateSource; DEFAULT decoding also accepts input with line breaks, and
        // text that is not valid base64 makes Base64.decode throw.
        String template = account.getChildValue("template");
        return template.isEmpty() ? null : AccountTemplate.fromString(new String(Base64.decode(template, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    public AccountTemplate getDefaultAccountTemplate() {
        return AccountTemplate.getDefault();
    }

    public Xml newAccountDefault() {
        return new Xml("account");
    }

    public Xml transformAccountBeforeEdit(Xml account) {
        return account;
    }

    public Xml transformAccountAfterEdit(Xml account) {
        return account;
    }

    /** Replaces each {name} in the URL with the account's child of that name, URL-encoded. */
    public static String replaceUrlParameters(String url, Xml account) {
        // With no URL or no account the URL is returned as it is, so null stays null.
        if (url == null || account == null) {
            return url;
        }
        // Only letters, digits and underscores form a name, so "{a-b}" stays in the text as it is.
        // For example "?u={username}" with username "j doe" becomes "?u=j%20doe".
        Matcher matcher = Pattern.compile("\\{([A-Za-z0-9_]+)\\}").matcher(url);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // appendReplacement treats "$" and "\" as special, so the encoded value is quoted to
            // be inserted literally.
            matcher.appendReplacement(result, Matcher.quoteReplacement(Uri.encode(account.getChildValue(matcher.group(1)))));
        }
        // Copies the text after the last placeholder; without it the tail of the URL would be
        // lost.
        matcher.appendTail(result);
        return result.toString();
    }
}
