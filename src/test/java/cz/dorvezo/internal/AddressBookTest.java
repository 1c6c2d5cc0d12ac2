/*
 * Checks that the engine reads the device address book and that the contacts tab shows it. One
 * engine contact holds an id, a display name, a company, an avatar key and a list of typed
 * entries. The tab's adapter shows one row per contact. A contact added after startup triggers a
 * new read that appends a row.
 */
package cz.dorvezo.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import cz.dorvezo.Harness;
import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.contact.ui.ContactListActivity;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
    @Test
    public void engineReadsTheDeviceContactsIntoTheContactsTabAndReadsAgainOnAChange() {
        Harness.deviceContacts();
        byte[] photo = {1, 2, 3};
        Harness.addContact("Alice Smith", "Acme", photo, "+420111", "alice@acme.test");
        Harness.addContact("Bob Brown", "Bobcorp", new byte[]{4}, "+420222", "+420333");

        ContactListActivity tab = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        // The read runs in the background, so the test waits up to 20000 ms for the adapter to
        // hold two rows.
        assertTrue(Harness.settle(() -> tab.getListAdapter().getCount() == 2, 20000));
        assertEquals(2, Instance.Contacts.getCount());
        Json.Dict alice = Instance.Contacts.getContacts().get(0);
        // Ids are strings, and the first device contact here is reported as "1".
        assertEquals("1", alice.get("contactId").asString());
        assertEquals("Alice Smith", alice.get("displayName").asString());
        assertEquals("Acme", alice.get("company").asString());
        // The avatar field holds a key for getAvatar, not the image bytes. The bytes appear later
        // than the contact does, so there is a second wait.
        assertTrue(Harness.settle(() -> Instance.Contacts.getAvatar(alice.get("avatar").asString()) != null, 20000));
        assertArrayEquals(photo, Instance.Contacts.getAvatar(alice.get("avatar").asString()));
        Json.Array entries = (Json.Array) alice.get("contactEntries");
        assertEquals(2, entries.size());
        // The phone number given first is entry 0, with type "tel".
        Json.Dict phone = entries.get(0).asDict();
        assertEquals("+420111", phone.get("uri").asString());
        assertEquals("tel", phone.get("type").asString());
        assertTrue(phone.containsKey("entryId") && phone.containsKey("label"));
        // Each adapter row is a map. Its "entries" value joins a contact's uris with ", ", as in
        // "+420222, +420333".
        Map<?, ?> row = (Map<?, ?>) tab.getListAdapter().getItem(1);
        assertEquals("Bob Brown", row.get("name"));
        assertEquals("+420222, +420333", row.get("entries"));

        // The tab is already open, so the change alone must cause the new read.
        Harness.addContact("Carol", null, null, "+420444");
        assertTrue(Harness.settle(() -> tab.getListAdapter().getCount() == 3, 20000));
        // Carol is appended after the two contacts already read, at index 2.
        assertEquals("Carol", Instance.Contacts.getContacts().get(2).get("displayName").asString());
    }
}
