/*
 * Web client for BrowserActivity's WebView: it routes link clicks, shows a modal progress dialog
 * while a page loads, and replaces the page with a local asset or a blank page on network, SSL or
 * loading errors. create picks Api23 on Marshmallow and later and Api10 otherwise; Api23 adds the
 * check that only errors of the main document are handled. Api10 writes the activity's
 * mNoInternetConnection flag, which the activity's touch handler reads to decide whether a tap
 * retries the start page.
 */
package cz.dorvezo.module.browser.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;

import java.util.List;

public class BrowserClient extends WebViewClient {

    public static BrowserClient create(BrowserActivity activity) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ? new Api23(activity)
            : new Api10(activity)
        ;
    }

    /**
     * Instances come from create or from the subclasses' constructors.
     */
    protected BrowserClient() { }

    @AndroidUtil.RequiresApi(Build.VERSION_CODES.M)
    @TargetApi(Build.VERSION_CODES.M)
    public static class Api23 extends Api10 {
        public Api23(BrowserActivity activity) {
            super(activity);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Reported for any failing resource the page requests; only a failure of the main
            // document replaces the page, and once (super would repeat it through the older form).
            if (!request.isForMainFrame()) {
                return;
            }
            // Load a blank page
            view.loadUrl(sErrorLoadingUrl);
            Toast.makeText(mActivity, mActivity.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
        }
    }

    public static class Api10 extends BrowserClient {

        protected BrowserActivity mActivity;
        /**
         * Progress dialog currently on screen, or null when none has been shown or it was
         * dismissed.
         */
        protected ProgressDialog mLoading;

        public Api10(BrowserActivity activity) {
            mActivity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With no network every link is cancelled and the local error page shown; a non-http
            // link such as tel: is sent to an app through ACTION_VIEW; any other URL loads in the
            // view. Returning true in every branch keeps the WebView from loading the URL itself.
            if (Instance.System.getCurrentNetwork() == Network.None) {
                view.stopLoading();
                view.loadUrl(sErrorLocalUrl);
                mActivity.mNoInternetConnection = true;
            }
            else if(!url.startsWith("http") && !url.startsWith("https")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if(isCallableIntent(intent)){
                    mActivity.startActivity(intent);
                }else {
                    //App is not installed
                    Toast.makeText(mActivity, mActivity.getString(R.string.error_loading_app), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                view.loadUrl(url);
                mActivity.mNoInternetConnection = false;
            }
            return true;
        }

        private boolean isCallableIntent(Intent intent) {
            Context context = AndroidUtil.getApplicationContext();
            PackageManager packageManager = context.getPackageManager();
            int flags = PackageManager.MATCH_DEFAULT_ONLY;

            // MATCH_DEFAULT_ONLY limits the match to activities accepting CATEGORY_DEFAULT, which
            // is what startActivity needs for an implicit intent.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, flags);

            boolean isIntentSafe = list.size() > 0;

            return isIntentSafe;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the load, and the local SSL error page is
            // shown in its place.
            super.onReceivedSslError(view, handler, error);
            view.loadUrl(sSslErrorLocalUrl);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading();
            view.loadUrl(sErrorLoadingUrl);
            Toast.makeText(mActivity, mActivity.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows at most one dialog at a time and none while the activity is finishing; it is
            // cancelable, so back dismisses it.
            if ((mLoading == null || !mLoading.isShowing()) && !mActivity.isFinishing()) {
                mLoading = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.loading), true, true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Dismissing can throw once the activity's window is gone, and the failure is only
            // printed.
            try {
                if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                    mLoading = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bundled asset pages shown when offline and on SSL errors.
     */
    public static final String sErrorLocalUrl = "file:///android_asset/defaults/errorPage.html";
    public static final String sSslErrorLocalUrl = "file:///android_asset/defaults/sslErrorPage.html";
    // Empty url, loaded in error states
    public static final String sErrorLoadingUrl = "about:blank";
}
