package cz.dorvezo.util;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts that the engine read from the address book ("smart contacts").
 */
public class ContactDecorator {
    public interface Listener {
        void onContactsLoaded();
    }

    private static final ContactDecorator sInstance = new ContactDecorator();

    private List<Json.Dict> mContacts = new ArrayList<Json.Dict>();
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
        mContacts = Instance.Contacts.getContacts();
        for (Listener listener : new ArrayList<Listener>(mListeners)) {
            listener.onContactsLoaded();
        }
    }

    public List<Json.Dict> getContacts() {
        return mContacts;
    }
}
