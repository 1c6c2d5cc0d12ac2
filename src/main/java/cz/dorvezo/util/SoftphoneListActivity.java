/*
 * Gives list screens the lifecycle bookkeeping of SoftphoneActivity by calling its static handle
 * methods from each callback, and keeps the active and alive flags behind
 * SoftphoneActivityInterface. It repeats that class's language-change handling in onResume and its
 * Back key handling, but screen tracking runs only when sSuppressScreenAppearTracking is false.
 */
package cz.dorvezo.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.softphone.SoftphoneApplication;

abstract public class SoftphoneListActivity extends ListActivity implements SoftphoneActivityInterface
{
	public static final int SCREEN_WIDTH = AndroidUtil.getScreenWidth();
	public static final int SCREEN_HEIGHT = AndroidUtil.getScreenHeight();
	public static final int TEXT_SMALL_SIZE = TextUtil.getSmallSize();
	public static final int TEXT_MEDIUM_SIZE = TextUtil.getMediumSize();
	public static final int TEXT_LARGE_SIZE = TextUtil.getLargeSize();

	/**
	 * Static, so one setting covers every list activity; while true, the default, onStart and
	 * onStop skip screen appear and disappear tracking.
	 */
	public static boolean sSuppressScreenAppearTracking = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs after the base onCreate; handleCreate pushes this activity onto the
		// running-activities list and applies the app locale when one is set.
		SoftphoneActivity.handleCreate(this);

		mAlive = true;
	}

	protected boolean mActive = false;
	protected boolean mAlive = false;

	private boolean mLanguageChanged = false;

	public void notifyLanguageChanged(boolean isLanguageChanged) {
		mLanguageChanged = isLanguageChanged;
	}

	@Override
	protected void onResume()
	{
		// Same language handling as SoftphoneActivity: the others are notified, then the flag is
		// cleared.
		if (mLanguageChanged) {
			// Before Honeycomb this recreate does nothing, so this instance keeps its old strings.
			SoftphoneActivity.sApi.recreate(this);
			SoftphoneApplication.sInstance.mRunningActivities.notifyLanguageChanged(mLanguageChanged);
			mLanguageChanged = false;
		}

		super.onResume();
		// Reports state 2 to the running-activities list, makes this AndroidUtil's context and
		// applies the theme; mActive becomes true only afterwards.
		SoftphoneActivity.handleResume(this);
		mActive = true;
	}

	@Override
	protected void onPause()
	{
		// Cleared before handlePause reports state 1, so isActive already returns false then.
		mActive = false;
		SoftphoneActivity.handlePause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		mAlive = false;
		SoftphoneActivity.handleDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(dialog instanceof AlertDialog) {
			TextUtil.updateTextSizeButton((AlertDialog)dialog);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (SoftphoneApplication.sAppContext != null && ! sSuppressScreenAppearTracking)
		{
			Tracking tracking = SoftphoneApplication.sAppContext.tracking();
			if (tracking != null)
				tracking.trackScreenAppear(getName());
		}

		SoftphoneActivity.handleStart(this);
	}

	@Override
	protected void onStop()
	{
		SoftphoneActivity.handleStop(this);

		if (SoftphoneApplication.sAppContext != null && ! sSuppressScreenAppearTracking)
		{
			Tracking tracking = SoftphoneApplication.sAppContext.tracking();
			if (tracking != null)
				tracking.trackScreenDisappear(getName());
		}

		super.onStop();
	}

	@Override
	public boolean isAlive()
	{
		return mAlive;
	}

	@Override
	public boolean isActive()
	{
		return mActive;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// startTracking is what lets a held Back key reach onKeyLongPress; returning true
				// consumes the key-down.
				event.startTracking();
				return true;

			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Subclasses return true to consume a long Back press; false hands it to the base handler.
	 */
	protected boolean onBackLongPressed()
	{
		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && onBackLongPressed()) {
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}
}
