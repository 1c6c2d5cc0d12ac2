/*
 * Hosts a WebView that shows a configured start page and reloads it on settings changes, network
 * changes and the menu's home item. It also reloads on resume when the computed address differs
 * from the one last stored in private preferences. The address comes from a URL template in the
 * application context, with parameters filled from the default account when one exists. Downloads
 * started by the page go to the system download manager, under a file name taken from the response
 * header or the URL. File inputs open a system chooser; the chrome client for the device's API
 * level first installs a single shared callback, which onActivityResult then answers with the
 * picked or photographed item.
 */
package cz.dorvezo.module.browser.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SoftphoneActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BrowserActivity extends SoftphoneActivity implements Softphone.NetworkStateListener, SettingsObserver {
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Request code for every chooser started by the two chrome clients; onActivityResult answers
     * the pending callback only for this code.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Pending file-chooser answer, static so there is one slot across instances; a chrome client
     * sets it before starting a chooser, and onActivityResult sets it back to null after
     * delivering a result.
     */
    public static ValueCallback<Uri> mFileUriCallback;
    protected WebView mWebView;
    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a longer press or a
     * scroll.
     */
    private long mTimeTouched = 0;
    /**
     * Package-private so the web client can set it when it shows the offline error page and clear
     * it when a link loads normally; while it is set, a tap retries the start page.
     */
    boolean mNoInternetConnection = false;
    /**
     * File URI the camera app was asked to write to; returned as the result when the camera
     * answers OK without an intent.
     */
    private Uri mCameraPhotoPath;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_layout);

        // Registers for onSettingsChanged, which reloads the start page because the URL template
        // or account may have changed.
        SoftphoneApplication.addSettingsObserver(this);

        mWebView = findViewById(R.id.webView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // The web client is chosen by API level in BrowserClient.create and keeps this activity to
        // update mNoInternetConnection and show toasts and the progress dialog.
        mWebView.setWebViewClient(BrowserClient.create(this));
        // Lollipop and later call onShowFileChooser, while older WebViews call the openFileChooser
        // forms; both clients fill mFileUriCallback.
        mWebView.setWebChromeClient(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ChromeClient21() : new ChromeClient10());
        Softphone.setNetworkStateListener(this);

        // Also stores the computed URL, so the first onResume finds no change and does not load it
        // a second time.
        loadBaseURL();

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTimeTouched = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap is an up event within the system tap timeout of the down event: if
                        // the timeout were 100 ms, a down at 1000 and an up at 1080 retries the
                        // start page while offline, but an up at 1200 does not.
                        if (System.currentTimeMillis() - mTimeTouched <= ViewConfiguration.getTapTimeout() && mNoInternetConnection == true){
                            loadBaseURL();
                        }
                        break;
                }
                // Returning false lets the WebView still handle the touch itself, so links and
                // scrolling keep working.
                return false;
            }

        });

        /**
         * download listener
         */
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                // try to get filename from Content-Disposition
                String filename = "";
                // A header such as `attachment; filename="report.pdf"` yields "report.pdf". The
                // value is passed through fileNameOnly so it cannot name a directory.
                String[] contents = contentDisposition == null ? new String[0] : contentDisposition.split(";");
                // The first part starting with filename= wins and quotes are stripped; a part such
                // as filename*=UTF-8''x does not match, so the URL is used instead.
                for (String content : contents) {
                    if (content.trim().startsWith("filename=")) {
                        filename = fileNameOnly(content.trim().substring("filename=".length()).replace("\"", ""));
                        break;
                    }
                }
                //If filename is empty, get it from URL
                if(TextUtils.isEmpty(filename)){
                    Uri uri = Uri.parse(url);
                    // getLastPathSegment gives null for a URL with no path; fileNameOnly passes
                    // the null through and the next check treats it as empty.
                    filename = fileNameOnly(uri.getLastPathSegment());
                }
                // A URL without a path names no file either: a default name is made up.
                if(TextUtils.isEmpty(filename)){
                    filename = URLUtil.guessFileName(url, null, mimetype);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                // Saved into the shared Downloads directory under the chosen name, with a
                // notification on completion where the API allows it.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);
                Toast.makeText(getApplicationContext(), getString(R.string.downloading_file, filename), Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Results for other request codes, or arriving when no callback is pending, go to the
        // superclass.
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFileUriCallback != null) {
            Uri result = null;
            if (resultCode == RESULT_OK) {
                // A camera given EXTRA_OUTPUT may return no intent, so the recorded photo path is
                // used; a picked document comes back as the intent's data string.
                if (intent == null) {
                    if (mCameraPhotoPath != null)
                        result = mCameraPhotoPath;
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null)
                        result = Uri.parse(dataString);
                }
            }
            // A null result, on cancel or with nothing returned, tells the page that no file was
            // chosen.
            mFileUriCallback.onReceiveValue(result);
            mFileUriCallback = null;
        }
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Keeps only the last path element, so "../dir/report.pdf" becomes "report.pdf"; "." and ".."
     * become empty so the caller falls back to the next name source, and null stays null.
     */
    private static String fileNameOnly(String name) {
        if (name == null)
            return null;
        String base = new File(name).getName();
        if (base.equals(".") || base.equals(".."))
            return "";
        return base;
    }

    /**
     * Private preferences file and key that hold the address last loaded, read by onResume to
     * detect a changed configuration.
     */
    protected static final String PREFERENCES_NAME = "BrowserActivity";
    protected static final String LAST_BASE_URL = "LAST_BASE_URL";

    protected static String getLastBaseUrl() {
        SharedPreferences preferences = SoftphoneApplication.sInstance.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        return preferences.getString(LAST_BASE_URL, null);
    }

    protected static void setLastBaseUrl(String url) {
        SharedPreferences preferences = SoftphoneApplication.sInstance.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_BASE_URL, url);
        // commit writes synchronously, so a getLastBaseUrl call right after sees the new value.
        editor.commit();
    }

    /**
     * Without a default account the template is returned as it is; otherwise its parameters are
     * filled from that account by AppContext.replaceUrlParameters.
     */
    public static String getBaseUrl() {
        String url = SoftphoneApplication.sAppContext.customTabUrl.get();
        if (Instance.Registration.getDefaultAccount() != null) {
            url = AppContext.replaceUrlParameters(url, Instance.Registration.findAccount(Instance.Registration.getDefaultAccount()));
        }
        return url;
    }

    protected void loadBaseURL() {
        String url = getBaseUrl();
        // Stored even when empty, so onResume sees no difference and does not retry an empty
        // address each time.
        setLastBaseUrl(url);
        if (!TextUtils.isEmpty(url))
            mWebView.loadUrl(url);
    }

    @Override
    public String getName() {
        return "Browser - Activity";
    }

    @Override
    public void onSettingsChanged() {
        loadBaseURL();
    }

    @Override
    public void onBackPressed() {

        // Walks back through page history first; only at the first page does back switch the
        // hosting tab activity to its home tab.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            if (getParent().getClass().equals(Settings.getMainTabActivity())) {
                ((MainTabActivity) getParent()).setTabHome();
            }
        }
    }

    @Override
    public void onNetworkStateChanged(Network network) {
        loadBaseURL();
    }

    protected void onMenuHome() {
        loadBaseURL();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        final int id = item.getItemId();
        // The home item reloads the configured start page, dropping whatever page the user
        // navigated to.
        if (id == R.id.menu_browser_home) {
            onMenuHome();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload only when the configured URL has changed since the last load
        if (!TextUtils.equals(getBaseUrl(), getLastBaseUrl()))
            loadBaseURL();
    }

    @AndroidUtil.RequiresApi(value = Build.VERSION_CODES.LOLLIPOP)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ChromeClient21 extends WebChromeClient{

        /**
         * Any earlier pending request is answered with null first so its WebView callback is not
         * left waiting; the wrapper then adapts the single-Uri slot to the array form, null
         * meaning cancel.
         */
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         final ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) { // Double check that we don't have any existing callbacks
            if (mFileUriCallback != null) {
                mFileUriCallback.onReceiveValue(null);
                mFileUriCallback = null;
            }
            mFileUriCallback = new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(Uri value) {
                    filePathCallback.onReceiveValue(value == null ? null : new Uri[] {value});
                }
            };

            Intent intentTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered only when some app can handle the capture intent.
            if (intentTakePicture.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    intentTakePicture.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    Toast.makeText(BrowserActivity.this, "Exception creating file", Toast.LENGTH_SHORT).show();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Recorded so onActivityResult can return this URI when the camera replies
                    // without an intent.
                    mCameraPhotoPath = Uri.fromFile(photoFile);
                    intentTakePicture.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath);
                }
                else {
                    // Prevents NullPointerException passed to the intent chooser
                    // when creating the image file returns null.
                    intentTakePicture = null;
                }
            }
            else {
                // No camera app, offer only the content chooser
                intentTakePicture = null;
            }

            // To continue with the intent chooser
            final Intent intentContent = new Intent(Intent.ACTION_GET_CONTENT);
            intentContent.addCategory(Intent.CATEGORY_OPENABLE);
            intentContent.setType("image/*");

            // Set up additional intents
            final Intent[] intents;
            // The content picker is the chooser's main intent and the camera, when available, is
            // added as an extra initial choice.
            if (intentTakePicture != null)
                intents = new Intent[]{intentTakePicture};
            else
                intents = new Intent[0];
            final Intent intentChooser = new Intent(Intent.ACTION_CHOOSER);
            intentChooser.putExtra(Intent.EXTRA_INTENT, intentContent);
            intentChooser.putExtra(Intent.EXTRA_TITLE, "File Browser");
            intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);

            // Returning true tells the WebView the request is taken over and filePathCallback will
            // be called once onActivityResult delivers.
            startActivityForResult(intentChooser, INPUT_FILE_REQUEST_CODE);
            return true;
        }

        /**
         * Creates an empty file in the public Pictures directory named JPEG_, then a
         * yyyyMMdd_HHmmss time stamp and a number added by createTempFile, ending in .jpg;
         * Locale.US keeps the digits ASCII.
         */
        private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            File imageFile = File.createTempFile(imageFileName,  /* prefix */".jpg",         /* suffix */storageDir      /* directory */ );
            return imageFile;
        }

    }

    /**
     * Serves WebViews older than Lollipop; each of the three openFileChooser forms ends in the
     * two-argument one, which stores the WebView's callback directly in the shared slot.
     */
    private class ChromeClient10 extends WebChromeClient{
        public void openFileChooser( ValueCallback<Uri> uploadFile, String acceptType ) {

            mFileUriCallback = uploadFile;
            Intent i = new Intent( Intent.ACTION_GET_CONTENT );
            i.addCategory( Intent.CATEGORY_OPENABLE );
            // With no accept type from the page, the chooser offers images.
            i.setType( acceptType != null ? acceptType : "image/*" );
            BrowserActivity.this.startActivityForResult( Intent.createChooser( i, "File Browser" ), INPUT_FILE_REQUEST_CODE );
        }

        public void openFileChooser( ValueCallback<Uri> uploadFile) {
            openFileChooser(uploadFile, null);
        }

        public void openFileChooser( ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            // The capture hint is not used; the plain content chooser is shown.
            openFileChooser(uploadFile, acceptType);
        }

    }
}
