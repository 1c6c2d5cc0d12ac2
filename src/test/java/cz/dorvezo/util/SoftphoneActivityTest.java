package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import cz.dorvezo.components.WebView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;

@RunWith(RobolectricTestRunner.class)
public class SoftphoneActivityTest {
    /** A screen with a PDF view and its page controls. */
    public static class Screen extends SoftphoneActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            for (int id : new int[]{R.id.controlsContainer, R.id.btn_back, R.id.page_count, R.id.btn_forward}) {
                View view = id == R.id.page_count ? new TextView(this) : new ImageView(this);
                view.setId(id);
                root.addView(view);
            }
            mWebView = new WebView(this, null);
            root.addView(mWebView);
            setContentView(root);
            initializePdfViewControls();
        }

        @Override
        public String getName() {
            return "screen";
        }
    }

    @Test
    public void lifecycleShowsInTheRegistryAndALanguageChangeReachesEveryActivity() {
        RunningActivities running = SoftphoneApplication.sInstance.mRunningActivities;
        ActivityController<Screen> a = Robolectric.buildActivity(Screen.class).create();
        assertEquals(0, running.getState(a.get()));
        assertEquals(1, running.getState(a.start().get()));
        assertEquals(2, running.getState(a.resume().get()));
        assertEquals(1, running.getState(a.pause().get()));
        assertEquals(0, running.getState(a.stop().get()));
        ActivityController<Screen> b = Robolectric.buildActivity(Screen.class).setup();

        Util.setLanguage("de");
        Screen oldB = b.get();
        b.pause().resume();
        idle();
        assertNotSame(oldB, b.get());
        assertEquals(-1, running.getState(oldB));
        assertEquals(Locale.GERMAN, b.get().getResources().getConfiguration().locale);
        Screen oldA = a.get();
        a.start().resume();
        idle();
        assertNotSame(oldA, a.get());
        // Once in the new language, an activity is not recreated again.
        Screen newB = b.get();
        b.pause().resume();
        idle();
        assertSame(newB, b.get());
    }

    @Test
    public void pdfControlsPageThroughTheDocumentAndShowOnlyPastOnePage() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        TextView count = screen.findViewById(R.id.page_count);
        View controls = screen.findViewById(R.id.controlsContainer);
        screen.mWebView.loadPdf(pdf(1));
        idle();
        assertEquals("1 / 1", count.getText().toString());
        assertEquals(View.GONE, controls.getVisibility());

        File three = pdf(3);
        screen.mWebView.loadPdf(three);
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.btn_forward).performClick();
        }
        idle();
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals("3 / 3", count.getText().toString());
        assertTrue(shadowOf(screen.mWebView).getLastLoadedUrl().endsWith(three.getName() + "#page=3"));
        screen.findViewById(R.id.btn_back).performClick();
        idle();
        assertEquals("2 / 3", count.getText().toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PDF of the given number of empty pages. */
    private static File pdf(int pages) throws Exception {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Count " + pages + ">> endobj\n");
        for (int i = 0; i < pages; i++) {
            pdf.append(i + 3).append(" 0 obj <</Type/Page /Parent 2 0 R>> endobj\n");
        }
        File file = File.createTempFile("doc", ".pdf");
        Files.write(file.toPath(), pdf.append("%%EOF\n").toString().getBytes("ISO-8859-1"));
        return file;
    }
}
