/*
 * Implements the native library's Observer, turning its callbacks into calls on listeners held in
 * static fields. Most events go to at most one listener, set by a static setter that replaces the
 * previous one, while incoming messages go to a list. When a field is null the event is dropped,
 * except incoming calls and offered transfers, which are then rejected. Call state changes also
 * post missed-call notifications, write the system call log and close finished calls. The network
 * helpers decide the registration state and label, and report no registration when no network
 * usable for calls is present.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.content.receiver.NewOutgoingCallReceiver;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.DnsSrvRecord;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.NetworkInterface;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.ContactDecorator;
import cz.dorvezo.util.NotificationBuilder;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Observer of the native softphone library that forwards its events to the
 * registered listeners.
 */

public final class Softphone implements Observer {
	/**
	 * Log tag shared by the incoming-call rejections and gsmDirectCall.
	 */
	private static final Log.Tag CALL = new Log.Tag("Call");

	public interface NetworkStateListener {
		void onNetworkStateChanged(Network network);
	}
	public interface RegistrationListener {
		void onRegistrationStateChanged(String account, Xml value, RegistrationState registrationState);
	}
	public interface BalanceListener {
		void onBalance(
				String account);
	}
	public interface VoicemailListener {
		void onVoicemail(
				String account);
	}
	public interface IncomingCallListener {
		void onIncomingCall(
				String account,
				String call);
	}
	public interface AudioRouteListener {
		void onAudioRouteChanged(
				AudioRoute audioRoute);
	}
	public interface CallRepositoryListener {
		void onCallRepositoryChanged(
				int count);
	}
	public interface CallStateListener {
		void onCallStateChanged(
				String call,
				Call.State callState);
	}
	public interface CallTransferListener {
		void onCallTransferChanged(
				String call);
	}
	public interface CallHoldListener {
		void onCallHoldChanged(
				String call,
				Call.HoldStates callHoldStates);
	}
	public interface CallRateListener {
		void onCallRate(
				String call);
	}
	public interface IncomingMessageListener {
		void onIncomingMessage(String account, long messageId);
	}
	public interface MessageStateListener {
		void onMessageStateChanged(long messageId);
	}
	public interface MediaStatusListener {
		void onMediaStatusChanged(String id);
	}
	public interface GsmStateListener {
		/**
		 * @param available - whether the device is available for intercepting calls
		 */
		public void gsmAvailable(boolean available);
	}
	/**
	 * Both registration listeners receive the same events, for the default account only, and the
	 * notification listener is always called first.
	 */
	private static RegistrationListener sNotificationListener;
	private static RegistrationListener sRegistrationListener;
	private static BalanceListener sBalanceListener;
	private static IncomingCallListener sIncomingCallListener;
	private static AudioRouteListener sAudioRouteListener;
	private static CallRepositoryListener sCallRepositoryListener;
	private static CallStateListener sCallStateListener;
	private static CallTransferListener sCallTransferListener;
	private static CallHoldListener sCallHoldListener;
	private static CallRateListener sCallRateListener;
	/**
	 * Starts non-null and may hold several listeners, at most one per class, because
	 * setIncomingMessageListener skips classes already present.
	 */
	private static List<IncomingMessageListener> sIncomingMessageListeners = new ArrayList<IncomingMessageListener>();
	private static MessageStateListener sMessageStateListener;
	private static MediaStatusListener sMediaStatusListener;
	private static NetworkStateListener sNetworkStateListener;

	public static boolean hasAnyNetwork() {
		return Instance.System.getCurrentNetwork() != Network.None;
	}

	public static boolean hasNetworkForCalls() {
		// A networkUse value of "on" means calls may use WiFi only. With wifiOnly set, Mobile
		// gives false and WiFi gives true; Network.None gives false whatever the setting.
		boolean wifiOnly = Instance.preferences.networkUse.get().equals("on");
		Network network = Instance.System.getCurrentNetwork();
		return network != Network.None && (network == Network.WiFi || !wifiOnly);
	}

	public static CharSequence getRegistrationStateLabel(Xml account, RegistrationState type) {
		SoftphoneApplication instance = SoftphoneApplication.sInstance;
		// The application context picks the string resource, and sInstance turns it into text.
		return instance.getString(SoftphoneApplication.sAppContext.getRegistrationStateLabel(account, type));
	}

	public static int getDefaultRegistrationStateLabel(Xml account, RegistrationState type) {
		// Network checks come first, so a missing network hides any registration state. With
		// WiFi-only set and only a mobile network, hasNetworkForCalls is false and hasAnyNetwork
		// is true, which gives no_wifi.
		if (!hasNetworkForCalls()) {
			return hasAnyNetwork() ? R.string.no_wifi : R.string.no_net;
		}
		if (type == RegistrationState.None) {
			return R.string.no_accounts;
		}
		if (type == RegistrationState.NotRegistered) {
			// For NotRegistered, push is tested before the incoming switch. An account with push
			// enabled gets the push label even if incoming calls are disabled. With neither, it
			// falls through to the generic label.
			if (Util.pushNotificationsEnabledForAccount(account)) {
				return R.string.registration_state_not_registered_push;
			}
			if (Util.incomingDisabledForAccount(account)) {
				return R.string.idle;
			}
		}
		return RegistrationState.getLabelRes(type);
	}

	public static RegistrationState getRegistrationState(String account) {
		// Without a network usable for calls, every account reports None, the same as having no
		// account, whatever the library holds.
		if (!hasNetworkForCalls()) {
			return RegistrationState.None;
		}
		return Instance.Registration.getRegistrationState(account);
	}

	@Override
	public void onSmartContactsChanged() {
		//! Reload smart contact data
		ContactDecorator.getInstance().load();
	}

	@Override
	public void onNetworkChangeDetected(Network network) {
		// Sent before the GCM retry and the registration refresh below.
		if (sNetworkStateListener != null) {
			sNetworkStateListener.onNetworkStateChanged(network);
		}
		//! Retry GCM registration while it has not succeeded yet
		if (!SoftphoneApplication.sAppContext.mGcmSuccessfullyRegistered) {
			SoftphoneApplication.registerGCM();
		}
		// getRegistrationState depends on the current network, so the default account's state is
		// worked out again and sent to both registration listeners. This happens even when the
		// library's own registration state has not changed.
		String account = Instance.Registration.getDefaultAccount();
		if (account != null) {
			Xml xml = Instance.Registration.findAccount(account);
			RegistrationState state = getRegistrationState(account);
			if (sNotificationListener != null) {
				sNotificationListener.onRegistrationStateChanged(account, xml, state);
			}
			if (sRegistrationListener != null) {
				sRegistrationListener.onRegistrationStateChanged(account, xml, state);
			}
		}

	}

	@Override
	public void onRegistrationStateChanged(String account) {
		Xml xml = Instance.Registration.findAccount(account);
		// Accounts the library cannot find are dropped. Of the rest, only the default account is
		// forwarded.
		if (xml != null) {
			RegistrationState state = getRegistrationState(account);
			String defaultAccount = Instance.Registration.getDefaultAccount();
			if (account.equals(defaultAccount)) {
				if (sNotificationListener != null) {
					sNotificationListener.onRegistrationStateChanged(account, xml, state);
				}
				if (sRegistrationListener != null) {
					sRegistrationListener.onRegistrationStateChanged(account, xml, state);
				}
			}
		}
	}

	@Override
	public void onBalance(String account) {
		if (sBalanceListener != null && account.equals(Instance.Registration.getDefaultAccount())) {
			sBalanceListener.onBalance(account);
		}
	}

	@Override
	public void onIncomingCall(String account, String call) {
		//!  GSM call is in progress, reject call
		if (IncomingGsmCallReceiver.isGsmCall()) {
			Log.info (CALL, "GSM call in progress, rejecting incoming call");
			Instance.Calls.rejectIncomingCall(call, false);
			return;
		}

		//! Respect the account's incoming calls switch
		Xml xml = Instance.Registration.findAccount(account);
		if (xml != null) {
			boolean disabled = Util.incomingDisabledForAccount(xml);
			if (disabled) {
				Log.info(CALL, "Incoming calls are disabled, rejecting incoming call");
				Instance.Calls.rejectIncomingCall(call, false);
				return;
			}
		}

		//! Get data for (internal) filtering
		int max = Util.getMaxAllowedCalls(); //! 0 disables check
		// Read before the listener check, though it is used only by the limit test.
		int count = Instance.Calls.getNonTerminalCallCount();

		//! Check no receiver
		if (sIncomingCallListener == null) {
			Log.warning(CALL, "No incoming call listener, rejecting incoming call");
			Instance.Calls.rejectIncomingCall(call, false);
			return;
		}

		//! Check maximum calls exceeds
		if ((max != 0) && (max < count)) {
			Log.warning(CALL, "Too many (%d/%d) calls, rejecting incoming call", count, max);
			Instance.Calls.rejectIncomingCall(call, false);
			return;
		}

		//! Pass to external listener
		sIncomingCallListener.onIncomingCall(account, call);
	}

	@Override
	public void onAudioRouteChanged(AudioRoute audioRoute) {
		if (sAudioRouteListener != null) {
			sAudioRouteListener.onAudioRouteChanged(audioRoute);
		}
	}

	public static boolean existEstablishedCall() {
		return getEstablishedCall() != null;
	}

	/** The first established call, or null. */
	public static String getEstablishedCall() {
		/* Search all calls for established one */
		for (int i=0; i<Instance.Calls.getGroupCount(); ++i) {
			String grp = Instance.Calls.getGroup(i);
			for (int p=0; p<Instance.Calls.getGroupSize(grp);p++) {
				String call = Instance.Calls.getCallFromGroup(grp, p);
				if (Instance.Calls.getCallState(call) == Call.State.Established) {
					return call;
				}
			}
		}
		return null;
	}

	@Override
	public void onCallStateChanged(String call) {
		// The state is read once and used three times: the application is told first, then the
		// listener, then the cleanup below runs on the same value.
		Call.State callState = Instance.Calls.getCallState(call);
		SoftphoneApplication.sInstance.onCallStateChanged(callState);
		if (sCallStateListener != null) {
			sCallStateListener.onCallStateChanged(call, callState);
		}

		switch (callState) {
			// These four final states share the history handling. Busy then returns early and
			// leaves the call open, while the others close it.
			case Busy:
			case Terminated:
			case IncomingMissed:
			case IncomingRejected:

				Call.History.Record record = Instance.Calls.getHistoryRecord(call);
				if (record != null) {
					if (callState == Call.State.IncomingMissed) {
						Context context = SoftphoneApplication.sInstance;

						// Only missed incoming calls get a notification. Its timestamp is the
						// history record's date, not the time it is posted.
						NotificationCompat.Builder builder = new NotificationCompat.Builder(AndroidUtil.getApplicationContext());
						builder.setAutoCancel(true)
								.setDefaults(Notification.DEFAULT_LIGHTS)
								.setSmallIcon(R.drawable.ic_call_missed_notification)
								.setWhen(record.date);

						/* Call Detail Intent */
						Intent intent = new Intent(context, Settings.getMainTabActivity());
						// The record id lets the main tab activity open this call's detail.
						// CLEAR_TOP reuses an existing instance of that activity rather than
						// stacking a new one.
						intent.putExtra("id", record.id);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

						// FLAG_ONE_SHOT lets the intent be sent once; a second tap on the same
						// notification does not reopen the detail. FLAG_UPDATE_CURRENT gives a
						// still pending intent this call's id.
						PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

						// The account's title becomes a prefix of the text. If the account or its
						// title child is missing, the caught exception leaves the prefix empty.
						// For example, a title of Work gives the text "Work - " followed by the
						// result label.
						String account = Instance.Calls.getAccount(call);
						Xml accountXml = Instance.Registration.findAccount(account);
						String title = "";
						try {
							title = accountXml.getChild("title").getValue() + " - ";
						} catch (Exception e) { }
						builder.setContentTitle(record.title)
								.setContentText(title + record.getResultLabel())
								.setContentIntent(pintent);
						// The fixed id makes each new missed-call notification replace the
						// previous one instead of adding another.
						SoftphoneApplication.sInstance.mNotificationManager.notify(
								159753,
								builder.build());

					}
					// Applies only when the writeToNativeHistory setting is on. NEW set to 0 marks
					// the entry as already acknowledged in the system log.
					if (SoftphoneApplication.sAppContext.writeToNativeHistory.get()) {
						ContentValues values = new ContentValues();
						values.put(CallLog.Calls.CACHED_NAME, record.title);
						values.put(CallLog.Calls.DATE, record.date);
						values.put(CallLog.Calls.DURATION, record.duration);
						values.put(CallLog.Calls.NEW, 0);
						values.put(CallLog.Calls.NUMBER, record.callee.canonical());
						// Incoming calls are marked Missed only when the history result is Missed,
						// otherwise Incoming. Directions other than Incoming and Outgoing are
						// written without a TYPE.
						switch (record.direction) {
							case Incoming:
								if (record.result == Call.History.Result.Missed) {
									values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
								} else {
									values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
								}
								break;
							case Outgoing:
								values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
								break;
							default:
								break;
						}
						SoftphoneApplication.sInstance.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
					}
				}

				// The return keeps a busy call in the repository after its history has been
				// written.
				if (callState == Call.State.Busy) {
					return;
				}
				Instance.Calls.close(call);
				break;
			// Forwarded calls and calls answered elsewhere are closed without a notification or a
			// log entry.
			case IncomingForwarded:
			case IncomingAnsweredElsewhere:
				Instance.Calls.close(call);
				break;
			default:
				break;
		}
	}

	@Override
	public void onCallHoldStateChanged(String call) {
		if (sCallHoldListener != null) {
			// Hold states are fetched only when someone is listening.
			Call.HoldStates state = Instance.Calls.getHoldStates(call);
			sCallHoldListener.onCallHoldChanged(call, state);
		}
	}

	@Override
	public void onCallRate(String call) {
		if (sCallRateListener != null) {
			sCallRateListener.onCallRate(call);
		}
	}

	@Override
	public void handleThrowable(Throwable throwable) {
		throwable.printStackTrace();
	}

	@Override
	public void onVoicemail(String account) {
		SoftphoneApplication.sInstance.onVoicemail(account);
	}

	@Override
	public void onTransferOffered(String call) {
		if (sCallTransferListener != null) {
			sCallTransferListener.onCallTransferChanged(call);
		}
		else {
			// With no transfer listener there is no one to accept the offer, so the transfer is
			// rejected at once.
			Instance.Calls.rejectOfferedTransfer(call);
		}
	}

	@Override
	public void onTransferResult(String call, boolean accepted) {

	}

	@Override
	public void onCallRepositoryChanged() {
		int count = Instance.Calls.getNonTerminalCallCount();

		// When no non-terminal calls are left, mute is cleared so the next call does not start
		// muted. This happens before the listener receives the count.
		if (count == 0) {
			//! Reset mute once all calls have ended.
			Instance.Audio.setMute(false);
		}

		if (sCallRepositoryListener != null) {
			sCallRepositoryListener.onCallRepositoryChanged(count);
		}
	}

	@Override
	public NetworkInterface[] overrideNetworkPriorities(NetworkInterface[] networkInterfaces) {
		return null;
	}

	public static void setNotificationListener(RegistrationListener sNotificationListener) {
		Softphone.sNotificationListener = sNotificationListener;
	}

	public static void setRegistrationListener(RegistrationListener sRegistrationListener) {
		Softphone.sRegistrationListener = sRegistrationListener;
	}

	public static void setBalanceListener(BalanceListener sBalanceListener) {
		Softphone.sBalanceListener = sBalanceListener;
	}

	public static void setIncomingCallListener(IncomingCallListener sIncomingCallListener) {
		Softphone.sIncomingCallListener = sIncomingCallListener;
	}

	public static void setAudioRouteListener(AudioRouteListener sAudioRouteListener) {
		Softphone.sAudioRouteListener = sAudioRouteListener;
	}

	public static void setCallRepositoryListener(CallRepositoryListener sCallRepositoryListener) {
		Softphone.sCallRepositoryListener = sCallRepositoryListener;
	}

	public static void setCallStateListener(CallStateListener sCallStateListener) {
		Softphone.sCallStateListener = sCallStateListener;
	}

	public static void setCallTransferListener(CallTransferListener sCallTransferListener) {
		Softphone.sCallTransferListener = sCallTransferListener;
	}

	public static void setCallHoldListener(CallHoldListener sCallHoldListener) {
		Softphone.sCallHoldListener = sCallHoldListener;
	}

	public static void setCallRateListener(CallRateListener sCallRateListener) {
		Softphone.sCallRateListener = sCallRateListener;
	}

	public static void setIncomingMessageListener(IncomingMessageListener sIncomingMessageListener) {
		// Listeners are matched by class name, not by instance. A second instance of an already
		// registered class is ignored, and the first one stays.
		Boolean incomingMessageListenerDidntAdded = true;
		for (IncomingMessageListener listener: sIncomingMessageListeners) {
			if(listener.getClass().toString().equals(sIncomingMessageListener.getClass().toString())) {
				incomingMessageListenerDidntAdded = false;
			}
		}
		if (incomingMessageListenerDidntAdded) {
			Softphone.sIncomingMessageListeners.add(sIncomingMessageListener);
		}
	}

	public static void removeIncomingMessageLister(IncomingMessageListener sIncomingMessageListener) {
		for (int i = 0; i<Softphone.sIncomingMessageListeners.size(); i++) {
			// Removes the first listener whose class matches, which may be another instance of
			// that class. It stops after one removal, so it never reads past the shifted list.
			if (Softphone.sIncomingMessageListeners.get(i).getClass().toString().equals(sIncomingMessageListener.getClass().toString())) {
				Softphone.sIncomingMessageListeners.remove(i);
				break;
			}
		}
	}

	public static void setMessageStateListener(MessageStateListener sMessageStateListener) {
		Softphone.sMessageStateListener = sMessageStateListener;
	}

	public static void setMediaStatusListener(MediaStatusListener sMediaStatusListener) {
		Softphone.sMediaStatusListener = sMediaStatusListener;
	}

	public static void setNetworkStateListener(NetworkStateListener sNetworkStateListener) {
		Softphone.sNetworkStateListener = sNetworkStateListener;
	}

	public static boolean callsDisabled() {
		return !hasNetworkForCalls();
	}

	@Override
	public String ringtoneForCall(String account, Callee callee) {
		return null;
	}

	@Override
	public String ringtoneForMessage(String account, Callee callee) {
		return null;
	}

	@Override
	public void onRegistrationErrorMessage(String account, String message) {
		AndroidUtil.toast(true, message);
	}

	/**
	 * Perform direct call to the native dialler.
	 *
	 * @param number phone number to dial
	 */
	public static void gsmDirectCall(String number) {
		// The number is URI-encoded so characters such as # or spaces stay intact inside the tel:
		// URI.
		String format = String.format("tel:%s", Uri.encode(number));
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(format));
		Log.info (CALL, "gsmDirectDial: %s", number);

		// NEW_TASK is needed because the activity is started from the application object, not from
		// an activity.
		intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		NewOutgoingCallReceiver.doNotCatchNextTime ();
		SoftphoneApplication.sInstance.startActivity (intent);

	}
	@Override
	public boolean onGsmDirectDial(String account, String number) {
		// Returns false without dialling when the device cannot place cellular calls; otherwise it
		// hands the number to the dialler and returns true.
		boolean success = true;
		//! Ignore invalid states
		if (!CellularCapabilities.canPlaceCalls(AndroidUtil.getContext())) {
			success = false;
		} else {
			gsmDirectCall(number);
		}
		return success;
	}

	@Override
	public boolean onCallThroughResult(String account, Callee callback, String result) {
		// The application hears the result before any check, so failed attempts reach it too.
		SoftphoneApplication.sInstance.onCallThroughResult(result);

		//!< Ignore failed calls
		if (callback == null) {
			return false;
		}
		// Ignore invalid states
		if (!CellularCapabilities.canPlaceCalls(AndroidUtil.getContext())) {
			return false;
		}
		// Prepare data
		Context context=AndroidUtil.getContext();

		// The account lookup below is not checked for null before its values are read.
		Xml AccountXML = Instance.Registration.findAccount (account);
		String title =
				AccountXML.getChildValue("cth_contact_title");
		// An empty contact title falls back to the generic call_through string.
		if (TextUtils.isEmpty(title)) {
			title = SoftphoneApplication.sInstance.getString(R.string.call_through);
		}
		String createCallthrough =
				AccountXML.getChildValue("createCallthroughContact");
		if (!TextUtils.isEmpty(createCallthrough)) {
			// Only the value "1" creates the native contact, named with the title and holding the
			// callback number, before the number is dialled.
			if (createCallthrough.equals("1")) {
				Util.addNativeContact(context, title, "", callback.canonical(), null);
			}
		}
		gsmDirectCall(callback.canonical());
		return true;
	}

	@Override
	public void onWebCallbackComplete(String account, String result) {
		SoftphoneApplication.sInstance.onWebCallbackComplete(result);
	}

	@Override
	public void onMediaStatusChanged(String call) {
		if (sMediaStatusListener != null) {
			sMediaStatusListener.onMediaStatusChanged(call);
		}
	}

	@Override
	public void onDnsSrvQueryDone(long queryId, DnsSrvRecord[] dnsSrvRecords) {
	}

	@Override
	public void onIncomingMessage(String account, long messageID) {
		// When SMS is disabled, incoming messages are dropped. Otherwise every registered listener
		// is called, in the order it was added.
		if (SMSUtil.isEnabled()) {
			for(IncomingMessageListener listener: Softphone.sIncomingMessageListeners) {
				listener.onIncomingMessage(account, messageID);
			}
		}
	}

	@Override
	public void onMessageStateChanged(long messageID) {
		// The same SMS switch also gates state changes, which go to the application before the
		// listener.
		if (SMSUtil.isEnabled()) {
			SoftphoneApplication.sInstance.onMessageStateChanged(messageID);
			if (sMessageStateListener != null) {
				sMessageStateListener.onMessageStateChanged(messageID);
			}
		}
	}

	@Override
	public void onSecurityStatusChanged(String callId) {
	}

	@Override
	public void onPushTestScheduled(String accountId, PushTestScheduleResult pushTestScheduleResult) {
		// Any result other than Success is passed into the failure toast's text.
		if (pushTestScheduleResult == PushTestScheduleResult.Success) {
			AndroidUtil.toast(true, R.string.push_test_scheduled);
		} else {
			AndroidUtil.toast(true, R.string.push_test_failed, pushTestScheduleResult);
		}
	}

	private static final String PUSH_TEST = "PushTest";

	@Override
	public void onPushTestArrived(String accountId) {
		// The PushTest tag groups these notifications, and low priority keeps them unobtrusive.
		new NotificationBuilder(PUSH_TEST)
				.setPriority(Notification.PRIORITY_LOW)
				.setText(R.string.push_test_arrived)
				.show();
		AndroidUtil.toast(true, R.string.push_test_working);
	}

	/**
	 * Instance field that blocks a second certificate dialog while one is open. Each way of
	 * closing the dialog, OK, Trust or cancel, sets it back to false.
	 */
	private boolean alertShown = false;

	@Override
	public void onCertificateVerificationFailed(final String hostName, final X509Certificate[] chain, final String hashOfLastCertificate) {
		if (!alertShown) {
			alertShown = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(AndroidUtil.getContext());
			builder.setTitle(R.string.certificate_expired);


			Resources r = SoftphoneApplication.sInstance.getResources();

			// The host name fills the format placeholder in the localized message.
			builder.setMessage(String.format(r.getText(R.string.the_certificate_for_domain).toString(), hostName));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertShown = false;
				}
			});
			builder.setNeutralButton(R.string.trust, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The exception is added for the host and the last certificate's hash, and
					// only then saved, so the save includes it.
					Instance.Certificates.addException(hostName, hashOfLastCertificate);
					Instance.Certificates.saveExceptions();
					alertShown = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					alertShown = false;
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

}
