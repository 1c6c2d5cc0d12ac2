/*
 * Hosts the app's main tabbed screen: on creation it starts the application, initializes settings,
 * builds tabs from a comma-separated order setting and routes the launch intent. Each tab runs its
 * own activity inside a TabHost. The static tab indices recorded while tabs are added let intent
 * handlers, onResume and other classes switch to a tab by position. Incoming intents (call or view
 * URIs, shared text, history ids, message and account-dialog extras) are handled both from
 * onCreate and from onNewIntent. A first-run chain runs the EULA, then either the demo dialog or
 * the new-account flow, coordinated through static flags and activity results.
 */
package cz.dorvezo.softphone.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.appcontext.EulaManagement;
import cz.dorvezo.components.AccountsSelectionDialog;
import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.components.OverflowMenu;
import cz.dorvezo.components.TabCaptionViewLayout;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.browser.ui.BrowserActivity;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.history.ui.HistoryListActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.module.sms.ui.NewMessageActivity;
import cz.dorvezo.module.sms.ui.SMSListActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This is the main android activity associated with the Softphone. It's a tabbed
 * activity and represents the core interface of the Softphone.
 * 
 */
public class MainTabActivity extends BackToCallTabActivity {
	public static final Log.Tag TAG = new Log.Tag(MainTabActivity.class);
	/**
	 * The height of the tab button (in percents of the screen height).
	 */
	public static final int TAB_HEIGHT_PERCENT = 13;

	/**
	 * Each index is the tab count at the moment that tab was added, so it is the tab's position,
	 * and it stays -1 while that tab has never been created. Example: the order "keypad,history"
	 * gives dialer 0 and history 1. Being static, the values outlive an instance and are
	 * overwritten by each createTabs.
	 */
	public static int sTabIndexQuickDial = -1;
	public static int sTabIndexHistory = -1;
	public static int sTabIndexDialer = -1;
	public static int sTabIndexContacts = -1;
	public static int sTabIndexSms = -1;
	public static int sTabIndexBrowser = -1;
	
    /**
     * Tab tags passed to newTabSpec; they are also the keys for looking up a tab's activity
     * through the local activity manager, as fillNumber does with TAB_ID_DIALER.
     */
    public static final String TAB_ID_QUICK_DIAL = "QuickDial";
    public static final String TAB_ID_HISTORY = "History";
    public static final String TAB_ID_DIALER = "Dialer";
    public static final String TAB_ID_CONTACTS = "Contacts";
    public static final String TAB_ID_SMS = "SMS";
    public static final String TAB_ID_BROWSER = "Browser";

    /**
     * Read from the launch intent when the dialer tab is built and forwarded to that tab's content
     * intent.
     */
    public static final String INTENT_EXTRA_CALL_NUMBER = "INTENT_EXTRA_CALL_NUMBER";
    public static final String INTENT_EXTRA_SHOW_ACCOUNT_DIALOG = "INTENT_EXTRA_SHOW_ACCOUNT_DIALOG";
	
	/**
	 * Static gate for the new-account flow: showNewAccountIfNotExists runs only while it is true
	 * and clears it, and showAccountsSelectionDialog clears it when more than one account is
	 * enabled. The second flag asks onResume to start that flow; showEulaIfNeeded sets it when no
	 * EULA is pending, and showFirstDialogs clears it when the demo dialog is shown.
	 */
	static public boolean showNewAccountDialog = true;
	static public boolean showNewAccountDialogInOnResume = false;
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; Util.createCallErrorDialog gets the first
	 * chance at any id, and ids the switch does not match go to the superclass.
	 */
	private static final int DIALOG_DEMO = 5000;
	public static final int DIALOG_VOICEMAIL_FAILED = 5002;
	public static final int DIALOG_CALL_FAILED = 5003;
	public static final int DIALOG_CALL_FAILED_NETWORK = 5004;
	public static final int DIALOG_APPLY_THEME_FAILED = 5005;
	public static final int DIALOG_CALL_NO_ACCOUNT = 5006;
	public static final int DIALOG_CALL_FAILED_WIFI = 5007;
	public static final int DIALOG_CALL_MAX_COUNT = 5008;
	
	private static boolean exitApp = false;
	/**
	 * mHasTheme stays false until the first onResume, so tab changes before that leave captions
	 * unthemed. sDemoDialogShown and testBuildShown make the demo dialog and the test-build toast
	 * appear at most once per process.
	 */
	private static boolean mHasTheme = false;
	private static boolean sDemoDialogShown = false;
	private static boolean testBuildShown = false;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them.
	 */
	private static final int REQUEST_CODE_CUSTOM_NEW_ACCOUNT = 2;
	public static final int REQUEST_CODE_CUSTOM_REGISTER = 3;
	private static final int REQUEST_CODE_EULA = 1;
	
	/**
	 * Result codes from the custom new-account and register screens; they differ from RESULT_OK
	 * (-1), RESULT_CANCELED (0) and RESULT_DISAGREE (5), so the falling-through switches in
	 * onActivityResult never act on one result twice.
	 */
	public static final int RESULT_LOGIN = 1000;
	public static final int RESULT_REGISTER = 1001;
	public static final int RESULT_LOGIN_AFTER_REGISTER = 1002;
	public static final int RESULT_DISAGREE = 5;
	
	/**
	 * Private-preferences key recording that the one-time new-account flow has started.
	 */
	private static final String NEW_ACCOUNT_PREFERENCES_STARTED = "NEW_ACCOUNT_PREFERENCES_STARTED";
	/**
	 * Set by handleIntentWithAction for the current URI and read by dialViaIntent.
	 */
	private String dialAction;
	/**
	 * Reference to the dialog used for showing accounts selection
	 */
	public AccountsSelectionDialog mAccountsSelectionDialog;

	/**
	 * Measured lazily on the first tab click; -1 means not yet measured.
	 */
	private int mSavedNotificationBarHeight = -1;

	/**
	 * Create a new tab for the quickdial
	 */
	protected void createQuickdialTab() {
		
		sTabIndexQuickDial = getTabHost().getTabWidget().getTabCount();
		// Raised only for the duration of addTab, so it affects only what QuickDialActivity does
		// while its tab is being added.
		QuickDialActivity.sSuppressScreenAppearTracking = true;
		addTab(TAB_ID_QUICK_DIAL, R.string.quick_dial, Settings.quickDialActivity, null);
		QuickDialActivity.sSuppressScreenAppearTracking = false;

	}
	/**
	 * Create a new tab for the history
	 */
	protected void createHistoryTab() {
		sTabIndexHistory = getTabHost().getTabWidget().getTabCount();
		addTab(TAB_ID_HISTORY, R.string.history, HistoryListActivity.class, null);
	}
	
	/**
	 * Create a new tab for the keypad
	 */
	protected void createKeypadTab() {
		sTabIndexDialer = getTabHost().getTabWidget().getTabCount();
		// Only the dialer tab receives the launch intent's number, forwarded through addTab.
		String number = getIntent().getStringExtra(INTENT_EXTRA_CALL_NUMBER);
		addTab(TAB_ID_DIALER, R.string.dialer, Settings.dialerActivity, number);
	}
	
	/**
	 * Create a new tab for the contacts
	 */
	protected void createContactsTab() {
		sTabIndexContacts = getTabHost().getTabWidget().getTabCount();
		addTab(TAB_ID_CONTACTS, R.string.contacts, ContactListActivity.class, null);
	}
	
	/**
	 * Create a new tab for the text messages
	 */
	protected void createMessagesTab() {
		sTabIndexSms = getTabHost().getTabWidget().getTabCount();
		addTab(TAB_ID_SMS, R.string.sms, SMSListActivity.class, null);
	}
	
	/**
	 * Create a new tab for the browser
	 */
	protected void createBrowserTab() {
		sTabIndexBrowser = getTabHost().getTabWidget().getTabCount();
		
		// A custom title equal to the tag "Browser" selects the localized browser string; any
		// other value is shown verbatim as the caption.
		String customName = SoftphoneApplication.sAppContext.customTabTitle.get();
		if (customName.equals(TAB_ID_BROWSER)) {
			addTab(TAB_ID_BROWSER, R.string.browser, BrowserActivity.class, null);
		} else {
			addTab(TAB_ID_BROWSER, customName, BrowserActivity.class, null);
		}
	}

	/**
	 * Creates the tabs
	 */
	public void createTabs() {
		// The locale is set before any tab label is resolved from resources.
		SoftphoneActivity.setLocale(this);
		String [] tabs = SoftphoneApplication.sAppContext.tabOrder.get().split(",");
		// At most five tabs are kept: the quick-dial entry is dropped first, then the browser
		// entry if the list is still too long. Example:
		// "qd,history,keypad,contacts,messages,browser" has six entries, loses "qd" and keeps the
		// browser as the fifth. Unknown names count toward the length but create no tab.
		if (tabs.length > 5) {
			tabs = removeTab("qd", tabs);
		}
		
		if (tabs.length > 5) {
			tabs = removeTab("browser", tabs);
		}
		
		// Tabs are added in setting order, which fixes their indices; a repeated name adds another
		// tab and moves the stored index to the later one.
		for (int i = 0; i < tabs.length; i++) {
			if ("qd".equals(tabs[i])) {
				createQuickdialTab();
			} else if ("history".equals(tabs[i])) {
				createHistoryTab();
			} else if ("keypad".equals(tabs[i])) {
				createKeypadTab();
			} else if ("contacts".equals(tabs[i])) {
				createContactsTab();
			} else if ("messages".equals(tabs[i])) {
				createMessagesTab();
			} else if ("browser".equals(tabs[i])) {
				createBrowserTab();
			}
		}

		// The dialer becomes the starting tab. processClickOnTab must run after every tab exists,
		// because it attaches listeners only to the tab views present at that moment.
		setTabHome();

		processClickOnTab();
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupMenu() {
		// Below Honeycomb the overflow button opens the current tab activity's own options menu.
		// Otherwise a PopupMenu per tab tag is built once, filled by that activity's
		// onCreateOptionsMenu and cached, then re-prepared with onPrepareOptionsMenu before every
		// show so item states stay current. Item clicks go to the same tab activity's
		// onOptionsItemSelected.
		OverflowMenu menuOverflow = (OverflowMenu) findViewById(R.id.menu_overflow);
		menuOverflow.setOnClickListener(new View.OnClickListener() {
			
			Map<String, PopupMenu> mCache = new HashMap<String, PopupMenu>();

			@Override
			public void onClick(View v) {
				final String tabTag = getTabHost().getCurrentTabTag();
				final Activity activity = getLocalActivityManager().getActivity(tabTag);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					activity.openOptionsMenu();
					return;
				}

				PopupMenu popup = mCache.get(tabTag);
				if (popup == null) {
					popup = new PopupMenu(MainTabActivity.this, v);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return activity.onOptionsItemSelected(item);
						}
					});

					activity.onCreateOptionsMenu(popup.getMenu());
					mCache.put(tabTag, popup);
				}
				activity.onPrepareOptionsMenu(popup.getMenu());

				popup.show();
			}
		});
	}

	/**
	 * Returns a new array without any entry equal to key, keeping the order of the rest; the input
	 * array is left as it was.
	 */
	private String[] removeTab(String key, String[] tabArray) {
		List<String> result = new LinkedList<String>();

		for (String item : tabArray) {
			if (!key.equals(item)) {
				result.add(item);
			}
		}
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Monitor if tab is pressed twice and if we should show the accounts
	 * selection dialog.
	 */
	private void processClickOnTab() {
		final TabHost tabHost = getTabHost();

		// Every tab change, including programmatic setTab calls, re-applies the selected and
		// deselected caption styling.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				updateTabStatus();
			}
		});
		
		// Each tab view gets a click listener in place of the default switching: clicking another
		// tab selects it, while clicking the already selected tab opens account selection.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			final int index = i;
			getTabView(i).setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg) {
					// The height is measured once, on the first click, and kept in the field.
					if (mSavedNotificationBarHeight < 0) {
						mSavedNotificationBarHeight = Util.getNotificationBarHeight(MainTabActivity.this);
					}
					int currentTab = tabHost.getCurrentTab();
					if (index != currentTab) {
						setTab(index);
					} else {
						showAccountsSelectionDialog(MainTabActivity.this);
					}
				}
			});
		}
	}
	
	/**
	 * Check if old tab is unselected and new tab selected and set theme to tab
	 * ( images and color foe text )
	 */
	public void updateTabStatus() {
		// Acts only after onResume has set mHasTheme. The cast holds because addTab gives every
		// tab a TabCaptionViewLayout indicator.
		if (mHasTheme){
			for (int i = 0; i < getTabWidget().getChildCount(); i++) {
				TabCaptionViewLayout view = ((TabCaptionViewLayout) getTabView(i));
				if (i == getTabHost().getCurrentTab()) {
					view.setTabSelected();
				} else {
					view.setTabDeselected();
				}
			}
		}
	}

	/**
	 * Does nothing here; call state changes leave this screen unchanged.
	 */
	public void updateCallStateChanged(Call.State state) {
	}

	/**
	 * Called when we have newIntent which is starting tab with messages
	 */
	protected void handleMessageTab(Intent intent) {
		// Only the presence of a non-empty MESSAGE_TAB extra matters; whatever its value, it just
		// selects the SMS tab.
		Bundle bud = intent.getExtras();
		if (bud != null) {
			String currentTab = bud.getString("MESSAGE_TAB");
			if (!TextUtils.isEmpty(currentTab)) {
				setTab(sTabIndexSms);
			}
		}
		
	}
	
	/**
	 * Returns the ID of the history entry passed in the intent extras, or -1
	 */
	protected long getHistoryId(Intent intent) {
		Bundle bud = intent.getExtras();
		// An intent without extras, or without a long "id", yields -1, meaning no history entry.
		return (bud == null ? -1 : bud.getLong("id", -1));
	}
	
	/**
	 * Handles the ID of the history entry that we have received as intent
	 * argument
	 */
	protected void handleHistoryId(long id) {
		if (id != -1) {
			// With missed calls pending, open the history detail of the entry
			// and clear the missed call state.
			Intent i;
			// With no missed calls pending, the main tab activity class from Settings is started
			// instead.
			if (SoftphoneApplication.sAppContext.missedCount.get() > 0) {
				i = new Intent(this, Settings.historyDetailActivity);
				i.putExtra("id", id);
				SoftphoneApplication.sAppContext.missedCount.set(0);
				// Clears the notification with this id.
				SoftphoneApplication.sInstance.clearNotification(159753);
			} else {
				i = new Intent(this, Settings.getMainTabActivity());
			}
			startActivity(i);
		}
	}

	
	
	/**
	 * Account selection opens only when the boolean extra is present and true.
	 */
	protected void handleVoicemailAccountDialog(Intent intent) {
		boolean showDialog = intent.getBooleanExtra(
				INTENT_EXTRA_SHOW_ACCOUNT_DIALOG, false);
		
		if (showDialog) {
			showAccountsSelectionDialog(this);
		}
	}
	
	/**
	 * Start of intent handling methods
	 */
	
	/**
	 * Shows the accounts selection dialog if more than one account is
	 * enabled and switching accounts is allowed.
	 */
	public void showAccountsSelectionDialog(final Activity activity) {
		// With zero or one enabled account nothing happens. With more, the new-account flow is
		// suppressed even when switching is not allowed, and the dialog is built only when account
		// management allows switching.
		if (Instance.Registration.getEnabledAccounts().length > 1) {
			showNewAccountDialog = false;
			if (Settings.accountManagement.allowSwitchAccounts()) {
				mAccountsSelectionDialog = new AccountsSelectionDialog(activity);	
			}
		}
	}

	private void fillNumber(String number) {
		number = parseNumberWithDialActionUri(number);
		// The dialer tab's activity is looked up by its tag; the number is stored through the
		// static saveCurrentNumber and then loaded into the running dialer.
		DialerActivity dialerActivity = (DialerActivity) getLocalActivityManager()
				.getActivity(TAB_ID_DIALER);
		DialerActivity.saveCurrentNumber(number);
		dialerActivity.loadCurrentNumber();
	}
	
	private String parseNumberWithDialActionUri(String number) {
		// Keeps the text between the last "/" and the last "?": "//123?dialAction=call" becomes
		// "123". Input without "?" is returned unchanged.
		if (number.contains("?")) {
			number = number.substring(number.lastIndexOf("/") + 1, number.lastIndexOf("?"));
		}
		return number;
	}

	private String parseDialAction(String number) {
		// With a "?" present, returns the text after the last "=", so "123?dialAction=call" gives
		// "call"; without one it returns null, letting the caller fall back to the default action.
		if (number.contains("?")) {
			return number.substring(number.lastIndexOf("=") + 1, number.length());
		}
		return null;
	}
	
	/**
	 * Returning true makes handleIntentWithAction stop before it looks at the action.
	 */
	protected boolean handleAppSpecificIntent(Intent intent) {
		return false;
	}
	private void handleIntentWithAction(Intent intent) {
		// Re-delivered from recents, so the same call or share is not repeated.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			// The intent was launched from history. Do not activate it
			// again.
			return;
		}

		if (handleAppSpecificIntent(intent)) {
			// Handled by a subclass
			return;
		}

		String action = intent.getAction();
		if (action == null) {
			return;
		} else if ("android.intent.action.CALL_PRIVILEGED".equals(action) || Intent.ACTION_CALL.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			// For "tel:123" the scheme-specific part is "123"; an empty number only switches to
			// the dialer.
			Uri uri = intent.getData();
			if (uri != null) {
				String number = uri.getSchemeSpecificPart();
				if(TextUtils.isEmpty(number)) {
					setTab(sTabIndexDialer);
					return;
				} 
				// Reset per intent so an action from an earlier intent does not carry over. The
				// lookup order is the query parameter of a hierarchical URI, then the text after
				// "?" in the number, then the configured default; if none yields a non-empty
				// action, the number is only filled in and not dialed.
				dialAction = null;
				if(uri.isHierarchical()) {
					dialAction = uri.getQueryParameter("dialAction");
				}
				if(dialAction == null) {
					dialAction = parseDialAction(number);
				}
				if (dialAction == null) {
					dialAction = SoftphoneApplication.sAppContext.defaultUriDialAction.get();
					if(!TextUtils.isEmpty(dialAction)) {
						dialViaIntent(number);
					}
				} else {
					dialViaIntent(number);
				}
				if (number!=null) {
					// The number is filled into the dialer whether or not a call was placed.
					fillNumber(number);
				}
				setTab(sTabIndexDialer);
			}
		} else if (Intent.ACTION_SEND.equals(action)) {
			String type = intent.getType();
			// Only plain-text shares carrying EXTRA_TEXT are handled: they switch to the SMS tab
			// and open a new message with the text, or show a toast when SMS is disabled.
			if (type != null && type.equals("text/plain")) {
				String message = intent
						.getStringExtra(Intent.EXTRA_TEXT);
				if (message == null)
					return;

				if (!SMSUtil.isEnabled()) {
					Toast.makeText(this, R.string.cannot_send_message,
							Toast.LENGTH_LONG).show();
				} else {
					setTab(sTabIndexSms);
					Intent i = new Intent(this, NewMessageActivity.class);
					i.putExtra(
							"INTENT_EXTRA_NEW_MESSAGE_TEXT",
							message);
					startActivity(i);
				}
			}
		}
	}

	private void dialViaIntent(String number) {
		number = parseNumberWithDialActionUri(number);
		// Any URI wrapper is stripped so only the number is dialed, with the action set mapped
		// from dialAction, which must already be set.
		SoftphoneApplication.sInstance.dial(this, QuickdialCallEntry.createFromNumber(number), DialActionSet.dialActionSetForDialAction(dialAction));
	}

	/**
	 * End of intent handling methods
	 */
	/**
	 * Handling pending intents from home screen widgets etc.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Order matters because later steps that switch tabs win: a MESSAGE_TAB extra ends on the
		// SMS tab even after a dial intent selected the dialer.
		super.onNewIntent(intent);
		handleHistoryId(getHistoryId(intent));
		handleVoicemailAccountDialog(intent);
		handleIntentWithAction(intent);
		handleMessageTab(intent);
	}

    /**
     * The last dialog built by onCreateDialog.
     */
    private AlertDialog mCurrentDialog;
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// mFinishing is inherited; when it is set, startup, view setup and intent handling are all
		// skipped.
		if (!mFinishing) {
	        AndroidUtil.setContext(this);
		}

        super.onCreate(savedInstanceState);
 		

       
		Util.setAppExit(false);

        Util.setLanguage(Util.getUserSpecificLanguage());

        if (!mFinishing) {
        	Log.debug(TAG, "Trying to start the application...");
        	// The application starts before settings are initialized and the view is built, since
        	// both read Settings values.
        	SoftphoneApplication.start(this);
        	if(Settings.isCheckUpdate) {
        		Log.debug(TAG, "Trying to check update ...");
        		SoftphoneApplication.sInstance.checkForUpdate(Settings.checkUpdateUrl);
        	}
        	Log.debug(TAG, "Initializing settings");
			Settings.initSettings(this);
			Log.debug(TAG, "Application started, preparing view...");
			setContentView(R.layout.main_tab);
			createTabs();
			setupMenu();

			// The visible display frame is stored in the "screenSizeName" preferences as width and
			// height in pixels.
			Rect r = new Rect(0,0,0,0);
            Window w = getWindow();
            w.getDecorView().getWindowVisibleDisplayFrame(r);
            int width = r.right - r.left;
            int height = r.bottom - r.top;

			Util.setBackToCallButtonDrawable(this);

            SharedPreferences.Editor editor = getSharedPreferences("screenSizeName",MODE_PRIVATE).edit();
            editor.putInt("screenWidthKey",width); 
            editor.putInt("screenHeightKey",height);
            editor.commit();
			Log.debug(TAG, "Service started");

			// A recreated screen (rotation, recreate()) gets its launch intent again: it was handled.
			Intent launch = savedInstanceState == null ? this.getIntent() : new Intent();
			// The empty intent has no extras, so a recreated screen gets id -1 and goes through
			// showFirstDialogs, where the static demo flag keeps the demo dialog from reappearing.
			// A launch carrying a history id opens that entry instead of the first-run dialogs.
			long id=getHistoryId(launch);
			if(id==-1) {
				showFirstDialogs();
			} else {
				handleHistoryId(id);
			}
			handleMessageTab(launch);
			handleIntentWithAction(launch);


        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The message notification is cleared whenever the screen becomes visible.
		SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_MESSAGE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics logging is paused only when the app id string resource is non-empty, matching
		// the activation in onResume.
		if(getResources().getString(R.string.facebook_app_id).length() > 0){
			AppEventsLogger.deactivateApp(this);    
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onResume() {
		super.onResume();

		if(getResources().getString(R.string.facebook_app_id).length() > 0){
			AppEventsLogger.activateApp(this);
		}


		AndroidUtil.setContext(this);
		Util.cancelTerminate();

		// Theming is enabled here, then captions are refreshed for the current tab.
		mHasTheme = true; 
		updateTabStatus();

		// Shown once per process when the build is not marked ready for release.
		if (!testBuildShown && !SoftphoneApplication.sAppContext.readyForRelease.get()) {
			testBuildShown  = true;
			Toast.makeText(this, R.string.test_build, Toast.LENGTH_LONG).show();
		}

		if (exitApp){
			 stopService(new Intent(this, SoftphoneService.class));
		     finish();
		} else {
			// Runs the new-account flow deferred by showEulaIfNeeded; its flag is cleared first so
			// the flow runs once.
			if(showNewAccountDialogInOnResume && showNewAccountDialog) {
				showNewAccountDialogInOnResume = false;
				showNewAccountDialog = true;
				showNewAccountIfNotExists();
			}
			
			if(Settings.removeNativeContacts){
				// The null check covers an index for which no tab view exists, such as -1 when the
				// tab was never created.
				View contactsTab = getTabView(sTabIndexContacts);
				if (contactsTab != null && contactsTab.getVisibility() == View.VISIBLE) {
					contactsTab.setVisibility(View.GONE);
				}
			}
			
			View smsTab = getTabView(sTabIndexSms);
			if(smsTab != null){
				// The SMS tab is hidden while SMS is disabled. When SMS is enabled again after the
				// tab was hidden, the tab is shown and, on Honeycomb and later, the activity is
				// recreated.
				if(!SMSUtil.isEnabled()){
					if (smsTab.getVisibility() == View.VISIBLE) {
						smsTab.setVisibility(View.GONE);
					}
				} else {
					if (smsTab != null && smsTab.getVisibility() == View.GONE){
						smsTab.setVisibility(View.VISIBLE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							recreate();
						}
					}
					SMSUtil.updateNumberSMSUnread();
					
					// Switches to the SMS tab when opened from an SMS notification or with the
					// "SMS" extra; the static flag is reset so a notification does this once.
					if(SoftphoneApplication.sIsSMSNotification || getIntent().getBooleanExtra("SMS", false)) {
						SoftphoneApplication.sIsSMSNotification = false;
						setTab(sTabIndexSms);
					}
				}
			}
			HistoryListActivity.updateMissedCalls();
		}
	}

	@Override
	protected void onDestroy() {
		// Settings are flushed unless mFinishing is set.
		if (!mFinishing) {
    		// Make sure pending settings changes are flushed.
    		Instance.Settings.flushChanges();
		}

        super.onDestroy();
    }
	
	/*
	 * Returns the caption of the visible tab whose text is the widest.
	 */
	public String getWidestTabsText() {
		// Only visible tabs are measured, all with the paint of the first visible caption. Ties
		// keep the earlier tab, and with no visible tab the result is "". Starting at -1 lets even
		// an empty caption win.
		int tabsCount = getTabWidget().getChildCount(); 
		String stringWide = "";
		
		float textWidthWidest=-1;
		TextPaint textPaint;
		float textWidth;
				
		View tab;
		
		textPaint=null;
		
		for (int i=0;i<tabsCount;i++) {
			tab=getTabView(i);
			if(tab.getVisibility()!=View.GONE) {
				TextView text = (TextView) tab.findViewById(R.id.text);
				if(textPaint==null)	textPaint = text.getPaint();
				
				textWidth = textPaint.measureText(text.getText().toString());
            				
				if(textWidth > textWidthWidest) {
					stringWide = text.getText().toString();
					textWidthWidest = textWidth;
				}
			}
		}
		return stringWide;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        // A call-error dialog from Util takes precedence over the ids below.
        mCurrentDialog = Util.createCallErrorDialog(id, this);

		if (mCurrentDialog != null) {
			return mCurrentDialog;
		}

		switch (id) {
		// This dialog is not stored in mCurrentDialog, unlike the other cases.
		case DIALOG_VOICEMAIL_FAILED:
			 return Util.createAlertDialog(this,
						R.string.failed_to_dial_vm,
						R.string.please_make_sure_vm,
						null,
						null,
						R.string.ok,
						null);
		case DIALOG_DEMO:
			// The dialog is not cancelable, so it closes only through OK, which runs
			// maybeTerminate.
			mCurrentDialog = Util.createAlertDialog(this,
						R.string.demo_version,
						R.string.will_not_work,
						null,
						null,
						R.string.ok,

						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								maybeTerminate();
						}
			
			});
			mCurrentDialog.setCancelable(false);
			return mCurrentDialog;
			
		case DIALOG_APPLY_THEME_FAILED:
			mCurrentDialog = Util.createAlertDialog(this,
					R.string.apply_theme_error,
					R.string.error,
					null,
					null,
					R.string.ok,
					null);
						mCurrentDialog.setIcon(android.R.drawable.ic_dialog_alert);
			return mCurrentDialog;
		}

		return super.onCreateDialog(id);
	}
	/**
	 * Resolves the string resource to text and delegates.
	 */
	private void addTab(String identifier, int label, Class<?> klass, String number) {
		addTab(identifier, getResources().getText(label).toString(), klass, number);
	}
	/**
	 * Add a new Tab to tab host.
	 * 
	 * @param identifier
	 *            the identifier of tab
	 * @param label
	 *            the name of tab
	 * @param klass
	 *            the invoking class
	 * @param number
	 *            the starting number
	 */
	private void addTab(String identifier, String label, Class<?> klass, String number) {
		// The TabCaptionViewLayout indicator is what updateTabStatus relies on. The content is an
		// intent, so TabHost runs klass as the tab's activity, with the number extra added only
		// when non-empty.
		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec = tabHost.newTabSpec(identifier);
		spec.setIndicator(new TabCaptionViewLayout(identifier, this, label));
		Intent intent = new Intent().setClass(this, klass);	
		if (!TextUtils.isEmpty(number))
			intent.putExtra(INTENT_EXTRA_CALL_NUMBER, number);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	/**
	 * Terminate the app once July 2014 has been reached
	 */
	private void maybeTerminate() {
		// Stops the service and finishes once the current date reaches a fixed cutoff; before
		// that, OK just closes the demo dialog. Calendar.MONTH counts from 0.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		if (year > 2014 || (year == 2014 && month >= 6)) {
			stopService(new Intent(this, SoftphoneService.class));
            finish();
		}
	}

	/**
	 * Starts the new account flow if there is no usable account yet.
	 * Returns true if it was started.
	 */
	private boolean showNewAccountIfNotExists() {
		boolean shown = false;
		// Needs both the global setting and the static flag, which is cleared at once, so the flow
		// starts at most once until that flag is set again.
		if (Settings.showNewAccountDialog && showNewAccountDialog) {
			showNewAccountDialog = false;
			
			// The preference is written before the account check, so later launches return false
			// even if no account was created.
			if(Settings.showNewAccountDialogOnce){
				SharedPreferences pref = getPreferences(MODE_PRIVATE);
				boolean accountDialogStarted = pref.getBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, false);
				if(accountDialogStarted)
					return shown;
				//accountDialog will be showed only one time
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, true);
				editor.commit();
			}
			
			// No accounts, or exactly one account of type "gsm", counts as no usable account. The
			// flow then opens a custom activity for result, the whitelabel dialog, or the settings
			// form with providers.
			int count = Instance.Registration.getAccountCount();
			if (count < 1 || (count == 1 && Instance.Registration.getAccount(0).hasAttribute("type", "gsm"))){
				if(Settings.customNewAccountActivity != null) {
					Intent i = new Intent(this, Settings.customNewAccountActivity);
					startActivityForResult(i, REQUEST_CODE_CUSTOM_NEW_ACCOUNT);

				} else if(Settings.whitelabel) {
					Util.startWhitelabelAccountDialog(this, false);
				} else {
					Intent i = new Intent(this, SettingsFormActivity.class);
					i.putExtra("CreateProvidersActivity", true);
					i.putExtra("INTENT_EXTRA_PLIST_ASSETS", "settings.plist");
					startActivity(i);
				}
				shown = true;
			}
		}
		return shown;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each inner switch falls through to the next request code's switch, but the result-code
		// sets do not overlap, so at most one action runs.
		switch (requestCode) {
		case REQUEST_CODE_EULA:
			switch (resultCode) {
			case Activity.RESULT_OK:
				if(showNewAccountDialog) {
					showNewAccountIfNotExists();
				}
				break;
			// Cancelling restarts the first-run chain, which opens the EULA again if it is still
			// required.
			case Activity.RESULT_CANCELED:
				showFirstDialogs();
				break;
			// Disagreeing stops the service and closes this screen.
			case RESULT_DISAGREE:
				stopService(new Intent(this, SoftphoneService.class));
				finish();
				break;
			}
			// fall through
		case REQUEST_CODE_CUSTOM_NEW_ACCOUNT:
			switch (resultCode) {
			case RESULT_LOGIN:
				Util.startWhitelabelAccountDialog(this, false);
				break;
			case RESULT_REGISTER:
				Settings.accountManagement.registerNewAccount(this);
				break;
			}
			// fall through
		case REQUEST_CODE_CUSTOM_REGISTER:
			switch (resultCode) {
			case RESULT_LOGIN_AFTER_REGISTER:
				Util.startWhitelabelAccountDialog(this, false);
				break;
			}
		}
	}
	/**
	 * Starts the EULA screen for result when the EULA manager exists and says it must be shown;
	 * otherwise it defers the new-account flow to onResume. Returns whether the EULA was started.
	 */
	private boolean showEulaIfNeeded() {
		boolean dialogShown = false;
		EulaManagement em = SoftphoneApplication.sAppContext.eulaManagement();
		if (em != null && em.showEula()) {
			Intent i = SoftphoneApplication.sAppContext.eulaManagement().getEulaActivityIntent(this);
			dialogShown = true;
			startActivityForResult(i, REQUEST_CODE_EULA);
		} else
		{
			showNewAccountDialogInOnResume = true;
		}
		
		return dialogShown;
	}
	/**
	 * The demo dialog appears only when no EULA was started, the demo setting is on and it has not
	 * been shown in this process; showing it cancels the deferred new-account flow.
	 */
	private void showFirstDialogs() {
		boolean dialogShown = showEulaIfNeeded();
		if(!dialogShown && Settings.demo && !sDemoDialogShown) {
			sDemoDialogShown = true;
			showDialog(DIALOG_DEMO);
			showNewAccountDialogInOnResume = false;
		}
	}

	/**
	 * Set the current tab to one with given index
	 * 
	 * @param index
	 *            The index of the tab that should become active
	 */
	private void setTab(int index) {
		getTabHost().setCurrentTab(index);
	}

	/**
	 * The home tab is the dialer.
	 */
	public void setTabHome() {
		setTab(sTabIndexDialer);
	}

	/**
	 * The index is a tab position, as kept in the static tab indices.
	 */
	public View getTabView(int index) {
		return getTabWidget().getChildTabViewAt(index);
	}
}
