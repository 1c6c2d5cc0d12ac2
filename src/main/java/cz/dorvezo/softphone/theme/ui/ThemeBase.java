/*
 * Activity base for the cloud provisioning screens. On start it either forwards straight to the
 * provisioned main screen, when a saved provisioning.xml exists in the private data directory, or
 * it loads the initial-screen XML from assets, which drives the theming helpers. Those helpers
 * read colors and images from mInitialScreen and the design asset folder and apply them to
 * backgrounds, edit texts, buttons and links, so mInitialScreen must be loaded first.
 * downloadProvisioning checks connectivity, then starts an InitialDownloader with the cloud id,
 * username and password that subclasses supply, and shows progress dialogs; the downloader reports
 * back through three callback fields. On success the downloaded provisioning and theme are
 * installed and the main screen is started; on failure mError is filled and shown through the
 * managed dialog ids handled in onCreateDialog.
 */
package cz.dorvezo.softphone.theme.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.URL;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.provisioning.InitialDownloader;
import cz.dorvezo.softphone.provisioning.InitialScreen;
import cz.dorvezo.softphone.registration.util.RegistrationUtil;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.FilterableStateListDrawable;
import cz.dorvezo.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base functionality shared by provisioning classes
 */
public class ThemeBase extends Activity {

    /**
     * Holds the most recently created instance; each onCreate overwrites it.
     */
    public static ThemeBase sInstance;
    /**
     * Name passed to getDir, giving the app-private directory where provisioning.xml is looked
     * for.
     */
    public final static String DATA_DIR = "data";

    /**
     * Intent for the main screen, built in onCreate and started either at once when already
     * provisioned or after a successful download.
     */
    protected Intent mProvisionedActivity;

    protected File mDataDirectory;

    /**
     * When non-empty, getCloudId uses this value in place of the part after the last @ of the
     * username.
     */
    protected String mHardcodedCloudId;

    /**
     * Set true in onCreate; the progress callback only touches the dialog and bar while it is
     * true.
     */
    protected boolean mAlive;
    /**
     * Only read by downloadProvisioning to choose the no-network dialog: null selects the plain
     * one, any other value the one that closes this screen.
     */
    protected Xml mProvisioning;

    protected static final String ASSETS_DIR = "cloudphone_design/";

    /**
     * File names are appended directly to this prefix, so cloudBgImage.png becomes
     * asset:cloudphone_design/cloudBgImage.png.
     */
    protected static final String FULL_ASSETS_DIR = "asset:" + ASSETS_DIR;
    public static final String INITIAL_SCREEN_FILE = "asset:" + "/plists/initialscreen.xml";

    public static final String PROVISIONIG_XML = "provisioning.xml";

    public static final String CLOUD_USERNAME = "cloud_username";
    public static final String CLOUD_PASSWORD = "cloud_password";

    /**
     * Chunk size in bytes used by getLocalProvisioning when copying the asset stream.
     */
    protected static final int BUFFER_SIZE = 1024;

    // default focused color of edit text underline
    public static final int EDIT_FOCUSED_COLOR = 0xFF56A5C6;

    protected String mCloudPortalAddresses = "";

    protected boolean mUseLocalProvisioning;

    /** Initial screen. */
    protected InitialScreen mInitialScreen;

    /** Initial provisioning stuff */
    protected InitialDownloader mInitialDownloader;

    /**
     * Bar inside the download dialog layout; a new one is taken from each started download's
     * dialog and updated by updateStatus.
     */
    protected ProgressBar mProgressBar;

    /**
     * True from a started download until its completion, cancellation or failed start; it is set
     * before updateSubmitButton so subclasses can reflect it.
     */
    protected boolean mDownloading;

    /**
     * Message shown by the provisioning error dialog; cleared at the start of each download and
     * set before showDialog.
     */
    protected String mError;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sInstance = this;
        mAlive = true; // we're being initialized

        // getDir creates the directory if needed; a provisioning.xml file in it marks the app as
        // provisioned.
        mDataDirectory = getDir(DATA_DIR, MODE_PRIVATE);

        // prepare the activity we'll route to after provisioning
        mProvisionedActivity = new Intent(this, CloudphoneMainTabActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the main screen in a fresh task, dropping any
        // activities left in the old one.
        mProvisionedActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // load library
        SoftphoneApplication.loadLibrary(this);

        CloudphoneAppContext.initVerifier();

        // here we will check if we are provisioned
        // if provisioned, we have provisioning.xml in internal directory
        final File provisioning = new File(mDataDirectory, PROVISIONIG_XML);
        if (provisioning.exists()) {
            // Finishing before starting the next activity keeps this screen out of the back stack;
            // the intent data, such as a link that opened the app, is passed on to the main
            // screen.
            finish();

            // just proceed to provisioned area
            final Uri uri = getIntent().getData();
            if (uri != null) {
                mProvisionedActivity.setData(uri);
            }
            startActivity(mProvisionedActivity);
        } else {
            try {
                // load initial screen
                Xml root = new URL(INITIAL_SCREEN_FILE).asXml();
                // Any failure here is swallowed and leaves mInitialScreen null; the theming
                // helpers below read from it, so they must only run after a successful load.
                mInitialScreen = new InitialScreen(root);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Create and return state list drawable
     *
     * @param enabled  - enabled button
     * @param pressed  - clicked button
     * @param disabled - disabled button
     * @return - drawable
     */
    protected Drawable createStateListDrawable(String enabled, String pressed, String disabled) {
        // A state list uses the first entry whose states all match the view, so the order below
        // decides which image wins: pressed and enabled first, then enabled alone, then the empty
        // set that catches every other case, i.e. a disabled button.
        FilterableStateListDrawable stateListDrawable = new FilterableStateListDrawable();

        // Add all possible states
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                new URL(FULL_ASSETS_DIR + pressed).asDrawable());

        stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                new URL(FULL_ASSETS_DIR + enabled).asDrawable());

        // The disabled look reuses the enabled image with a gray filter; SRC_IN keeps the image's
        // shape and paints it in the semi-opaque gray.
        stateListDrawable.addState(new int[]{}, new URL(FULL_ASSETS_DIR + enabled).asDrawable(),
                new PorterDuffColorFilter(0xBBA8A8A8, PorterDuff.Mode.SRC_IN));

        return stateListDrawable;
    }

    /**
     * Create and return state list drawable for text views (EditText)
     *
     * @param normal  - normal state
     * @param pressed - focused state
     * @return - drawable
     */
    protected Drawable createTextViewStateListDrawable(int normal, int pressed) {
        // Same first-match rule as above: the focused entry must come before the empty catch-all
        // entry or it would never be used.
        FilterableStateListDrawable stateListDrawable = new FilterableStateListDrawable();

        // Add all possible states
        Drawable drawable = AndroidUtil.getDrawable(R.drawable.abc_textfield_activated_mtrl_alpha);

        // SRC_ATOP paints the color over the opaque pixels of the stock underline image, tinting
        // it while keeping its shape.
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, drawable
                , new PorterDuffColorFilter(pressed, PorterDuff.Mode.SRC_ATOP));

        drawable = AndroidUtil.getDrawable(R.drawable.abc_textfield_default_mtrl_alpha);
        stateListDrawable.addState(new int[]{}, drawable
                , new PorterDuffColorFilter(normal, PorterDuff.Mode.SRC_ATOP));

        return stateListDrawable;
    }

    /**
     * Set backgroundLayout drawable, color and logo of activity and override colors
     *
     * @param view - root backgroundLayout view
     */

    protected void setBackgroundDrawable(View view) {
        // check if color is defined or there is only drawable
        String color = mInitialScreen.getBgColor();
        // The background image is looked up in the design assets; the checks below treat a null
        // drawable as no image.
        URL url = new URL(FULL_ASSETS_DIR + "cloudBgImage.png");
        Drawable drawable = url.asDrawable();
        // Three cases: color and image together give a LayerDrawable with the color underneath the
        // image; no color uses the image alone, which may be null; a color without an image uses
        // the color alone.
        if (!TextUtils.isEmpty(color) && drawable != null) {
            ColorDrawable colorDrawable = new ColorDrawable(convertAlphaColor(color));
            // there is both
            Drawable[] arrays = new Drawable[2];
            arrays[0] = colorDrawable;
            arrays[1] = drawable;
            // Layers are drawn in array order, so index 0, the color, is the bottom layer.
            LayerDrawable layerdBackground = new LayerDrawable(arrays);
            Util.setBackgroundDrawable(view, layerdBackground);
        } else if (TextUtils.isEmpty(color)) {
            Util.setBackgroundDrawable(view, drawable);
        } else {
            ColorDrawable colorDrawable = new ColorDrawable(convertAlphaColor(color));
            Util.setBackgroundDrawable(view, colorDrawable);
        }
    }

    /**
     * Rewrite color edit text.
     *
     * @param editText view
     */
    protected void setEditTextColors(TextView editText) {
        String color = mInitialScreen.getUsernamePasswordTextColor();

        if (!TextUtils.isEmpty(color)) {
            editText.setTextColor(convertAlphaColor(color));

            // The hint uses the same color at reduced alpha so it stands out less than typed text.
            int hintColor = convertAlphaColor(color);
            // Only strings longer than 7 characters, like #rrggbbaa, carry their own alpha.
            // Example: #336699CC gives alpha 0xCC = 204, halved to 102; alphas of 8 or less are
            // kept as they are. alpha / 2 is integer division, so 205 also gives 102 before the
            // rounding.
            if (color.length() > 7) {
                int alpha = Color.alpha(hintColor);
                if (alpha > 8) {
                    alpha = Math.round(alpha / 2);
                }
                hintColor = Color.argb(alpha, Color.red(hintColor), Color.green(hintColor),
                        Color.blue(hintColor));
            } else {
                // A #rrggbb color has full alpha, so the hint gets a fixed alpha of 128, about
                // half opacity.
                hintColor = Color.argb(128, Color.red(hintColor), Color.green(hintColor), Color.blue(hintColor));
            }
            editText.setHintTextColor(hintColor);
        }
    }

    /**
     * Creates state list drawable with specific color
     *
     * @param editText
     */
    protected void setEditTextBackground(EditText editText) {
        String normal = mInitialScreen.getEditTextNormalColor();
        String pressed = mInitialScreen.getEditTextFocusedColor();
        Drawable newBackground;

        // custom colors only if both are defined
        if (!TextUtils.isEmpty(pressed) && !TextUtils.isEmpty(normal)) {
            // Configured colors are used only as a pair; if either is missing, both defaults,
            // white and EDIT_FOCUSED_COLOR, are used instead.
            newBackground = createTextViewStateListDrawable(convertAlphaColor(normal), convertAlphaColor(pressed));
        } else {
            newBackground = createTextViewStateListDrawable(Color.WHITE, EDIT_FOCUSED_COLOR);
        }

        Util.setBackgroundDrawable(editText, newBackground);

        // Runs after the background is replaced so the 8 dp left inset is applied last.
        setLeftPadding(editText);
    }

    /**
     * Set left padding
     *
     * @param view - view
     */
    private void setLeftPadding(EditText view) {
        // 8 dp converted to pixels for this screen; at a density of 2.0 that is 16 px. Only the
        // left padding changes; the other three are read back and kept.
        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8,
                getResources().getDisplayMetrics());

        int rightPadding = view.getPaddingRight();
        int topPadding = view.getPaddingTop();
        int bottomPadding = view.getPaddingBottom();
        view.setPadding(padding, topPadding, rightPadding, bottomPadding);
    }

    /**
     * Set override color to button text
     *
     * @param button
     */
    protected void setButtonTextColor(Button button) {
        String color = mInitialScreen.getMainButtonTextColor();

        // Without a configured color the button keeps the text color from its layout.
        if (!TextUtils.isEmpty(color))
            button.setTextColor(convertAlphaColor(color));
    }

    /**
     * Convert color string to int color
     *
     * @param colorString
     * @return
     */
    protected int convertAlphaColor(String colorString) {
        int bodyColor;

        // Strings of more than 7 characters are taken as #rrggbbaa and reordered. Example:
        // #11223344 becomes #44112233, that is alpha 0x44 with red 0x11, green 0x22 and blue 0x33.
        if (colorString.length() > 7) {
            try {
                StringBuffer buffer = new StringBuffer();
                buffer.append("#").append(colorString.substring(7, colorString.length())).append(colorString.substring(1, 7));
                String body = buffer.toString();
                // move the trailing alpha to the front: #rrggbbaa -> #aarrggbb
                bodyColor = Color.parseColor(body);
            } catch (Exception e) {
                // A color name longer than 7 characters, such as lightgray, fails after reordering
                // and is then parsed as given; if that fails too, Color.parseColor throws
                // IllegalArgumentException to the caller.
                bodyColor = Color.parseColor(colorString);
            }
        } else {
            // Short strings such as #rrggbb or a name like red go straight to Color.parseColor,
            // which throws IllegalArgumentException for input it does not know.
            bodyColor = Color.parseColor(colorString);
        }

        return bodyColor;
    }

    /**
     * Set link nodes.
     *
     * @param cloudLinks root node
     */
    protected void setLinkNodes(Xml cloudLinks) {
        // cloudLinks - root cloudLinks
        Xml[] link = cloudLinks.getChildren();
        // Children are matched by index with the two link views: child 0 fills link1 and child 1
        // fills link2.
        if (link != null) {
            TextView[] textViews = new TextView[]{
                    (TextView) findViewById(R.id.link1),
                    (TextView) findViewById(R.id.link2)
            };
            for (int i = 0; i < link.length; i++) {
                String title = link[i].getChildValue("title");
                String url = link[i].getChildValue("url");
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                    // Title and url are built into an anchor tag and rendered by Html.fromHtml;
                    // the movement method set below makes the link respond to taps.
                    textViews[i].setText(Html.fromHtml("<a href=" + url + ">" + title + "</a> "));
                }
                String textColor = link[i].getChildValue("textColor");
                if (!TextUtils.isEmpty(textColor)) {
                    textViews[i].setLinkTextColor(convertAlphaColor(textColor));
                }
                // Each link view is made visible and clickable even when title or url is missing,
                // in which case it keeps the text from its layout.
                textViews[i].setMovementMethod(LinkMovementMethod.getInstance());
                textViews[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Download dialog holding mProgressBar; created in downloadProvisioning, shown on progress
     * reports, dismissed on completion or cancel.
     */
    public Dialog mProgressDialog;
    /**
     * Indeterminate spinner shown as soon as a download starts, and dismissed together with
     * mProgressDialog.
     */
    public ProgressDialog mParsingDialog;

    //Dialogs constants
    public static final int DIALOG_EMPTY_CODE = 1; // Empty code
    public static final int DIALOG_INVALID_NAME = 2; // Invalid cloudphone id
    public static final int DIALOG_NETWORK_CONNECTION_FAILED = 5; // Network connection failed
    public static final int DIALOG_NETWORK_CONNECTION_FAILED_QUIT = 6; // No network connection
    public static final int DIALOG_CERTIFICATE_ERROR = 7; // Certificate validation error
    protected static final int DIALOG_ERROR_PROVISIONING = 8; // Error provisioning
    protected static final int DIALOG_ERROR_COUNTRY = 9; // Error country

    protected static final int QRCODE_REQUEST_CODE = 1234; // QR code scanner

    /**
     * Title of the provisioning and country error dialogs.
     */
    protected String mTitle;

    @SuppressWarnings({"SameReturnValue", "deprecation"})
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialog: the Activity calls this once per id and caches the result, which is why
        // error dialogs whose text changes are removed with removeDialog before showDialog.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_EMPTY_CODE:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.please_fill_all)
                        .setTitle(getResources().getString(android.R.string.dialog_alert_title))
                        .setNeutralButton(getResources().getString(R.string.ok), null)
                        .create();
                break;
            case DIALOG_INVALID_NAME:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.invalid_name)
                        .setTitle(getResources().getString(android.R.string.dialog_alert_title))
                        .setNeutralButton(getResources().getString(R.string.ok), null)
                        .create();
                break;
            case DIALOG_NETWORK_CONNECTION_FAILED:
                // Reuses the call-error dialog built for the network-failure case of the main tab
                // screen.
                dialog = Util.createCallErrorDialog(MainTabActivity.DIALOG_CALL_FAILED_NETWORK, this);
                break;
            case DIALOG_NETWORK_CONNECTION_FAILED_QUIT:
                // Both dismissing the dialog and pressing OK finish this activity.
                dialog = new AlertDialog.Builder(ThemeBase.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.no_network_connection)
                        .setTitle(R.string.error)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();
                break;
            case DIALOG_CERTIFICATE_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.network_security_error)
                        .setMessage(R.string.certificate_validation_failed)
                        .setPositiveButton(R.string.add_exception, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Adds an exception for the host and hash held in the two fields
                                // below; they must be set before this dialog is shown.
                                CloudphoneAppContext.addCertificateException(mCertificateHostException, mCertificateHashException);
                            }
                        })
                        .setNegativeButton(R.string.cancel_downloading, null)
                        .create();
                break;
            // When mError is null nothing is built and null is returned, the same as for an
            // unknown id.
            case DIALOG_ERROR_COUNTRY:
            case DIALOG_ERROR_PROVISIONING:
                if (mError != null) {
                    dialog = new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(mError)
                            .setTitle(mTitle)
                            .setNeutralButton(this.getResources().getString(R.string.ok),
                                    null)
                            .create();
                    break;
                }
        }
        return dialog;
    }

    public String mCertificateHostException;
    public String mCertificateHashException;

    /**
     * Runs when the downloader finishes; both dialogs are dismissed and the download flag cleared
     * before either branch, so the screen is reset on success and on error alike.
     */
    private InitialDownloader.CompletionCallback downloadComplete = new InitialDownloader.CompletionCallback() {

        @SuppressWarnings("deprecation")
        @Override
        public void run(int errorKind) {
            mDownloading = false;
            mProgressDialog.dismiss();
            mParsingDialog.dismiss();

            // 2 - provisioning downloaded successfully
            if (errorKind == InitialDownloader.SUCCESS){
                Xml extProv = mInitialDownloader.getExternalProvisioning(); //load the newly downloaded external provisioning
                CloudphoneAppContext.setExternalProvisioning(extProv);
                CloudphoneAppContext.onProvisioned();
                // The theme zip path is read after the provisioning is stored and onProvisioned
                // has run; addTheme returning null aborts with a RuntimeException before any
                // further step.
                String themeZipPath = CloudphoneAppContext.getDownloadedThemeZipPath();

                // install the downloaded theme
                final String themeName = ThemeManager.addTheme(themeZipPath);
                if (themeName == null) {
                    throw new RuntimeException("Cannot add theme");
                }
                // clear cloud reset flag
                CloudphoneAppContext.cancelReset();

                // route to the new provisioned 'home'
                mProvisionedActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // This screen finishes before the main screen starts, keeping it out of the back
                // stack; registration is marked as not registered first.
                finish();
                RegistrationUtil.setPhoneRegistered(false, null);
                startActivity(mProvisionedActivity);
            } else {
                // some error in provisioning -> we report to the user
                updateSubmitButton();

                // NOT_FOUND and LOCKED get fixed texts; every other kind uses the downloader's own
                // message, or a generic server error when that message is empty.
                switch (errorKind) {
                    case InitialDownloader.NOT_FOUND: // cloud id not found
                        mError = getResources().getText(R.string.cloud_id_not_found).toString();
                        break;
                    case InitialDownloader.LOCKED: // cloud id locked
                        mError = getResources().getText(R.string.cloud_id_locked).toString();
                        break;
                    default:
                        mError = mInitialDownloader.getErrorMessage();
                        if (mError.isEmpty()) {
                            mError = getResources().getText(R.string.server_error).toString();
                        }
                        break;
                }
                removeDialog(DIALOG_ERROR_PROVISIONING); // built anew with this mError
                showDialog(DIALOG_ERROR_PROVISIONING); // error message stored in mError
            }
        }
    };

    private InitialDownloader.ProgressChangeCallback updateStatus = new InitialDownloader.ProgressChangeCallback() {

        @Override
        public void run(float progress) {
            // progress is a fraction: 0.42 sets the bar to 42. Showing the dialog on each report
            // makes the first report open it.
            if (mAlive) { // we're still alive and our listener are active
                mProgressDialog.show();
                mProgressBar.setProgress((int) (progress * 100));
            }
        }
    };

    /**
     * Registered with the downloader but does nothing on state changes.
     */
    private InitialDownloader.StateChangedCallback changeState = new InitialDownloader.StateChangedCallback() {

        @Override
        public void run() {
        }
    };

    /**
     * Download provisioning from cloud
     */
    protected void downloadProvisioning() {
        // Reset so an earlier error message is not kept for this attempt.
        mError = null;
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network, or one not yet connected, stops here with a dialog and no download is
        // created.
        if (info == null || info.getState() != NetworkInfo.State.CONNECTED) {
            showDialog(mProvisioning == null ? DIALOG_NETWORK_CONNECTION_FAILED
                    : DIALOG_NETWORK_CONNECTION_FAILED_QUIT);
        } else {
            // prepare the downloader
            mInitialDownloader = new InitialDownloader();
            mInitialDownloader.notifyComplete(downloadComplete);
            mInitialDownloader.notifyProgress(updateStatus);
            mInitialDownloader.notifyStateChanged(changeState);

            // start the download
            mDownloading = true;
            updateSubmitButton();
            String cloudId = getCloudId();

            // start returns false when the download cannot begin; the flag and button are then
            // restored and a fixed message is shown. When it returns true, the progress dialogs
            // are built.
            if (!mInitialDownloader.start(cloudId,
                    getUsername(), getPassword(),
                    mInitialScreen.getWebPortalType(),
                    mInitialScreen.getCloudPortalAddresses())) {
                // we're unable to even start
                mDownloading = false;
                updateSubmitButton();
                mError = getResources().getString(R.string.cannot_start_provisioning);
                removeDialog(ThemeBase.DIALOG_ERROR_PROVISIONING);
                showDialog(ThemeBase.DIALOG_ERROR_PROVISIONING);
            } else {
                // started method means that we can report progress
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.theme_download, null);
                mProgressBar = (ProgressBar) dialogLayout.findViewById(R.id.status);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel stops the downloader and undoes the download state the same way
                        // completion does, but shows no message.
                        mInitialDownloader.cancel();
                        mProgressDialog.dismiss();
                        mParsingDialog.dismiss();
                        mDownloading = false;
                        updateSubmitButton();
                    }
                });

                dialogBuilder.setTitle(R.string.downloading);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setView(dialogLayout);

                mProgressDialog = dialogBuilder.create();
                // Shown immediately, indeterminate and cancelable; mProgressDialog only appears
                // once progress is reported.
                mParsingDialog = ProgressDialog.show(this, null, AndroidUtil.getString(R.string.loading), true, true, null);
            }
        }
    }

    //implemented in subclasses
    protected void updateSubmitButton() {
    }

    //implemented in subclasses
    protected String getUsername() {
        // Default used by getCloudId and the downloader; an empty username makes getCloudId return
        // an empty id unless a hardcoded one is set.
        return "";
    }

    //implemented in subclasses
    protected String getPassword() {
        return "";
    }

    /**
     * Examples: with no hardcoded id, sales@tenant gives tenant after URL decoding, a@b@c gives c,
     * and a username without @ is used whole. With hardcoded id hc, a username ending in * such as
     * x* gives hc*, and any other username gives hc.
     */
    protected String getCloudId() {
        /////////////////// Determine cloudid /////////////////////////

        String cloudId;
        final String user = getUsername();

        if (!TextUtils.isEmpty(mHardcodedCloudId)) {
            cloudId = mHardcodedCloudId; // use the hard coded cloud id instead of that which user entered
            if (user.endsWith("*")) {
                // cloud id should be discarded, we will use the cloud id compiled in, with prefix defined by user
                cloudId = cloudId.concat("*");
            }
        } else if (TextUtils.isEmpty(user)) {
            cloudId = "";
        } else {
            // snip after LAST @, it alone is the cloud id
            final String[] words = splitFromBack(user, '@');
            // splitFromBack returns one or two parts, so the last element is the text after the
            // last @, or the whole username when there is no @.
            cloudId = words.length == 0 ? "" : URL.decode(words[words.length - 1]);
        }
        return cloudId; // we have cloud id

    }

    /**
     * Get the local provisioning xml
     *
     * @return The local provisioning xml
     */
    protected Xml getLocalProvisioning() {
        // Returns null when the asset cannot be opened, cannot be read, or does not parse as XML;
        // callers must handle null.
        final InputStream inputStream;
        try {
            inputStream = getAssets().open("Provisioning/embeddedProvisioning.xml");
        } catch (final IOException exception) {
            return null;
        }

        // Read the whole stream to byte buffer
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final byte[] intermediateBuffer = new byte[BUFFER_SIZE];
        int bytesRead = 0;

        String str = null;

        try {
            // read returns -1 at end of stream, which ends the loop; bytes are decoded as UTF-8
            // only after the whole file is collected, so multi-byte characters split across chunks
            // stay intact.
            while ((bytesRead = inputStream.read(intermediateBuffer)) > 0) {
                data.write(intermediateBuffer, 0, bytesRead);
            }
            str = data.toString("UTF-8");
        } catch (final IOException exception) {
            return null;
        } finally {
            try {
                // The stream is closed on every path once it has been opened, including after a
                // read error.
                inputStream.close();
            } catch (final IOException exception) {
            }
        }
        Xml xml = null;

        try {
            xml = Xml.parse(str);
        } catch (final Exception e) {
        }
        return xml;
    }

    /**
     * Splits at the last occurrence only: a@b@c with @ gives a@b and c; a trailing separator gives
     * an empty last part; with no separator the one-element array holds the source.
     */
    protected String[] splitFromBack(String src, char chr) {
        final int i = src.lastIndexOf(chr);
        if (i < 0) {
            // separator not found
            return new String[]{src};
        } else {
            return new String[]{src.substring(0, i), src.substring(i + 1)};
        }
    }

    protected int mWebPortalType;

    /**
     * Sets the logo background Drawable to an activity.
     *
     * @param fileLocation - URL location
     * @param viewId       - {@link android.view.View } id
     * @param context      - {@link android.content.Context } context
     */
    public static void setAssetDrawableBackgroundLogo(String fileLocation, int viewId, Context context) {
        // fileLocation is appended to the asset scheme exactly as given.
        URL url = new URL("asset:" + fileLocation);
        Drawable drawable = url.asDrawable();

        // context must be an Activity, since it is cast here to look up the view.
        Activity activity = (Activity) context;
        View view = activity.findViewById(viewId);

        // check if exist
        if (view != null) {
            // A LinearLayout gets the image as its background; any other found view is cast to
            // ImageView and shows the image scaled to fit inside its bounds.
            if (view instanceof LinearLayout) {
                Util.setBackgroundDrawable(view, drawable);
            } else {
                ImageView addressImageView = (ImageView) view;
                addressImageView.setImageDrawable(drawable);
                addressImageView.setAdjustViewBounds(true);
                addressImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                addressImageView.refreshDrawableState();
            }
        }
    }


    /**
     * Convert input text type to EditText compatible input type
     * @param inputText
     * @return
     */
    protected int convertInputType(String inputText) {
        int inputType;
        // Names are matched exactly and case-sensitively; any other value, including an empty one,
        // gives plain text without suggestions.
        if (inputText.equals("EmailAddress")) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (inputText.equals("NumberPad")) {
            inputType = InputType.TYPE_CLASS_NUMBER;
        } else if (inputText.equals("PhonePad")) {
            inputType = InputType.TYPE_CLASS_PHONE;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        return inputType;
    }
}
