/*
 * Lists contacts one row each, with the display name on the first line and the URIs of the
 * contact's entries, joined by commas, on the second. The screen subscribes to ContactDecorator
 * from onCreate to onDestroy, so it is updated even while in the background. Every load rebuilds
 * the whole adapter.
 */
package cz.dorvezo.module.contact.ui;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.ContactDecorator;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts tab: the contacts that the engine read from the address book, each with its numbers
 * and addresses; it refreshes whenever they are loaded again.
 */
public class ContactListActivity extends SoftphoneListActivity implements ContactDecorator.Listener {
    private static final String[] FROM = {"name", "entries"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContactDecorator.getInstance().addListener(this);
        // Fills the list once right away, since contacts may already have been loaded before the
        // listener was added.
        onContactsLoaded();
    }

    @Override
    protected void onDestroy() {
        ContactDecorator.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onContactsLoaded() {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Json.Dict contact : ContactDecorator.getInstance().getContacts()) {
            StringBuilder uris = new StringBuilder();
            Json entries = contact.get("contactEntries");
            // A missing or non-array contactEntries gives an empty second line; entries with URIs
            // "a" and "b" give "a, b".
            for (int i = 0; entries instanceof Json.Array && i < ((Json.Array) entries).size(); i++) {
                uris.append(i > 0 ? ", " : "").append(((Json.Array) entries).get(i).asDict().get("uri").asString());
            }
            Map<String, String> row = new HashMap<String, String>();
            row.put(FROM[0], contact.get("displayName").asString());
            row.put(FROM[1], uris.toString());
            rows.add(row);
        }
        // The two FROM keys map in order onto text1 and text2 of the two-line row layout.
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, FROM,
                new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public String getName() {
        return "contacts";
    }
}
