package cz.dorvezo.util;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts that the engine read from the address book ("smart contacts"): their names, and
 * the name that belongs to a number.
 */
public class ContactDecorator {
    public interface Listener {
        void onContactsLoaded();
    }

    private static final ContactDecorator sInstance = new ContactDecorator();

    private List<Json.Dict> mContacts = new ArrayList<Json.Dict>();
    private Map<String, String> mNames = new HashMap<String, String>();
    private final List<Listener> mListeners = new ArrayList<Listener>();

    public static ContactDecorator getInstance() {
        return sInstance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /** Takes the engine's current contacts and tells the listeners. */
    public void load() {
        List<Json.Dict> contacts = Instance.Contacts.getContacts();
        Map<String, String> names = new HashMap<String, String>();
        for (Json.Dict contact : contacts) {
            Json entries = contact.get("contactEntries");
            for (int i = 0; entries instanceof Json.Array && i < ((Json.Array) entries).size(); i++) {
                Json.Dict entry = ((Json.Array) entries).get(i).asDict();
                names.put(entry.get("uri").asString(), contact.get("displayName").asString());
            }
        }
        mContacts = contacts;
        mNames = names;
        for (Listener listener : new ArrayList<Listener>(mListeners)) {
            listener.onContactsLoaded();
        }
    }

    public List<Json.Dict> getContacts() {
        return mContacts;
    }

    /** The name of the contact that has this number or address, or null. */
    public String getName(String uri) {
        return mNames.get(uri);
    }
}
