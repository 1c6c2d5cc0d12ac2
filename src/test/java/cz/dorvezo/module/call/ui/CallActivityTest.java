/*
 * Plays the remote side of calls through Instance.Remote on a saved account and checks the call
 * screen that the main tabs start. Each test first starts the application, saves one account and
 * sets up the main tab activity. screen() settles pending work, takes the next activity the main
 * tabs started, checks that it is a CallActivity and launches it. The tests cover answering,
 * returning to a call, hanging up, outgoing calls from the keypad, transfer offers, and what the
 * call history records.
 */
package cz.dorvezo.module.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cz.dorvezo.Harness;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Instance.Remote;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;
import cz.dorvezo.util.Util;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    /**
     * The peer view shows this number grouped for display, as "+420 777 123 456".
     */
    private static final String NUMBER = "+420777123456";
    /**
     * The id of the saved account, used to direct incoming calls to it.
     */
    private String mAccount;
    private ActivityController<CloudphoneMainTabActivity> mMain;

    @Before
    public void startTheMainTabs() {
        SoftphoneApplication.start(null);
        mAccount = Util.saveAccount(Xml.parse("<account><title>Work</title><username>u</username></account>"));
        mMain = Robolectric.buildActivity(CloudphoneMainTabActivity.class).setup();
    }

    /** The call screen that the app opened last. */
    private Activity screen() {
        Harness.settle(0);
        // Call screens are started from the main tab activity, so the intent is taken from there.
        Intent intent = Harness.nextStarted(mMain.get());
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return Harness.launch(intent);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Settling after the click lets the click's effects be applied before the test asserts on
        // them.
        Harness.settle(0);
    }

    @Test
    public void incomingCallIsAnsweredReturnedToAndHungUp() {
        Remote.incomingCall(mAccount, NUMBER);
        Activity ringing = screen();
        assertEquals("+420 777 123 456", text(ringing, R.id.peer));
        assertEquals("Ringing", text(ringing, R.id.state));
        click(ringing, R.id.answer);
        // Once answered, the state reads Established and the answer button is gone.
        assertEquals("Established", text(ringing, R.id.state));
        assertEquals(View.GONE, ringing.findViewById(R.id.answer).getVisibility());

        // Closing the screen and cycling the main activity through pause and resume leaves the
        // call running. The back_to_call button must then open a new call screen for it.
        ringing.finish();
        mMain.pause().resume();
        click(mMain.get(), R.id.back_to_call);
        Activity again = screen();
        click(again, R.id.hang_up);
        // Hanging up finishes the call screen, and the history records the peer by its canonical
        // number with the label "Incoming call".
        assertTrue(again.isFinishing());
        Call.History.Record record = Instance.Calls.getHistory().get(0);
        assertEquals(NUMBER, record.callee.canonical());
        assertEquals("Incoming call", record.getResultLabel());
    }

    @Test
    public void aCallGivenUpBeforeItsScreenShowsClosesTheScreen() {
        // The remote party gives up before screen() launches the screen, so the screen finishes as
        // soon as it starts.
        Remote.hangup(Remote.incomingCall(mAccount, NUMBER));
        assertTrue(screen().isFinishing());
    }

    @Test
    public void hangUpRejectsARingingCallAndAKeypadCallFollowsAnAcceptedTransfer() {
        Remote.incomingCall(mAccount, NUMBER);
        Activity ringing = screen();
        // Hanging up while the call is still ringing rejects it, and the history records "Rejected
        // call".
        click(ringing, R.id.hang_up);
        assertEquals("Rejected call", Instance.Calls.getHistory().get(0).getResultLabel());

        // After the rejection, the main tabs' current activity is the dialer, whose number field
        // and call button start an outgoing call.
        Activity dialer = mMain.get().getCurrentActivity();
        ((TextView) dialer.findViewById(R.id.number)).setText("+14155550123");
        click(dialer, R.id.call);
        Activity screen = screen();
        // An outgoing call shows "Calling…" and no answer button.
        assertEquals("Calling…", text(screen, R.id.state));
        assertEquals(View.GONE, screen.findViewById(R.id.answer).getVisibility());
        // The id of the first call group, which the remote side uses to answer and to offer
        // transfers.
        String call = Instance.Calls.getGroup(0);
        Remote.answer(call);
        Remote.offerTransfer(call, NUMBER);
        Harness.settle(0);
        ((AlertDialog) Harness.shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.settle(0);
        assertEquals("+1 415-555-0123", text(screen, R.id.peer));
        Remote.offerTransfer(call, NUMBER);
        Harness.settle(0);
        ((AlertDialog) Harness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle(0);
        assertTrue(Instance.System.getLog().contains("REFER " + call + " -> 603 Decline\n"));
        // The screen now shows the transfer target while the original call is Terminated. The
        // screen stays open, following the new call.
        assertEquals("+420 777 123 456", text(screen, R.id.peer));
        assertEquals(Call.State.Terminated, Instance.Calls.getCallState(call));
        assertTrue(!screen.isFinishing());
    }
}
