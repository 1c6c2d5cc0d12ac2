/*
 * Builds and shows at once a single-choice dialog of the enabled accounts, titled by each
 * account's title or, when that is empty, its username. Picking one makes it the default account,
 * refreshes the notification and closes the dialog.
 */
package cz.dorvezo.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * Lets the user choose the default account among the enabled ones; it shows at once.
 */
public class AccountsSelectionDialog {
    public final AlertDialog mDialog;

    public AccountsSelectionDialog(Activity activity) {
        // Captured as final so that the listener can map the chosen row index back to the account.
        final int[] enabled = Instance.Registration.getEnabledAccounts();
        String[] titles = new String[enabled.length];
        // Stays -1, so no row is preselected, when the default account is not among the enabled
        // ones.
        int checked = -1;
        for (int i = 0; i < enabled.length; i++) {
            Xml account = Instance.Registration.getAccount(enabled[i]);
            String title = account.getChildValue("title");
            titles[i] = title.isEmpty() ? account.getChildValue("username") : title;
            if (Instance.Registration.getAccountId(enabled[i]).equals(Instance.Registration.getDefaultAccount())) {
                checked = i;
            }
        }
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_account)
                .setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes titles, which were built in the order of enabled.
                        Instance.Registration.setDefaultAccount(Instance.Registration.getAccountId(enabled[which]));
                        SoftphoneApplication.sInstance.updateNotification();
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
