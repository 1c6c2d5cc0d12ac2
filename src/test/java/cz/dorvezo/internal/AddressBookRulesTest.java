/*
 * Checks the rules the engine applies when it turns device contacts into its contact list.
 * Repeated numbers and addresses within one contact collapse to one entry. A contact without a
 * name takes its company as the display name, and without a company it takes its first entry. A
 * contact with no entries has no contactEntries key at all.
 */
package cz.dorvezo.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cz.dorvezo.Harness;
import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.contact.ui.ContactListActivity;

/** Each test class runs in its own JVM, where the engine reads the address book once at its start. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookRulesTest {
    @Test
    public void numbersAreKeptOncePerContactAndTheNameFallsBackToCompanyThenFirstEntry() {
        Harness.deviceContacts();
        // Dan lists the same number twice and the same address twice, so the assertion below
        // expects two entries.
        Harness.addContact("Dan", null, null, "+420111", "+420111", "dan@x.test", "dan@x.test");
        // Eve shares Dan's number but still keeps her own single entry, so collapsing works per
        // contact, not across contacts.
        Harness.addContact("Eve", null, null, "+420111");
        Harness.addContact(null, "Firm", null, "+420222");
        // With no name and no company, the address given first becomes the display name, not the
        // number that follows it.
        Harness.addContact(null, null, null, "gil@x.test", "+420333");
        Harness.addContact("Hal", null, null);

        Robolectric.buildActivity(ContactListActivity.class).setup();
        // Contacts are read in the background, so the test waits up to 20000 ms for all five to
        // arrive.
        assertTrue(Harness.settle(() -> Instance.Contacts.getContacts().size() == 5, 20000));
        List<Json.Dict> contacts = Instance.Contacts.getContacts();
        assertEquals(2, ((Json.Array) contacts.get(0).get("contactEntries")).size());
        assertEquals(1, ((Json.Array) contacts.get(1).get("contactEntries")).size());
        assertEquals("Firm", contacts.get(2).get("displayName").asString());
        assertEquals("gil@x.test", contacts.get(3).get("displayName").asString());
        // Hal has no numbers, and the key is absent rather than holding an empty array.
        assertFalse(contacts.get(4).containsKey("contactEntries"));
    }
}
