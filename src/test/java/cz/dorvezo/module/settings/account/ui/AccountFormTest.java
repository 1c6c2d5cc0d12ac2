/*
 * Tests the account form. The form is opened with an account id in INTENT_EXTRA_ID, or with null
 * for a new account, and its fields are found by view tags. Pressing back validates and saves, and
 * the account then becomes the default; the tests also cover delete with confirmation, the enable
 * and disable menu, child panes whose results are saved with the form, and external provisioning
 * answered by a server. Before each test the application is started and every account is deleted.
 */
package cz.dorvezo.module.settings.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.Harness;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.preferences.ui.RewritingActivity;
import cz.dorvezo.module.settings.ui.components.FormSpinner;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Util;

@RunWith(RobolectricTestRunner.class)
public class AccountFormTest {
    private static final String BOB = "<account><title>Work</title><username>bob</username><password>pw</password>"
            + "<host>sip.example.com</host></account>";

    @Before
    public void noAccounts() {
        SoftphoneApplication.start(null);
        // Always deleting index 0 until the count is zero removes every account, because the
        // remaining indices shift down after each deletion.
        while (Instance.Registration.getAccountCount() > 0) {
            Instance.Registration.deleteAccount(Instance.Registration.getAccountId(0));
        }
    }

    private static Activity open(String id) {
        return Harness.launch(new Intent(RuntimeEnvironment.getApplication(), CloudphoneAccountFormActivity.class)
                .putExtra("INTENT_EXTRA_ID", id));
    }

    private static <T extends View> T view(Activity activity, String tag) {
        // The tags match the names of the child elements the account is stored under, such as
        // "title", "username", "host" and "password".
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static Xml account(String id) {
        return Instance.Registration.findAccount(id);
    }

    @Test
    public void changedFieldIsSavedOnBack() {
        String id = Util.saveAccount(Xml.parse(BOB));
        // Clearing the default lets the test show that saving on back makes this account the
        // default again.
        Instance.Registration.setDefaultAccount("");
        Activity form = open(id);
        assertEquals("bob", ((TextView) view(form, "username")).getText().toString());

        ((TextView) view(form, "title")).setText("Office");
        // Back both saves the edited title and finishes the form.
        form.onBackPressed();

        assertTrue(form.isFinishing());
        assertEquals("Office", account(id).getChildValue("title"));
        assertEquals(id, Instance.Registration.getDefaultAccount());
    }

    @Test
    public void newAccountWithEmptyUsernameClosesWithoutSaving() {
        Activity form = open(null);
        ((TextView) view(form, "host")).setText("sip.example.com");
        // Back closes a new form whose username is empty without saving anything, even though the
        // host is filled in.
        form.onBackPressed();

        assertTrue(form.isFinishing());
        assertEquals(0, Instance.Registration.getAccountCount());
    }

    @Test
    public void invalidAccountStaysOpenWithTheFieldMarked() {
        Activity form = open(null);
        ((TextView) view(form, "username")).setText("bob");
        ((TextView) view(form, "host")).setText("sip.example.com");
        // Username and host are set but the password is missing. Back keeps the form open, shows
        // "Enter a password" as a toast and as the password field's error, marks only that field
        // and saves nothing.
        form.onBackPressed();

        assertFalse(form.isFinishing());
        assertEquals("Enter a password", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter a password", ((EditText) view(form, "password")).getError().toString());
        assertNull(((EditText) view(form, "host")).getError());
        assertEquals(0, Instance.Registration.getAccountCount());
    }

    @Test
    public void deleteConfirmedRemovesTheAccountAndMovesTheDefault() {
        String first = Util.saveAccount(Xml.parse(BOB));
        // Two identical accounts, so after the first is deleted the default moves to the one that
        // remains.
        String second = Util.saveAccount(Xml.parse(BOB));
        Activity form = open(first);
        view(form, "delete").performClick();
        ((AlertDialog) Harness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Finishing can happen after the confirmation click, so the test waits up to 1000 ms for
        // it.
        assertTrue(Harness.settle(form::isFinishing, 1000));
        assertNull(account(first));
        assertEquals(second, Instance.Registration.getDefaultAccount());
    }

    private static Menu menu(Activity form) {
        Menu menu = new RoboMenu(form);
        // onCreateOptionsMenu must return true for the menu to be shown.
        assertTrue(form.onCreateOptionsMenu(menu));
        return menu;
    }

    @Test
    public void disableAndEnableFromTheMenu() {
        String id = Util.saveAccount(Xml.parse(BOB));
        Activity form = open(id);
        // An enabled account's menu offers only disable.
        assertNull(menu(form).findItem(R.id.menu_account_enable));
        // Disable finishes the form and marks the stored account with disabled="1".
        shadowOf(form).clickMenuItem(R.id.menu_account_disable);
        assertTrue(form.isFinishing());
        assertTrue(account(id).hasAttribute("disabled", "1"));

        form = open(id);
        assertNull(menu(form).findItem(R.id.menu_account_disable));
        // Enable, offered once the account is disabled, sets the attribute to "0".
        shadowOf(form).clickMenuItem(R.id.menu_account_enable);
        assertTrue(account(id).hasAttribute("disabled", "0"));
    }

    /** Opens the child that the button starts, lets it act, and hands its result back to the form. */
    private static Activity child(Activity form, String button, java.util.function.Consumer<Activity> act) {
        view(form, button).performClick();
        // The child is started for a result, so its intent is taken from the form's
        // started-for-result record.
        Intent started = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity child = Harness.launch(started);
        act.accept(child);
        child.onBackPressed();
        assertTrue(child.isFinishing());
        // The child's result code and intent are delivered to the form, standing in for the result
        // the system would return.
        shadowOf(form).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return child;
    }

    @Test
    public void childPaneReturnsTheAccountThatIsThenSaved() {
        String id = Util.saveAccount(Xml.parse(BOB));
        Activity form = open(id);
        // Selecting item 1 of dtmfMode is stored as "info".
        Activity dtmf = child(form, "DTMF", c -> ((FormSpinner) view(c, "dtmfMode")).setSelection(1));
        // The DTMF pane is a second instance of AccountFormActivity.
        assertEquals(AccountFormActivity.class, dtmf.getClass());
        ((TextView) view(form, "title")).setText("Office");
        form.onBackPressed();

        assertEquals("info", account(id).getChildValue("dtmfMode"));
        assertEquals("Office", account(id).getChildValue("title"));
    }

    @Test
    public void rewritingRulesAreSaved() {
        String id = Util.saveAccount(Xml.parse(BOB));
        Activity form = open(id);
        Activity rewriting = child(form, "Number rewriting", c -> {
            // Each row of R.id.form holds the prefix field first and the replacement field second.
            LinearLayout row = (LinearLayout) ((LinearLayout) c.findViewById(R.id.form)).getChildAt(0);
            ((EditText) row.getChildAt(0)).setText("00");
            ((EditText) row.getChildAt(1)).setText("+");
        });
        assertEquals(RewritingActivity.class, rewriting.getClass());
        form.onBackPressed();

        // Rules are stored as rewriting/rule elements with prefix and replacement children.
        Xml rule = account(id).getChild("rewriting").getChild("rule");
        assertEquals("00", rule.getChildValue("prefix"));
        assertEquals("+", rule.getChildValue("replacement"));
    }

    @Test
    public void externalProvisioningShowsTheServerErrorThenSavesItsAccount() {
        Harness.startCloud();
        // An extProvUrl makes back check the account with the server at that URL before saving.
        String id = Util.saveAccount(Xml.parse("<account><username>alice</username><password>bad</password>"
                + "<extProvUrl>http://localhost:47800/account?cloudId=demo</extProvUrl></account>"));
        Activity form = open(id);
        form.onBackPressed();
        // The server's error arrives as a dialog. The test waits up to 5000 ms for it and checks
        // that the form stays open.
        assertTrue(Harness.settle(() -> Harness.shownDialog() != null, 5000));
        assertEquals("Wrong username or password",
                ((TextView) Harness.shownDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(form.isFinishing());

        Harness.shownDialog().dismiss();
        ((TextView) view(form, "password")).setText("secret");
        form.onBackPressed();
        assertTrue(Harness.settle(form::isFinishing, 5000));
        assertEquals("Demo alice", account(id).getChildValue("title"));
        assertEquals("sip.demo.localhost", account(id).getChildValue("host"));
    }
}
