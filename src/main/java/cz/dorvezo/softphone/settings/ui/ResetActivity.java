/*
 * Shows a non-cancelable confirmation dialog and, when the user accepts, resets the whole
 * application. The reset clears notifications, deletes every registered account, wipes the
 * language, quick-dial and outgoing-call defaults, then terminates the app and kills its process.
 * The static reset can also be called without this activity. Cancelling or pressing Back only
 * finishes the activity.
 */
package cz.dorvezo.softphone.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.receiver.NewOutgoingCallReceiver;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public class ResetActivity extends SoftphoneActivity {
    
    /**
     * Kept in a field so the key listener can dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Runs after the accounts are deleted, so these app-wide stores are reset once the library's
     * account list is already empty.
     */
    private static void clearData(Context context) {
        Util.setLanguage("none");
        CloudphoneAppContext.onReset();
        QuickDialUtil.reset();
        NewOutgoingCallReceiver.resetDefaults();
    }
    
    
    public static void reset() {
        CloudphoneAppContext.requestReset();
        SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_STATUS);
        SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_VOICEMAIL);
        SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_MESSAGE);
        // Only these three ids and 159753 are cleared; a notification under any other id stays.
        SoftphoneApplication.sInstance.clearNotification(159753);
        SoftphoneApplication.sInstance.setNotificationEnabled(false);
        
        // Notifications are cleared even on this early return; only the account deletion, data
        // wipe and termination are skipped.
        if (Util.isAppExit() || Instance.library == null){
            return;
        }
        
        final int count = Instance.Registration.getAccountCount();
        // Walks from the last index down, so if a deletion shifts later indices, every id is still
        // read; for a count of 3 the ids at 2, 1 and 0 are read in turn.
        for(int i = count - 1; i >= 0; --i){
            final String id = Instance.Registration.getAccountId(i);
            Instance.Registration.deleteAccount(id);
        }
        
        final Context context = AndroidUtil.getContext();
        clearData(context);
        
        // The final cleanup runs in the callback given to terminate; once setAppExit(true) has
        // run, any later reset takes the early return above.
        Util.terminate(new Runnable() {
            @Override
            public void run() {
                Util.setAppExit(true);
                Util.terminateNow();
                // The context may be the application rather than an activity, hence the check
                // before calling finish.
                if (context instanceof Activity) {
                    ((Activity)context).finish();
                }
                if (SoftphoneApplication.sInstance != null) {
                    SoftphoneApplication.sInstance.mRunningActivities.finishAll();
                }
                
                {
                    // Started before killProcess, since nothing runs in this process after it is
                    // killed.
                    Intent i = new Intent(context, ThemeRequestActivity.class);
                    i.putExtra("exit", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // context may be the application
                    context.startActivity(i);
                }

                Process.killProcess(Process.myPid());
            }
        });


    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        final String appName = getString(R.string.app_name);
        // Title and message both take the app name as their only format argument.
        final String title = String.format(getString(R.string.reset_application_title), appName);
        final String message = String.format(getString(R.string.reset_application),  appName);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView dialogTitleView = Util.createDialogTitle(this, title);
        builder.setCustomTitle(dialogTitleView);
        
        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsBaseActivity.TEXT_SMALL_SIZE);
        textView.setText(message);
        textView.setPadding(10, 10, 10, 10);
        builder.setView(textView);
        
        // Not cancelable, so a tap outside does nothing, and Back is handled by the key listener
        // below instead.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResetActivity.reset();
                dialog.dismiss();
                
                // Finishes here only if the exit flag is already set when reset returns, as it is
                // when reset took its early return because the app was already exiting.
                if (Util.isAppExit()) {
                    finish();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog = builder.create();

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back finishes the activity and dismisses the dialog, and returning true consumes
                // the key; any other key is left for the dialog to handle.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ResetActivity.this.finish();                    
                    ResetActivity.this.dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        
        dialog.show();
        // Called after show, once the dialog's buttons exist.
        TextUtil.updateTextSizeButton(dialog);
    }
    
    @Override
    public String getName() {
        return "reset";
    }

}
