package cz.dorvezo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.components.WebView;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.account.IndexRunnable;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Base for app activities. It reports each lifecycle step to mRunningActivities, applies the app
 * locale and theme, and tracks screen appear and disappear.
 */
abstract public class SoftphoneActivity extends Activity implements SoftphoneActivityInterface
{
	private static final Log.Tag TAG = new Log.Tag("Activity");
	
	private boolean mActive = false;
	private boolean mAlive = false;

	private boolean mLanguageChanged = false;

	/**
	 * These are evaluated once, when the class is first initialized. They keep those values for
	 * the life of the process.
	 */
	public static final int SCREEN_WIDTH = AndroidUtil.getScreenWidth();
	public static final int SCREEN_HEIGHT = AndroidUtil.getScreenHeight();
	public static final int TEXT_SMALL_SIZE = TextUtil.getSmallSize();
	public static final int TEXT_MEDIUM_SIZE = TextUtil.getMediumSize();
	public static final int TEXT_LARGE_SIZE = TextUtil.getLargeSize();
	public static final int ROW_HEIGHT = Util.getRowHeight();

	/**
	 * This does nothing while mLocale is null. Otherwise it rewrites the base context's resource
	 * configuration and also sets the JVM default locale.
	 */
	public static void setLocale(Activity activity)
	{
		if (SoftphoneApplication.sInstance.mLocale != null)
		{
			Configuration config = activity.getBaseContext().getResources().getConfiguration();
			config.locale = SoftphoneApplication.sInstance.mLocale;
			activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
			Locale.setDefault(SoftphoneApplication.sInstance.mLocale);
		}
	}

	/**
	 * Three places must agree: the static theme id, the cached theme values, and the persisted
	 * theme setting.
	 */
	protected void setCurrentTheme(String themeId)
	{
		ThemeManager.sCurrentThemeId = themeId;
	    ThemeManager.theme = ThemeManager.getThemeValues(themeId);

		SoftphoneApplication.sAppContext.theme.set(themeId);
	}

	/**
	 * onCreate and its siblings must be called at the start of every SoftphoneActivity, but Activities that
	 * do not extend SoftphoneActivity may need them too.
	 * 
	 * Do not call these from within activities that DO extend SoftphoneActivity as that will cause them to run twice.
	 */
	public static void handleCreate(Activity activity)
	{
		Log.debug(TAG, "Creating %s", activity.getClass().getName());
		// The activity is registered before SoftphoneApplication.start runs.
		SoftphoneApplication.sInstance.mRunningActivities.push(activity);
		setLocale(activity);

		SoftphoneApplication.start(activity);
		
		// Keeps the soft keyboard hidden when the activity opens.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * onStart and its siblings must be called at the start of every SoftphoneActivity, but Activities that
	 * do not extend SoftphoneActivity may need them too.
	 * 
	 * Do not call these from within activities that DO extend SoftphoneActivity as that will cause them to run twice.
	 */
	public static void handleStart(Activity activity)
	{
		Log.debug(TAG, "Starting %s", activity.getClass().getName());
		// The state numbers run start 1, resume 2, pause 1, stop 0. A pause drops the activity
		// back to the started level.
		SoftphoneApplication.sInstance.mRunningActivities.activityChanged(activity, 1);
	}

	/**
	 * onResume and its siblings must be called at the start of every SoftphoneActivity, but Activities that
	 * do not extend SoftphoneActivity may need them too.
	 * 
	 * Do not call these from within activities that DO extend SoftphoneActivity as that will cause them to run twice.
	 */
	public static void handleResume(Activity activity)
	{
		Log.debug(TAG, "Resuming %s", activity.getClass().getName());
		SoftphoneApplication.sInstance.mRunningActivities.activityChanged(activity, 2);
		AndroidUtil.setContext(activity);
		ThemeManager.applyTheme(activity);
	}
	
	/**
	 * onPause and its siblings must be called at the start of every SoftphoneActivity, but Activities that
	 * do not extend SoftphoneActivity may need them too.
	 * 
	 * Do not call these from within activities that DO extend SoftphoneActivity as that will cause them to run twice.
	 */
	public static void handlePause(Activity activity)
	{
		Log.debug(TAG, "Pausing %s", activity.getClass().getName());
		SoftphoneApplication.sInstance.mRunningActivities.activityChanged(activity, 1);
	}
	
	/**
	 * onStop and its siblings must be called at the start of every SoftphoneActivity, but Activities that
	 * do not extend SoftphoneActivity may need them too.
	 * 
	 * Do not call these from within activities that DO extend SoftphoneActivity as that will cause them to run twice.
	 */
	public static void handleStop(Activity activity)
	{
		Log.debug(TAG, "Stopping %s", activity.getClass().getName());
		SoftphoneApplication.sInstance.mRunningActivities.activityChanged(activity, 0);
	}
	
	/**
	 * onDestroy and its siblings must be called at the start of every SoftphoneActivity, but Activities that
	 * do not extend SoftphoneActivity may need them too.
	 * 
	 * Do not call these from within activities that DO extend SoftphoneActivity as that will cause them to run twice.
	 */
	public static void handleDestroy(Activity activity)
	{
		Log.debug(TAG, "Destroying %s", activity.getClass().getName());		
		// Unregisters the activity. Pair every handleCreate with this call, or it stays
		// registered.
		SoftphoneApplication.sInstance.mRunningActivities.remove(activity);

	}

	List<IndexRunnable> mListeners;

	/**
	 * Activity.recreate exists only from API 11. On older devices recreating is a no-op.
	 */
	public static class Api10
	{
		public void recreate(Activity activity) {

		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class Api11 extends Api10
	{
		@Override
		public void recreate(Activity activity) {
			activity.recreate();
		}
	}

	public static final Api10 sApi	;

	static
	{
		// The implementation is chosen once, from the running SDK level.
		sApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new Api11() : new Api10();
	}

	/**
	 * This is the index the next listener passed to addOnResultListener will occupy.
	 */
	public int getListenerIndex()
	{
		return mListeners.size();
	}
	
	/**
	 * IndexRunnable is run whenever an activity started from this one returns a result.
	 */
	public void addOnResultListener(IndexRunnable r)
	{
		// mListeners is created in onCreate, so call this only after onCreate.
		mListeners.add(r);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		handleCreate(this);
		
		mListeners = new ArrayList<IndexRunnable>();
		mAlive = true;

	}

	public void notifyLanguageChanged(boolean isLanguageChanged) {
		mLanguageChanged = isLanguageChanged;
	}

	@Override
	protected void onResume()
	{
		// The flag is passed on to the other activities, then cleared even where recreate is a
		// no-op. The rest of onResume still runs on this instance.
		if (mLanguageChanged) {
			sApi.recreate(this);
			SoftphoneApplication.sInstance.mRunningActivities.notifyLanguageChanged(mLanguageChanged);
			mLanguageChanged = false;
		}

		super.onResume();


		handleResume(this);
		// Set only after handleResume, and cleared before handlePause, so isActive is true only
		// between them.
		mActive = true;
	}

	@Override
	protected void onPause()
	{
		mActive = false;
		handlePause(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		mAlive = false;
		handleDestroy(this);
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every listener receives every result whatever the requestCode, because requestCode is
		// not passed on.
		Iterator<IndexRunnable> i=mListeners.iterator();
		while (i.hasNext())
			i.next().run(resultCode, data);
	}


	public void setStartActivityView(int buttonResource, final Class<?> startedActivity)
	{
		View view = findViewById(buttonResource);
		// A missing view is ignored here. The other setters below expect their view to exist.
		if (view==null) return;
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(SoftphoneActivity.this, startedActivity);
				startActivity(i);
			}
		});
	}

	/**
	 * @param buttonResource button to be set
	 */
	public void setFinishButton(int buttonResource)
	{
		View button = findViewById(buttonResource);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}	
		});
	}	

	protected void setImageViewResource(int viewResource, int drawableResurce)
	{
		ImageView view = (ImageView)findViewById(viewResource);
		view.setImageResource(drawableResurce);
	}
	
	public void setTextViewString(int editResource, String newValue)
	{
		TextView edit = (TextView)findViewById(editResource);
		// A null value shows as empty text.
		edit.setText((newValue==null)?"":newValue);
	}

	protected void setTextViewString(int editResource, int resource)
	{
		TextView edit = (TextView)findViewById(editResource);
		edit.setText(getResources().getString(resource));
	}

	protected void setTextViewInt(int editResource, Integer newValue)
	{
		setTextViewString(editResource, (newValue==null)?null:newValue.toString());
	}

	protected void setCheckBox(int checkBoxResource, Boolean checked)
	{
		CheckBox checkBox = (CheckBox)findViewById(checkBoxResource);
		// Null leaves the box unchecked.
		checkBox.setChecked((checked==null)?false:checked);
	}

	/**
	 * Invert the checked state, unchecked when checked == null 
	 * @param checkBoxResource
	 * @param checked
	 */
	protected void setCheckBoxInverse(int checkBoxResource, Boolean checked)
	{
		CheckBox checkBox = (CheckBox)findViewById(checkBoxResource);
		// Null also leaves it unchecked, not checked.
		checkBox.setChecked((checked==null)?false:!checked);
	}

	protected int getSpinnerSelection(int spinnerResource)
	{
		Spinner spinner = (Spinner)findViewById(spinnerResource);
		return spinner.getSelectedItemPosition();
	}

	protected String getEditTextString(int editResource)
	{
		TextView edit = (TextView)findViewById(editResource);
		return edit.getText().toString();
	}

	protected boolean getCheckBoxBoolean(int checkBoxResource)
	{
		CheckBox checkBox = (CheckBox)findViewById(checkBoxResource);
		return checkBox.isChecked();
	}

	/**
	 * @param editResource
	 * @return the number in the text
	 * @throws NumberFormatException when the text is not a number; the view gets the focus
	 */
	protected Integer getEditTextInt(int editResource) throws NumberFormatException
	{
		TextView edit = (TextView)findViewById(editResource);
		String s = edit.getText().toString();
		if (s==null)
			return null;
		try
		{
			// Integer.valueOf does not trim. "12" gives 12, while "" or " 12" throw.
			return Integer.valueOf(s);
		} catch (NumberFormatException e)
		{
			// The field gets focus before the exception is rethrown, so the user sees which input
			// failed.
			edit.requestFocus();
			throw e;
		}
	}

	/**
	 * @param spinnerResource
	 * @param selection
	 */
	protected void setSpinner(int spinnerResource, int selection)
	{
		Spinner spinner = (Spinner)findViewById(spinnerResource);
		spinner.setSelection(selection);
	}
	
	/**
	 * Tries to activate the spinner option corresponding with newValue
	 * @param spinnerResource 
	 * @param newValue string to be looked for in values table
	 * @param values values table with all option strings
	 * @return true when value has beed found in values table, false otherwise (no default selection happens)
	 */
	protected boolean setSpinner(int spinnerResource, String newValue, String values[])
	{
		// newValue must be non-null. The first matching index wins.
		for (int i = 0; i<values.length; i++)
			if (newValue.equals(values[i]))
			{
				setSpinner(spinnerResource, i);
				return true;
			}
		return false;
	}

	/**
	 * Saves a boolean property under a specific key.
	 * @param setName name of a property map
	 * @param propertyName key for a property
	 * @param value the value to be saved
	 */
	protected void saveBooleanProperty(String setName, String propertyName, boolean value)
	{    
		SharedPreferences pref = getSharedPreferences(setName, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(propertyName, value);
		// commit writes synchronously and returns only after the value is stored.
		editor.commit();		    
	}

	/**
	 * Loads a boolean property.
	 * @param setName name of a property map
	 * @param propertyName key for a property
	 * @param defaultValue returned when the property is not defined in the saved preferences
	 * @return property value or default value when property not defined in the property map yet
	 */
	protected boolean loadBooleanProperty(String setName, String propertyName, boolean defaultValue)
	{
		SharedPreferences pref = getSharedPreferences(setName, MODE_PRIVATE);
		return pref.getBoolean(propertyName, defaultValue);
	}

	public static final int DIALOG_CALL_TYPE_LIST = 6001;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		if (id==DIALOG_CALL_TYPE_LIST)
		{
			// This dialog is shown here as well as returned.
			return new AlertDialog.Builder(this)
			.setTitle("Call type")
			.setItems(R.array.call_types, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					AndroidUtil.toast(true, "not yet implemented: %d", which);   
				}
			})
			.show();
		}
		else
		{
			result = super.onCreateDialog(id);
		}
		return result;		
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showing, so the button text size follows the current setting.
		if(dialog instanceof AlertDialog)
			TextUtil.updateTextSizeButton((AlertDialog)dialog);
	}	

	protected interface _ViewProcessor
	{
		void process(View v);
	}

	

	
	@Override
	protected void onStart()
	{
		super.onStart();

		// Either sAppContext or its tracking may be absent, so both are checked before tracking.
		if (SoftphoneApplication.sAppContext != null)
		{
			Tracking tracking = SoftphoneApplication.sAppContext.tracking();
			if (tracking != null)
				tracking.trackScreenAppear(getName());
		}

		handleStart(this);
	}

	@Override
	protected void onStop()
	{
		// The stop is reported before tracking and super.onStop, mirroring onStart in reverse.
		handleStop(this);

		if (SoftphoneApplication.sAppContext != null)
		{
			Tracking tracking = SoftphoneApplication.sAppContext.tracking();
			if (tracking != null)
				tracking.trackScreenDisappear(getName());
		}
		
		super.onStop();
	}	

	@Override
	public boolean isActive()
	{
		return mActive;
	}

	@Override
	public boolean isAlive()
	{
		return mAlive;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Consuming the down event and tracking it lets a long press reach onKeyLongPress. A
			// short press still goes through onKeyUp to onBackPressed.
			event.startTracking();
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Override and return true to consume a long back press.
	 */
	protected boolean onBackLongPressed()
	{
		return false;
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && onBackLongPressed())
			return true;

		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Puts the app locale back over the incoming system configuration before super handles the
		// change.
		if (SoftphoneApplication.sInstance.mLocale != null)
		{
			setLocale(this);
			newConfig.locale = SoftphoneApplication.sInstance.mLocale;
		}
		
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * mWebView must be assigned before this is called.
	 */
	public void initializePdfViewControls() {
		mPageCountView = (TextView) findViewById(R.id.page_count);
		mBackwardView = (ImageView) findViewById(R.id.btn_back);
		mForwardView = (ImageView) findViewById(R.id.btn_forward);
		mControlsView = findViewById(R.id.controlsContainer);

		// The controls stay hidden until a document reports more than one page. Nothing here hides
		// them again.
		mControlsView.setVisibility(View.GONE);

		mBackwardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.moveBack();
			}
		});

		mForwardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.moveNext();
			}
		});

		mWebView.setOnPdfPageChangeListener(new WebView.OnPdfPageChangeListener() {
			@Override
			public void onPageChanged(final int pageNum, final int pageCount) {
				// Page changes may be reported off the UI thread, so view updates are posted to
				// AndroidUtil.handler.
				AndroidUtil.handler.post(new Runnable() {
					@Override
					public void run() {
						mPageCountView.setText("");
						mPageCountView.setText(pageNum + " / " + pageCount);

						if (mControlsView.getVisibility() == View.GONE && pageCount > 1) {
							mControlsView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
	}

	private TextView mPageCountView;
	private ImageView mForwardView;
	private ImageView mBackwardView;
	private View mControlsView;

	protected WebView mWebView;
}
