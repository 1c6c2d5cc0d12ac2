/*
 * Drives BrowserActivity inside the main tab activity through Robolectric's WebView shadow. open()
 * builds the main tabs, ensures a default account named "alice smith", sets the portal URL
 * template and switches to the Browser tab. The tests then call the WebViewClient, WebChromeClient
 * and DownloadListener that the activity installed, and read the last URL loaded. Together they
 * cover template filling, reloads on settings and connectivity changes, error pages, links with
 * other schemes, download naming, the file chooser and the back key.
 */
package cz.dorvezo.module.browser.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.Harness;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;
import cz.dorvezo.util.Util;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * open() appends "{username}" to this to form the template. The expected loaded URL
     * percent-encodes the space, giving "alice%20smith".
     */
    private static final String PORTAL = "http://localhost:47800/portal?user=";
    /**
     * Key events and results started for the browser go through the hosting tab activity, so tests
     * need it.
     */
    private CloudphoneMainTabActivity mMain;

    /** The main tabs with a signed-in user "alice smith", switched to the browser tab. */
    private BrowserActivity open() {
        mMain = Robolectric.buildActivity(CloudphoneMainTabActivity.class).setup().get();
        // An existing default account is kept; one is only saved when there is none.
        if (Instance.Registration.getDefaultAccount() == null) {
            Util.saveAccount(Xml.parse("<account><username>alice smith</username></account>"));
        }
        // The Browser tab reads this setting, and changing it later reloads the page, as the first
        // test checks.
        SoftphoneApplication.sAppContext.customTabUrl.set(PORTAL + "{username}");
        mMain.getTabHost().setCurrentTabByTag("Browser");
        // Lets the tab switch and the first load finish before the activity is looked up.
        Harness.settle(100);
        // The tab's activity is found under the same "Browser" tag that was used to select the
        // tab.
        return (BrowserActivity) mMain.getLocalActivityManager().getActivity("Browser");
    }

    private static String loaded(BrowserActivity browser) {
        // The shadow keeps the URL most recently passed to loadUrl, so this reflects the browser's
        // own loads.
        return shadowOf(browser.mWebView).getLastLoadedUrl();
    }

    private static WebViewClient client(BrowserActivity browser) {
        return shadowOf(browser.mWebView).getWebViewClient();
    }

    @Test
    public void tabLoadsBaseUrlWithAccountFieldsAndReloadsOnSettingsChange() {
        BrowserActivity browser = open();
        assertEquals(PORTAL + "alice%20smith", loaded(browser));

        // No reload call is made: setting the template alone must load the newly filled URL.
        SoftphoneApplication.sAppContext.customTabUrl.set("http://localhost:47800/portal?name={username}");
        assertEquals("http://localhost:47800/portal?name=alice%20smith", loaded(browser));
    }

    @Test
    public void networkChangeReloadsAndWithoutNetworkLinkShowsErrorPageThatTapReloads() {
        BrowserActivity browser = open();
        ConnectivityManager connectivity = (ConnectivityManager) browser.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the browser should serve its local error page for links. The
        // finally block restores the network so later steps and tests see it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            // The blank page makes the reload visible: after the broadcast the portal URL must be
            // loaded again.
            browser.mWebView.loadUrl("about:blank");
            // A connectivity change reloads the base URL even while offline.
            browser.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Harness.settle(100);
            assertEquals(PORTAL + "alice%20smith", loaded(browser));

            // While offline, following a link loads sErrorLocalUrl instead of the target.
            client(browser).shouldOverrideUrlLoading(browser.mWebView, "http://localhost:47800/portal?page=2");
            assertEquals(BrowserClient.sErrorLocalUrl, loaded(browser));

            // A down event and an up event 50 ms later at the same point form a tap, and a tap on
            // the error page reloads the base URL.
            long now = SystemClock.uptimeMillis();
            browser.mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            browser.mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            assertEquals(PORTAL + "alice%20smith", loaded(browser));
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
        // With the network back, a link is loaded directly.
        client(browser).shouldOverrideUrlLoading(browser.mWebView, "https://localhost/page");
        assertEquals("https://localhost/page", loaded(browser));
    }

    /** A failed request as the WebView reports it: for the page itself or for one of its parts. */
    private static void failed(BrowserActivity browser, boolean mainFrame) {
        // A request for a host that cannot be resolved. Only isForMainFrame varies between
        // callers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://nowhere.localhost/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // Reported as ERROR_HOST_LOOKUP through the overload that takes a request, which lets the
        // client see the main-frame flag.
        client(browser).onReceivedError(browser.mWebView, request, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        });
    }

    @Test
    public void pageErrorShowsBlankPageWithToastAndCertificateErrorItsPage() {
        BrowserActivity browser = open();
        // A failed part of the page is ignored: the URL stays the same and no toast appears.
        failed(browser, false);
        assertEquals(PORTAL + "alice%20smith", loaded(browser));
        assertEquals(0, ShadowToast.shownToastCount());
        // A failure of the page itself loads sErrorLoadingUrl and shows exactly one toast with the
        // error_loading_page text.
        failed(browser, true);
        assertEquals(BrowserClient.sErrorLoadingUrl, loaded(browser));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(browser.getString(R.string.error_loading_page), ShadowToast.getTextOfLatestToast());

        // A certificate error loads its own local page and cancels the handler, so the insecure
        // load does not go on.
        SslErrorHandler handler = new SslErrorHandler();
        client(browser).onReceivedSslError(browser.mWebView, handler, null);
        assertEquals(BrowserClient.sSslErrorLocalUrl, loaded(browser));
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    /**
     * Builds a minimal ResolveInfo, with an activity named "<package>.Main", so the package
     * manager can resolve an intent to it.
     */
    private static ResolveInfo app(String name) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = name;
        app.activityInfo.name = name + ".Main";
        return app;
    }

    @Test
    public void otherSchemeOpensItsAppElseToast() {
        BrowserActivity browser = open();
        Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:bob@localhost"));
        // No app handles mailto yet, so the link produces the error_loading_app toast instead of
        // starting anything.
        client(browser).shouldOverrideUrlLoading(browser.mWebView, "mailto:bob@localhost");
        assertEquals(browser.getString(R.string.error_loading_app), ShadowToast.getTextOfLatestToast());

        // Once an app resolves the VIEW intent, the same link starts that intent with the URL as
        // its data.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mail, app("com.example.mail"));
        client(browser).shouldOverrideUrlLoading(browser.mWebView, "mailto:bob@localhost");
        Intent started = Harness.nextStarted(browser);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("mailto:bob@localhost", started.getDataString());
    }

    /** Starts a download as the page would; answers the toast, once DownloadManager has the request. */
    private static String download(BrowserActivity browser, String url, String contentDisposition) {
        DownloadManager manager = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        // Comparing the request count before and after proves that each call adds exactly one
        // DownloadManager request.
        int count = shadowOf(manager).getRequestCount();
        shadowOf(browser.mWebView).getDownloadListener().onDownloadStart(url, "agent", contentDisposition, "application/pdf", 10);
        assertEquals(count + 1, shadowOf(manager).getRequestCount());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void downloadIsNamedByContentDispositionElseByUrl() {
        BrowserActivity browser = open();
        // The file name comes from Content-Disposition with its path parts removed, so
        // "../../report.pdf" becomes "report.pdf".
        assertEquals("Downloading report.pdf", download(browser, "http://localhost/get?id=1", "attachment; filename=../../report.pdf"));
        // An empty Content-Disposition falls back to the last segment of the URL path, here
        // "file.pdf".
        assertEquals("Downloading file.pdf", download(browser, "http://localhost/docs/file.pdf", ""));
        // Quotes around the file name are removed.
        assertEquals("Downloading report.pdf", download(browser, "http://localhost/get?id=1", "attachment; filename=\"report.pdf\""));
        // An empty filename value is treated like no header at all.
        assertEquals("Downloading file.pdf", download(browser, "http://localhost/docs/file.pdf", "attachment; filename="));
        assertEquals("Downloading file.pdf", download(browser, "http://localhost/docs/file.pdf", null));
        // When there is neither a header name nor a path segment, the result here is
        // "downloadfile.pdf".
        assertEquals("Downloading downloadfile.pdf", download(browser, "http://localhost/", ""));
    }

    @Test
    public void fileChooserAnswersThePageWithResultOrNull() {
        BrowserActivity browser = open();
        // A one-element array lets the anonymous callback store the answer that the test reads
        // afterwards.
        final Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answer[0] = value;
            }
        };
        Uri picked = Uri.parse("content://media/1");
        shadowOf(browser.mWebView).getWebChromeClient().onShowFileChooser(browser.mWebView, page, null);
        // The chooser is recorded on the main tab activity, not on the browser. It wraps an
        // ACTION_GET_CONTENT intent as its EXTRA_INTENT.
        Intent chooser = shadowOf((Activity) mMain).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The system hands a tab's result to the tab activity.
        browser.onActivityResult(BrowserActivity.INPUT_FILE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(picked));
        // An OK result answers the page's callback with an array holding the picked URI.
        assertArrayEquals(new Uri[] {picked}, answer[0]);

        // A new chooser is opened first, so the page again has a callback waiting. A cancel then
        // answers it with null.
        shadowOf(browser.mWebView).getWebChromeClient().onShowFileChooser(browser.mWebView, page, null);
        browser.onActivityResult(BrowserActivity.INPUT_FILE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void backGoesBackInHistoryElseToTheHomeTab() {
        BrowserActivity browser = open();
        // Two history entries mean the browser can go back.
        shadowOf(browser.mWebView).pushEntryToHistory(PORTAL + "alice%20smith");
        shadowOf(browser.mWebView).pushEntryToHistory("http://localhost:47800/portal?page=2");
        // A full press, down then up, is sent to the main tab activity. It must reach the
        // browser's goBack once and leave the Browser tab selected.
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(browser.mWebView).getGoBackInvocations());
        assertEquals("Browser", mMain.getTabHost().getCurrentTabTag());

        // With no history left, the same press switches the tabs to "Dialer".
        browser.mWebView.clearHistory();
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Dialer", mMain.getTabHost().getCurrentTabTag());
    }
}
