package cz.dorvezo.module.contact.ui;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * The contacts tab.
 */
public class ContactListActivity extends SoftphoneActivity {
    @Override
    public String getName() {
        return "ContactListActivity";
    }
}
