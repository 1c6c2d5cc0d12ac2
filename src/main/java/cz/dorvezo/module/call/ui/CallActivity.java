/*
 * Shows and drives a single call, the one whose id arrives in the "call" extra. onCreate wires
 * Answer and Hang up to the engine's Calls API. onResume registers this screen in all seven
 * listener slots, redraws through refresh and closes the screen if no non-terminal call is left;
 * onPause clears those slots. Each event handler checks the stored call id before redrawing,
 * except the audio route handler, since the route is shared by all calls. An accepted transfer of
 * the shown call swaps the stored id for the new call's, and from then on every handler follows
 * that call.
 */
package cz.dorvezo.module.call.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * The screen of one call (the "call" extra): the other party and the call's state, Answer while an
 * incoming call rings, Hang up. While it is in front it hears the call's events.
 */
public class CallActivity extends SoftphoneActivity implements Softphone.CallStateListener, Softphone.CallHoldListener,
        Softphone.CallTransferListener, Softphone.CallRateListener, Softphone.AudioRouteListener,
        Softphone.MediaStatusListener, Softphone.CallRepositoryListener {
    public static final String EXTRA_CALL = "call";
    /**
     * Id of the call this screen follows. It is set from the extra in onCreate and replaced only
     * when an offered transfer of this very call is accepted.
     */
    private String mCall;

    /** Opens the screen of the call; no call id (a call handed to the device's dialer), no screen. */
    public static void show(Context context, String call) {
        if (call != null) {
            // FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an activity,
            // such as a service or the application.
            context.startActivity(new Intent(context, CallActivity.class).putExtra(EXTRA_CALL, call)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call);
        mCall = getIntent().getStringExtra(EXTRA_CALL);
        findViewById(R.id.answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instance.Calls.answer(mCall);
            }
        });
        findViewById(R.id.hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an incoming call still rings, Hang up declines it instead of ending an
                // established call.
                if (isRinging()) {
                    Instance.Calls.rejectIncomingCall(mCall, false);
                } else {
                    Instance.Calls.hangup(mCall);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Softphone setters are static and hold one listener per event kind, so only the
        // screen in front receives events; onPause hands null back.
        setListeners(this);
        refresh();
        // Checks the count once on resume, so a screen that returns after the last call ended
        // while it was paused closes at once instead of waiting for the next change.
        onCallRepositoryChanged(Instance.Calls.getNonTerminalCallCount());
    }

    @Override
    protected void onPause() {
        setListeners(null);
        super.onPause();
    }

    /**
     * Static because it only touches Softphone's global slots; passing null clears all seven at
     * once.
     */
    private static void setListeners(CallActivity listener) {
        Softphone.setCallStateListener(listener);
        Softphone.setCallHoldListener(listener);
        Softphone.setCallTransferListener(listener);
        Softphone.setCallRateListener(listener);
        Softphone.setAudioRouteListener(listener);
        Softphone.setMediaStatusListener(listener);
        Softphone.setCallRepositoryListener(listener);
    }

    private boolean isRinging() {
        // True only for a call that both rings and is incoming. An outgoing call that rings on the
        // far end therefore hides Answer, and its Hang up does a normal hangup.
        return Instance.Calls.getCallState(mCall) == Call.State.Ringing && Instance.Calls.isIncoming(mCall);
    }

    /** Shows the other party, the state, who holds the call, the audio route and the media. */
    private void refresh() {
        Callee callee = Instance.Calls.getCallee(mCall);
        // Without a callee, the peer text is left as it was.
        if (callee != null) {
            ((TextView) findViewById(R.id.peer)).setText(callee.humanReadable());
        }
        // The state's enum ordinal indexes the call_states array, so that array must hold one
        // label per state in the enum's declaration order.
        Call.State state = Instance.Calls.getCallState(mCall);
        ((TextView) findViewById(R.id.state)).setText(getResources().getStringArray(R.array.call_states)[state.ordinal()]);
        findViewById(R.id.answer).setVisibility(isRinging() ? View.VISIBLE : View.GONE);
        Call.HoldStates hold = Instance.Calls.getHoldStates(mCall);
        String info = getString(R.string.call_audio, Instance.Audio.getRoute());
        // Hold lines are prepended, so local hold ends up on top: with both held, the text reads
        // local hold, remote hold, audio route, then the media line if the engine reports any.
        if (hold.remote) {
            info = getString(R.string.call_held_remote) + "\n" + info;
        }
        if (hold.local) {
            info = getString(R.string.call_held_local) + "\n" + info;
        }
        String media = Instance.Calls.getMediaStatus(mCall);
        if (media != null) {
            info += "\n" + getString(R.string.call_media, media);
        }
        ((TextView) findViewById(R.id.info)).setText(info);
    }

    @Override
    public void onCallStateChanged(String call, Call.State callState) {
        if (call.equals(mCall)) {
            refresh();
        }
    }

    @Override
    public void onCallHoldChanged(String call, Call.HoldStates callHoldStates) {
        if (call.equals(mCall)) {
            refresh();
        }
    }

    @Override
    public void onAudioRouteChanged(AudioRoute audioRoute) {
        // No id check here, because the audio route is shared by all calls.
        refresh();
    }

    @Override
    public void onMediaStatusChanged(String id) {
        if (id.equals(mCall)) {
            refresh();
        }
    }

    /** The other side asks to transfer the call: accepted, this screen follows the new call. */
    @Override
    public void onCallTransferChanged(final String call) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.call_transfer_offered)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String transferred = Instance.Calls.acceptOfferedTransfer(call);
                        // Accepting always goes to the engine, but the screen switches to the new
                        // id only when the offered call is the one shown and the engine returned a
                        // replacement.
                        if (transferred != null && call.equals(mCall)) {
                            mCall = transferred;
                            refresh();
                        }
                    }
                })
                .setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Instance.Calls.rejectOfferedTransfer(call);
                    }
                })
                .show();
    }

    @Override
    public void onCallRate(final String call) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.call_rate)
                .setItems(R.array.call_ratings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog's items are zero-based while ratings start at one: the third
                        // item (which = 2) sends 3.
                        Instance.Calls.rateCall(call, which + 1);
                    }
                })
                .show();
    }

    /** No call left: the screen closes. */
    @Override
    public void onCallRepositoryChanged(int count) {
        if (count == 0) {
            finish();
        }
    }

    @Override
    public String getName() {
        return "CallActivity";
    }
}
