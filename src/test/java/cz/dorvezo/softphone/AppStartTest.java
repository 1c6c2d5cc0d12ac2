/*
 * Robolectric tests of what the launcher activity does at start. With no provisioning file it
 * shows its sign-in form. Once a provisioning file exists, it hands over to the main tab activity
 * and finishes. The second test creates that file in the app's private data directory before
 * building the launcher, so that order matters. The tab activity it starts is then launched and
 * checked for its dialer child and tab count.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cz.dorvezo.Harness;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsTheSignInScreenOfInitialScreenXml() {
        Activity activity = Robolectric.buildActivity(ThemeRequestActivity.class).setup().get();

        // The button label and both hints are compared as literal strings, so a change to those
        // resources must be matched here.
        assertEquals("Sign in to the cloud", ((Button) activity.findViewById(R.id.submit)).getText().toString());
        assertEquals("username@cloud id", ((TextView) activity.findViewById(R.id.username)).getHint().toString());
        assertEquals("Password", ((TextView) activity.findViewById(R.id.password)).getHint().toString());
    }

    @Test
    public void provisionedAppGoesStraightToTheMainTabs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // assertTrue also guards that the file was not already there, because createNewFile
        // returns false for an existing file.
        assertTrue(new File(context.getDir("data", Context.MODE_PRIVATE), "provisioning.xml").createNewFile());

        Activity launcher = Robolectric.buildActivity(ThemeRequestActivity.class).setup().get();
        Intent next = Harness.nextStarted(launcher);
        assertEquals(CloudphoneMainTabActivity.class.getName(), next.getComponent().getClassName());
        // The launcher must both start the tabs and finish itself, so Back cannot return to it.
        assertTrue(launcher.isFinishing());

        CloudphoneMainTabActivity main = (CloudphoneMainTabActivity) Harness.launch(next);
        assertTrue(main.getLocalActivityManager().getActivity("Dialer") instanceof DialerActivity);
        // Five tabs are expected, with the dialer registered under the id "Dialer".
        assertEquals(5, main.getTabWidget().getTabCount());
    }
}
