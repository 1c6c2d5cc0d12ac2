package cz.dorvezo.softphone.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;

import cz.dorvezo.Harness;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.Util;

@RunWith(RobolectricTestRunner.class)
public class ResetTest {
    @Test
    public void okDeletesAccountsAndCloudDataThenEndsTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File provisioning = new File(context.getDir("data", Context.MODE_PRIVATE), "provisioning.xml");
        File theme = new File(context.getFilesDir(), "theme.zip");
        assertTrue(provisioning.createNewFile() && theme.createNewFile());
        Activity other = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        Instance.Registration.saveAccount(Xml.parse("<account><username>a</username></account>"));
        Instance.Registration.saveAccount(Xml.parse("<account><username>b</username></account>"));
        QuickDialUtil.set(1, "+420111");

        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) Harness.shownDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, Instance.Registration.getAccountCount());
        assertFalse(provisioning.exists() || theme.exists());
        assertEquals("", QuickDialUtil.get(1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Util.isAppExit() && other.isFinishing() && reset.isFinishing());
        Intent next = Harness.nextStarted(reset);
        assertEquals(ThemeRequestActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("exit", false));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Activity exit = Harness.launch(next);
        assertTrue(exit.isFinishing());
        assertNull(exit.findViewById(R.id.submit));
        assertNull(Harness.nextStarted(exit));

        Activity start = Robolectric.buildActivity(ThemeRequestActivity.class).setup().get();
        assertNull(Harness.nextStarted(start));
        assertTrue(start.findViewById(R.id.submit).isShown());
    }
}
