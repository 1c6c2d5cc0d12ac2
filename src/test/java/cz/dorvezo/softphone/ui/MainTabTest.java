package cz.dorvezo.softphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.Harness;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.history.ui.HistoryDetailActivity;
import cz.dorvezo.module.history.ui.HistoryListActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.settings.account.ui.CloudphoneAccountFormActivity;
import cz.dorvezo.module.sms.ui.NewMessageActivity;
import cz.dorvezo.module.sms.ui.SMSListActivity;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Util;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
    @Before
    public void freshStart() {
        SoftphoneApplication.start(null);
        while (Instance.Registration.getAccountCount() > 0) {
            Instance.Registration.deleteAccount(Instance.Registration.getAccountId(0));
        }
        MainTabActivity.showNewAccountDialog = true;
        MainTabActivity.showNewAccountDialogInOnResume = false;
        // A message list that an earlier test left showing is gone with its process.
        Softphone.removeIncomingMessageLister(new SMSListActivity());
    }

    private static String addAccount(String title) {
        return Util.saveAccount(Xml.parse("<account><title>" + title + "</title><username>u</username></account>"));
    }

    private static ActivityController<CloudphoneMainTabActivity> start(Intent intent) {
        return Robolectric.buildActivity(CloudphoneMainTabActivity.class, intent).setup();
    }

    private static Intent call(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static String caption(MainTabActivity main, int index) {
        return ((TextView) main.getTabView(index).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void tabsAreBuiltFromTheTabOrderAndATapSwitchesOrChoosesTheAccount() {
        addAccount("Work");
        String home = addAccount("Home");
        SoftphoneApplication.sAppContext.customTabTitle.set("Portal");
        ActivityController<CloudphoneMainTabActivity> controller = start(new Intent());
        MainTabActivity main = controller.get();

        // six tabs in the default order: quick dial dropped, the dialer is home
        assertEquals(5, main.getTabWidget().getTabCount());
        assertEquals("History", caption(main, 0));
        assertEquals("Portal", caption(main, 4));
        assertTrue(main.getLocalActivityManager().getActivity("Dialer") instanceof DialerActivity);
        assertEquals("Dialer", main.getTabHost().getCurrentTabTag());

        main.getTabView(0).performClick();
        assertEquals("History", main.getTabHost().getCurrentTabTag());
        assertTrue(main.getLocalActivityManager().getActivity("History") instanceof HistoryListActivity);

        main.getTabView(3).performClick();
        main.findViewById(R.id.menu_overflow).performClick();
        assertEquals("New message", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());

        // a tap on the current tab: the default account among the two enabled ones
        main.getTabView(3).performClick();
        AlertDialog dialog = main.mAccountsSelectionDialog.mDialog;
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(1);
        assertEquals(home, Instance.Registration.getDefaultAccount());

        // the voicemail notification asks for the account too
        controller.newIntent(new Intent().putExtra(MainTabActivity.INTENT_EXTRA_SHOW_ACCOUNT_DIALOG, true));
        assertTrue(main.mAccountsSelectionDialog.mDialog != dialog && main.mAccountsSelectionDialog.mDialog.isShowing());
    }

    @Test
    public void fiveTabsKeepQuickDialAndSmsOffHidesItsTab() {
        addAccount("Work");
        SoftphoneApplication.sAppContext.tabOrder.set("qd,history,keypad,contacts,messages");
        SoftphoneApplication.sAppContext.sms.set(false);
        MainTabActivity main = start(new Intent()).get();

        assertEquals("Quick dial", caption(main, 0));
        main.getTabView(0).performClick();
        assertTrue(main.getLocalActivityManager().getActivity("QuickDial") instanceof QuickDialActivity);
        assertEquals(View.GONE, main.getTabView(MainTabActivity.sTabIndexSms).getVisibility());
        assertEquals(View.VISIBLE, main.getTabView(MainTabActivity.sTabIndexContacts).getVisibility());
    }

    @Test
    public void backToCallButtonShowsWhileACallIsEstablished() {
        String account = addAccount("Work");
        ActivityController<CloudphoneMainTabActivity> controller = start(new Intent());
        View button = controller.get().findViewById(R.id.back_to_call);
        assertEquals(View.GONE, button.getVisibility());

        String call = Instance.Calls.dial(account, "+420777123456");
        Instance.Remote.answer(call);
        controller.pause().resume();
        assertEquals(View.VISIBLE, button.getVisibility());
        Instance.Calls.hangup(call);
        Harness.settle(200);
    }

    @Test
    public void telLinkFillsTheDialerWithoutCalling() {
        addAccount("Work");
        MainTabActivity main = start(call("tel:+420777123456")).get();

        DialerActivity dialer = (DialerActivity) main.getLocalActivityManager().getActivity("Dialer");
        assertEquals("+420777123456", ((TextView) dialer.findViewById(R.id.number)).getText().toString());
        assertEquals(0, Instance.Calls.getNonTerminalCallCount());
    }

    @Test
    public void dialActionOfTheLinkOrOfTheSettingPlacesTheCall() {
        addAccount("Work");
        ActivityController<CloudphoneMainTabActivity> controller = start(call("tel://+420777123456?dialAction=voip"));
        assertEquals(1, Instance.Calls.getNonTerminalCallCount());
        controller.recreate(); // a rotation: the link is not dialled again
        assertEquals(1, Instance.Calls.getNonTerminalCallCount());
        DialerActivity dialer = (DialerActivity) controller.get().getLocalActivityManager().getActivity("Dialer");
        assertEquals("+420777123456", ((TextView) dialer.findViewById(R.id.number)).getText().toString());

        // a plain link later: the previous link's action is not kept
        controller.newIntent(call("tel:+420777000111"));
        assertEquals(1, Instance.Calls.getNonTerminalCallCount());
        controller.newIntent(call("tel:+420777000222?dialAction=voip"));
        assertEquals(2, Instance.Calls.getNonTerminalCallCount());

        SoftphoneApplication.sAppContext.defaultUriDialAction.set("voip");
        controller.newIntent(call("tel:+420777000333"));
        assertEquals(3, Instance.Calls.getNonTerminalCallCount());
    }

    @Test
    public void dialingWithoutAccountShowsTheCallErrorDialog() {
        Activity main = start(call("tel:123?dialAction=voip")).get();
        assertEquals(main.getString(R.string.no_accounts), shadowOf((AlertDialog) Harness.shownDialog()).getMessage().toString());
    }

    @Test
    public void sendOpensANewMessageWithTheText() {
        addAccount("Work");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello");
        MainTabActivity main = start(send).get();

        assertEquals("SMS", main.getTabHost().getCurrentTabTag());
        Activity message = Harness.launch(Harness.nextStarted(main));
        assertTrue(message instanceof NewMessageActivity);
        assertEquals("Hello", ((TextView) message.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void sendWithSmsOffOnlyTellsSo() {
        addAccount("Work");
        SoftphoneApplication.sAppContext.sms.set(false);
        MainTabActivity main = start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hi")).get();

        assertEquals(main.getString(R.string.cannot_send_message), ShadowToast.getTextOfLatestToast());
        assertNull(Harness.nextStarted(main));
    }

    @Test
    public void firstRunWithoutAccountStartsTheWhitelabelAccountForm() {
        MainTabActivity main = start(new Intent()).get();
        Intent next = Harness.nextStarted(main);
        assertEquals(CloudphoneAccountFormActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eulaAgreedLeadsToTheAccountFormDisagreedCloses() {
        SoftphoneApplication.sAppContext.eula.set("Terms");
        MainTabActivity main = start(new Intent()).get();
        Intent eula = Harness.nextStarted(main);
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
        assertNull(Harness.nextStarted(main));

        Activity screen = Harness.launch(eula);
        screen.findViewById(R.id.agree).performClick();
        assertTrue(SoftphoneApplication.sAppContext.eulaAccepted.get());
        shadowOf((Activity) main).receiveResult(eula, shadowOf(screen).getResultCode(), null);
        assertEquals(CloudphoneAccountFormActivity.class.getName(), Harness.nextStarted(main).getComponent().getClassName());

        SoftphoneApplication.sAppContext.eulaAccepted.set(false);
        MainTabActivity other = start(new Intent()).get();
        shadowOf((Activity) other).receiveResult(Harness.nextStarted(other), MainTabActivity.RESULT_DISAGREE, null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void missedCallNotificationOpensTheDetailOnlyWhileCallsAreMissed() {
        addAccount("Work");
        String call = Instance.Remote.incomingCall(Instance.Registration.getDefaultAccount(), "+420777123456");
        Instance.Remote.hangup(call);
        Harness.settle(0);
        long id = Instance.Calls.getHistory().get(0).id;

        MainTabActivity main = start(new Intent().putExtra("id", id)).get();
        Intent detail = Harness.nextStarted(main);
        assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(0, (int) SoftphoneApplication.sAppContext.missedCount.get());
        TextView text = (TextView) ((ViewGroup) Harness.launch(detail).findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().contains("Missed call"));

        ActivityController<CloudphoneMainTabActivity> again = start(new Intent());
        again.newIntent(new Intent().putExtra("id", id));
        assertEquals(CloudphoneMainTabActivity.class.getName(), Harness.nextStarted(again.get()).getComponent().getClassName());
    }

    @Test
    public void aSentMessageShowsItsStateInTheList() {
        String account = addAccount("Work");
        MainTabActivity main = start(new Intent()).get();
        main.getTabHost().setCurrentTabByTag(MainTabActivity.TAB_ID_SMS);
        SMSListActivity list = (SMSListActivity) main.getCurrentActivity();
        long sent = Instance.Messages.send(account, "+420777123456", "Hi");
        Harness.settle(0);
        assertEquals("→ +420777123456 (sent)\nHi", list.getListAdapter().getItem(0));
        Instance.Remote.messageState(sent, "delivered");
        Harness.settle(0);
        assertEquals("→ +420777123456 (delivered)\nHi", list.getListAdapter().getItem(0));
    }

    @Test
    public void unreadMessagesShowInTheMessagesCaptionUntilTheListShowsThem() {
        addAccount("Work");
        Instance.Remote.incomingMessage(Instance.Registration.getDefaultAccount(), "+420777123456", "Hi");
        Harness.settle(0);
        ActivityController<CloudphoneMainTabActivity> main = start(new Intent());
        TextView caption = main.get().getTabView(MainTabActivity.sTabIndexSms).findViewById(R.id.text);
        assertEquals(main.get().getString(R.string.sms) + " (1)", caption.getText().toString());
        assertEquals(MainTabActivity.TAB_ID_SMS, main.get().getTabHost().getCurrentTabTag());

        main.pause().resume();
        assertEquals(main.get().getString(R.string.sms), caption.getText().toString());
    }
}
