// Stand-in for the softphone engine SDK (not the maker's code). A whole VoIP engine is not rebuilt:
// this keeps accounts (persisted in the app's files), the default account, registration states,
// calls and their history, messages, certificate exceptions and the address book, and tells the
// Observer when they change. Remote is the network's part: a run uses it to play the other side.
package cz.dorvezo.libsoftphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Instance {
    /** Set once the engine runs. */
    public static Object library;
    public static final Preferences preferences = new Preferences();

    static Context sContext;
    static Observer sObserver;
    private static final StringBuilder sLog = new StringBuilder();

    public static class Preference {
        private final String mName;
        private final String mDefault;

        Preference(String name, String defaultValue) {
            mName = name;
            mDefault = defaultValue;
        }

        public String get() {
            return sContext == null ? mDefault : prefs().getString(mName, mDefault);
        }

        public void set(String value) {
            prefs().edit().putString(mName, value).commit();
        }
    }

    public static class Preferences {
        /** "on" = calls over Wi-Fi only. */
        public final Preference networkUse = new Preference("networkUse", "off");
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences("engine", Context.MODE_PRIVATE);
    }

    /**
     * Starts the engine once for the application: loads the accounts and registers them, watches
     * the network. Another application (a new process) starts with a fresh engine.
     */
    public static synchronized void start(Context context, Observer observer) {
        sObserver = observer;
        if (library != null && sContext == context.getApplicationContext()) {
            return;
        }
        sContext = context.getApplicationContext();
        library = "softphone";
        Registration.sStates.clear();
        Registration.sPushToken = null;
        Audio.sRoute = AudioRoute.Receiver;
        Calls.sCalls.clear();
        Calls.sHistory.clear();
        Messages.sMessages.clear();
        Contacts.sContacts = new ArrayList<>();
        Registration.load();
        sContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                final Network network = System.getCurrentNetwork();
                tell(new Event() {
                    public void run(Observer o) {
                        o.onNetworkChangeDetected(network);
                    }
                });
                Registration.registerAll();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Registration.registerAll();
        Contacts.start();
    }

    interface Event {
        void run(Observer observer);
    }

    /** Observer calls arrive on the main thread, after the change that caused them. */
    static void tell(final Event event) {
        AndroidUtil.handler.post(new Runnable() {
            @Override
            public void run() {
                if (sObserver != null) {
                    event.run(sObserver);
                }
            }
        });
    }

    static void log(String line) {
        synchronized (sLog) {
            sLog.append(line).append('\n');
        }
    }

    public static class System {
        public static Network getCurrentNetwork() {
            ConnectivityManager manager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return Network.None;
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? Network.WiFi : Network.Mobile;
        }

        /** The engine's protocol log (what SIP would have sent and received). */
        public static String getLog() {
            synchronized (sLog) {
                return sLog.toString();
            }
        }
    }

    public static class Settings {
        public static void flushChanges() {
            Registration.save();
        }
    }

    public static class Registration {
        private static Xml sAccounts = new Xml("accounts");
        private static final Map<String, RegistrationState> sStates = new LinkedHashMap<>();
        private static String sPushToken;

        private static File file() {
            return new File(sContext.getFilesDir(), "accounts.xml");
        }

        static void load() {
            try {
                Xml xml = Xml.parse(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
                if (xml != null) {
                    sAccounts = xml;
                }
            } catch (Exception e) {
                sAccounts = new Xml("accounts");
            }
        }

        static void save() {
            try (FileOutputStream out = new FileOutputStream(file())) {
                out.write(sAccounts.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                log("cannot save accounts: " + e);
            }
        }

        /** Each enabled account registers while there is a network for it; the others do not. */
        static void registerAll() {
            Network network = System.getCurrentNetwork();
            for (Xml account : sAccounts.getChildren()) {
                final String id = account.getAttribute("id");
                RegistrationState state = account.hasAttribute("disabled", "1") ? RegistrationState.NotRegistered
                        : network == Network.None ? RegistrationState.NotRegistered : RegistrationState.Registered;
                if (sStates.put(id, state) != state) {
                    log("REGISTER " + account.getChildValue("username") + "@" + account.getChildValue("host") + " -> " + state);
                    tell(new Event() {
                        public void run(Observer o) {
                            o.onRegistrationStateChanged(id);
                        }
                    });
                }
            }
        }

        public static int getAccountCount() {
            return sAccounts.getChildren().length;
        }

        public static Xml getAccount(int index) {
            return sAccounts.getChildren()[index];
        }

        public static String getAccountId(int index) {
            return getAccount(index).getAttribute("id");
        }

        public static int[] getEnabledAccounts() {
            Xml[] accounts = sAccounts.getChildren();
            List<Integer> enabled = new ArrayList<>();
            for (int i = 0; i < accounts.length; i++) {
                if (!accounts[i].hasAttribute("disabled", "1")) {
                    enabled.add(i);
                }
            }
            int[] result = new int[enabled.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = enabled.get(i);
            }
            return result;
        }

        public static Xml findAccount(String account) {
            for (Xml xml : sAccounts.getChildren()) {
                if (xml.hasAttribute("id", String.valueOf(account))) {
                    return xml;
                }
            }
            return null;
        }

        /** Stores the account (a new one gets an id) and registers it; returns its id. */
        public static String saveAccount(Xml account) {
            Xml copy = account.clone();
            String id = copy.getAttribute("id");
            if (id == null || findAccount(id) == null) {
                int next = 1;
                while (findAccount(String.valueOf(next)) != null) {
                    next++;
                }
                id = String.valueOf(next);
                copy.setAttribute("id", id);
                sAccounts.addChild(copy);
            } else {
                Xml[] accounts = sAccounts.getChildren();
                sAccounts = new Xml("accounts");
                for (Xml xml : accounts) {
                    sAccounts.addChild(xml.hasAttribute("id", id) ? copy : xml);
                }
            }
            if (getDefaultAccount() == null) {
                setDefaultAccount(id);
            }
            save();
            registerAll();
            return id;
        }

        public static void deleteAccount(String id) {
            Xml[] accounts = sAccounts.getChildren();
            Xml kept = new Xml("accounts");
            for (Xml xml : accounts) {
                if (!xml.hasAttribute("id", String.valueOf(id))) {
                    kept.addChild(xml);
                }
            }
            String defaultAccount = sAccounts.getAttribute("default");
            if (defaultAccount != null && !defaultAccount.equals(id)) {
                kept.setAttribute("default", defaultAccount);
            }
            sAccounts = kept;
            sStates.remove(id);
            log("UNREGISTER account " + id);
            save();
        }

        public static String getDefaultAccount() {
            return sAccounts.getAttribute("default");
        }

        public static void setDefaultAccount(String accountId) {
            sAccounts.setAttribute("default", accountId);
            save();
        }

        public static RegistrationState getRegistrationState(String account) {
            RegistrationState state = sStates.get(account);
            return state == null ? RegistrationState.None : state;
        }

        /** A web callback needs the account's web callback address. */
        public static boolean isWebCallbackPossible(Xml account) {
            return !account.getChildValue("webCallbackUrl").isEmpty();
        }

        public static ModificationProps priorityForKey(Xml account, String key) {
            ModificationProps props = new ModificationProps();
            Xml child = account.getChild(key);
            if (child != null && child.getAttribute("priority") != null) {
                props.priority = Integer.parseInt(child.getAttribute("priority"));
            }
            return props;
        }

        /** Writes the value unless a higher priority set it before. */
        public static void updateAccountWithPriority(Xml account, String key, String value, ModificationProps priority) {
            if (!priority.ge(priorityForKey(account, key))) {
                return;
            }
            account.setChildValue(key, value);
            account.getChild(key).setAttribute("priority", String.valueOf(priority.priority));
        }

        /** The incoming calls mode: "auto", "push", "on" or "off"; its priority goes to outPriority. */
        public static String getIncomingCallsSingleValue(Xml account, ModificationProps outPriority) {
            outPriority.priority = priorityForKey(account, "incomingMode").priority;
            String value = account.getChildValue("incomingMode");
            return value.isEmpty() ? "auto" : value;
        }

        public static void setupIncomingCallsFromSingleValue(String value, Xml account, ModificationProps priority) {
            updateAccountWithPriority(account, "incomingMode", value, priority);
        }

        public static void setPushToken(String token) {
            sPushToken = token;
        }

        /** Asks the push service for a test push; it arrives a little later through the Observer. */
        public static void schedulePushTest(final String accountId) {
            Xml account = findAccount(accountId);
            final PushTestScheduleResult result = sPushToken == null ? PushTestScheduleResult.NotRegistered
                    : account == null || !"push".equals(getIncomingCallsSingleValue(account, new ModificationProps()))
                    ? PushTestScheduleResult.PushDisabled : PushTestScheduleResult.Success;
            log("PUSH TEST " + accountId + " -> " + result);
            tell(new Event() {
                public void run(Observer o) {
                    o.onPushTestScheduled(accountId, result);
                }
            });
            if (result == PushTestScheduleResult.Success) {
                AndroidUtil.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Remote.pushArrived(accountId);
                    }
                }, 2000);
            }
        }
    }

    static class CallData {
        String account;
        Callee callee;
        Call.State state;
        Call.History.Direction direction;
        long start = java.lang.System.currentTimeMillis();
        long established;
        Call.History.Record record;
        final Call.HoldStates hold = new Call.HoldStates();
        String transferTarget;
        String media;
        int rating;
    }

    public static class Calls {
        static final Map<String, CallData> sCalls = new LinkedHashMap<>();
        static final List<Call.History.Record> sHistory = new ArrayList<>();
        private static int sNextId = 1;

        static String add(String account, String number, Call.State state, Call.History.Direction direction) {
            CallData data = new CallData();
            data.account = account;
            data.callee = new Callee(number);
            data.state = state;
            data.direction = direction;
            String call = "call" + sNextId++;
            sCalls.put(call, data);
            log((direction == Call.History.Direction.Outgoing ? "INVITE " : "INVITE from ") + number + " (" + call + ")");
            changed(call);
            repositoryChanged();
            return call;
        }

        /** Places a call from the account to the number; returns the call id. A "gsm" account
         *  hands the number to the device's dialer instead (no call id). */
        public static String dial(final String account, final String number) {
            Xml xml = Registration.findAccount(account);
            if (xml != null && xml.hasAttribute("type", "gsm")) {
                log("GSM dial " + number);
                tell(new Event() {
                    public void run(Observer o) {
                        o.onGsmDirectDial(account, number);
                    }
                });
                return null;
            }
            return add(account, number, Call.State.Trying, Call.History.Direction.Outgoing);
        }

        /** Hangs up from this side. */
        public static void hangup(String call) {
            setState(call, Call.State.Terminated);
        }

        /** Answers a ringing incoming call. */
        public static void answer(String call) {
            CallData data = sCalls.get(call);
            if (data != null && data.state == Call.State.Ringing && data.direction == Call.History.Direction.Incoming) {
                setState(call, Call.State.Established);
            }
        }

        public static boolean isIncoming(String call) {
            CallData data = sCalls.get(call);
            return data != null && data.direction == Call.History.Direction.Incoming;
        }

        public static Callee getCallee(String call) {
            CallData data = sCalls.get(call);
            return data == null ? null : data.callee;
        }

        /** What the other side last reported of the call's media, or null. */
        public static String getMediaStatus(String call) {
            CallData data = sCalls.get(call);
            return data == null ? null : data.media;
        }

        /** The user's rating of the call (1 to 5), sent to the provider. */
        public static void rateCall(String call, int rating) {
            CallData data = sCalls.get(call);
            if (data != null) {
                data.rating = rating;
                log("rating " + call + ": " + rating);
            }
        }

        static void setState(String call, Call.State state) {
            CallData data = sCalls.get(call);
            if (data == null || data.record != null) {
                return;
            }
            data.state = state;
            if (state == Call.State.Established) {
                data.established = java.lang.System.currentTimeMillis();
            } else if (state != Call.State.Trying && state != Call.State.Ringing) {
                Call.History.Record record = new Call.History.Record();
                record.id = sHistory.size() + 1;
                record.date = data.start;
                record.callee = data.callee;
                record.title = data.callee.humanReadable();
                record.direction = data.direction;
                record.duration = data.established == 0 ? 0 : (java.lang.System.currentTimeMillis() - data.established) / 1000;
                record.result = state == Call.State.IncomingMissed ? Call.History.Result.Missed
                        : state == Call.State.IncomingRejected ? Call.History.Result.Rejected
                        : state == Call.State.Busy ? Call.History.Result.Busy : Call.History.Result.Answered;
                data.record = record;
                sHistory.add(record);
            }
            log("call " + call + " -> " + state);
            changed(call);
        }

        static void changed(final String call) {
            tell(new Event() {
                public void run(Observer o) {
                    o.onCallStateChanged(call);
                }
            });
        }

        static void repositoryChanged() {
            tell(new Event() {
                public void run(Observer o) {
                    o.onCallRepositoryChanged();
                }
            });
        }

        public static List<Call.History.Record> getHistory() {
            return new ArrayList<>(sHistory);
        }

        public static void rejectIncomingCall(String call, boolean busy) {
            setState(call, busy ? Call.State.Busy : Call.State.IncomingRejected);
        }

        public static int getNonTerminalCallCount() {
            int count = 0;
            for (CallData data : sCalls.values()) {
                if (data.record == null) {
                    count++;
                }
            }
            return count;
        }

        /** Every call is a group of its own. */
        public static int getGroupCount() {
            return sCalls.size();
        }

        public static String getGroup(int index) {
            return new ArrayList<>(sCalls.keySet()).get(index);
        }

        public static int getGroupSize(String group) {
            return sCalls.containsKey(group) ? 1 : 0;
        }

        public static String getCallFromGroup(String group, int index) {
            return group;
        }

        public static Call.State getCallState(String call) {
            CallData data = sCalls.get(call);
            return data == null ? Call.State.Terminated : data.state;
        }

        public static Call.History.Record getHistoryRecord(String call) {
            CallData data = sCalls.get(call);
            return data == null ? null : data.record;
        }

        public static String getAccount(String call) {
            CallData data = sCalls.get(call);
            return data == null ? null : data.account;
        }

        public static void close(String call) {
            if (sCalls.remove(call) != null) {
                log("call " + call + " closed");
                repositoryChanged();
            }
        }

        public static Call.HoldStates getHoldStates(String call) {
            CallData data = sCalls.get(call);
            return data == null ? new Call.HoldStates() : data.hold;
        }

        public static void rejectOfferedTransfer(String call) {
            log("REFER " + call + " -> 603 Decline");
            CallData data = sCalls.get(call);
            if (data != null) {
                data.transferTarget = null;
            }
        }

        /** Accepts the offered transfer: calls the target and ends this call; returns the new call id. */
        public static String acceptOfferedTransfer(String call) {
            CallData data = sCalls.get(call);
            if (data == null || data.transferTarget == null) {
                return null;
            }
            log("REFER " + call + " -> 202 Accepted");
            String transferred = add(data.account, data.transferTarget, Call.State.Trying, Call.History.Direction.Outgoing);
            data.transferTarget = null;
            hangup(call);
            return transferred;
        }
    }

    public static class Audio {
        private static boolean sMute;
        static AudioRoute sRoute = AudioRoute.Receiver;

        public static AudioRoute getRoute() {
            return sRoute;
        }

        public static void setMute(boolean mute) {
            sMute = mute;
            log("mute " + (mute ? "on" : "off"));
        }

        public static boolean isMute() {
            return sMute;
        }
    }

    public static class Certificates {
        private static final Map<String, String> sExceptions = new LinkedHashMap<>();

        public static void addException(String host, String certHash) {
            log("certificate exception " + host + " " + certHash);
            sExceptions.put(host + " " + certHash, certHash);
        }

        public static boolean hasException(String host, String certHash) {
            return sExceptions.containsKey(host + " " + certHash)
                    || prefs().getStringSet("certificateExceptions", new java.util.HashSet<String>()).contains(host + " " + certHash);
        }

        public static void saveExceptions() {
            java.util.Set<String> saved = new java.util.HashSet<>(prefs().getStringSet("certificateExceptions", new java.util.HashSet<String>()));
            saved.addAll(sExceptions.keySet());
            prefs().edit().putStringSet("certificateExceptions", saved).commit();
        }
    }

    public static class Message {
        public long id;
        public String account;
        public String peer;
        public String text;
        public boolean incoming;
        public String state;
        public long date = java.lang.System.currentTimeMillis();
    }

    public static class Messages {
        static final List<Message> sMessages = new ArrayList<>();

        static Message add(String account, String peer, String text, boolean incoming, String state) {
            Message message = new Message();
            message.id = sMessages.size() + 1;
            message.account = account;
            message.peer = peer;
            message.text = text;
            message.incoming = incoming;
            message.state = state;
            sMessages.add(message);
            log("MESSAGE " + (incoming ? "from " : "to ") + peer + ": " + text);
            return message;
        }

        public static List<Message> list() {
            return new ArrayList<>(sMessages);
        }

        /** Sends a message from the account; the network reports its delivery (Remote.messageState). */
        public static long send(String account, String to, String text) {
            Message message = add(account, to, text, false, "sent");
            changed(message.id);
            return message.id;
        }

        static void changed(final long id) {
            tell(new Event() {
                public void run(Observer o) {
                    o.onMessageStateChanged(id);
                }
            });
        }
    }

    /** The address book the engine read from the device, through AddressBook.Source. */
    public static class Contacts {
        static List<Json.Dict> sContacts = new ArrayList<>();
        static List<Json.Dict> sCollecting = new ArrayList<>();
        static final Map<String, byte[]> sAvatarBytes = new java.util.concurrent.ConcurrentHashMap<>();
        static long sCount;

        static void start() {
            Native.startAddressBook();
        }

        public static List<Json.Dict> getContacts() {
            return new ArrayList<>(sContacts);
        }

        public static long getCount() {
            return sCount;
        }

        /** The photo whose hash a contact's "avatar" holds, once the engine has fetched it. */
        public static byte[] getAvatar(String hash) {
            return hash == null ? null : sAvatarBytes.get(hash);
        }
    }

    /** The network's part: the remote side of calls and messages, and the push service. */
    public static class Remote {
        public static String incomingCall(final String account, String number) {
            final String call = Calls.add(account, number, Call.State.Ringing, Call.History.Direction.Incoming);
            tell(new Event() {
                public void run(Observer o) {
                    o.onIncomingCall(account, call);
                }
            });
            return call;
        }

        /** The called party answers. */
        public static void answer(String call) {
            Calls.setState(call, Call.State.Established);
        }

        /** The other side hangs up; an incoming call that was not answered is missed. */
        public static void hangup(String call) {
            Calls.setState(call, Calls.getCallState(call) == Call.State.Ringing ? Call.State.IncomingMissed : Call.State.Terminated);
        }

        public static long incomingMessage(final String account, String from, String text) {
            final Message message = Messages.add(account, from, text, true, "received");
            tell(new Event() {
                public void run(Observer o) {
                    o.onIncomingMessage(account, message.id);
                }
            });
            return message.id;
        }

        /** The network reports a sent message's state: delivered, failed... */
        public static void messageState(long id, String state) {
            for (Message message : Messages.sMessages) {
                if (message.id == id && !message.incoming) {
                    message.state = state;
                    log("MESSAGE " + id + " " + state);
                    Messages.changed(id);
                }
            }
        }

        /** The network moves the call on: Busy, IncomingForwarded, IncomingAnsweredElsewhere... */
        public static void callState(String call, String state) {
            Calls.setState(call, Call.State.valueOf(state));
        }

        /** The other side puts the call on hold or takes it back. */
        public static void hold(final String call, boolean held) {
            Calls.getHoldStates(call).remote = held;
            log("call " + call + (held ? " held" : " resumed") + " by remote");
            tell(new Event() {
                public void run(Observer o) {
                    o.onCallHoldStateChanged(call);
                }
            });
        }

        /** The other side asks to transfer the call (REFER). */
        public static void offerTransfer(final String call, String target) {
            log("REFER " + call + " to " + target);
            CallData data = Calls.sCalls.get(call);
            if (data != null) {
                data.transferTarget = target;
            }
            tell(new Event() {
                public void run(Observer o) {
                    o.onTransferOffered(call);
                }
            });
        }

        /** The provider asks for a rating of the call. */
        public static void rate(final String call) {
            tell(new Event() {
                public void run(Observer o) {
                    o.onCallRate(call);
                }
            });
        }

        /** The media of the call changed (e.g. the other side's codec or video). */
        public static void mediaStatus(final String call, String status) {
            CallData data = Calls.sCalls.get(call);
            if (data != null) {
                data.media = status;
            }
            log("call " + call + " media " + status);
            tell(new Event() {
                public void run(Observer o) {
                    o.onMediaStatusChanged(call);
                }
            });
        }

        /** The device plays call audio elsewhere (a headset plugged in, the speaker). */
        public static void audioRoute(String route) {
            final AudioRoute audioRoute = AudioRoute.valueOf(route);
            Audio.sRoute = audioRoute;
            log("audio route " + route);
            tell(new Event() {
                public void run(Observer o) {
                    o.onAudioRouteChanged(audioRoute);
                }
            });
        }

        /** The provider reports the account's balance. */
        public static void balance(final String account) {
            tell(new Event() {
                public void run(Observer o) {
                    o.onBalance(account);
                }
            });
        }

        /** A voicemail waits for the account (message-waiting NOTIFY). */
        public static void voicemail(final String account) {
            log("NOTIFY message-summary for " + account);
            tell(new Event() {
                public void run(Observer o) {
                    o.onVoicemail(account);
                }
            });
        }

        /** The call-through service answers: the number to call back ("" when it failed), and its text. */
        public static void callThroughResult(final String account, final String callback, final String result) {
            tell(new Event() {
                public void run(Observer o) {
                    o.onCallThroughResult(account, callback.isEmpty() ? null : new Callee(callback), result);
                }
            });
        }

        public static void webCallbackComplete(final String account, final String result) {
            tell(new Event() {
                public void run(Observer o) {
                    o.onWebCallbackComplete(account, result);
                }
            });
        }

        /** The registrar refuses the account with a message. */
        public static void registrationError(final String account, final String message) {
            if (Registration.findAccount(account) == null) {
                return;
            }
            Registration.sStates.put(account, RegistrationState.Error);
            log("REGISTER account " + account + " -> " + message);
            tell(new Event() {
                public void run(Observer o) {
                    o.onRegistrationStateChanged(account);
                    o.onRegistrationErrorMessage(account, message);
                }
            });
        }

        /** A server's certificate fails verification; hosts with an exception for it pass. */
        public static void certificateFailure(final String host, final String hash) {
            if (Certificates.hasException(host, hash)) {
                return;
            }
            tell(new Event() {
                public void run(Observer o) {
                    o.onCertificateVerificationFailed(host, new X509Certificate[0], hash);
                }
            });
        }

        public static void pushArrived(final String accountId) {
            log("PUSH arrived for " + accountId);
            tell(new Event() {
                public void run(Observer o) {
                    o.onPushTestArrived(accountId);
                }
            });
        }
    }
}
