// Stand-in for the softphone engine SDK (not the maker's code): what the engine tells the app.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.DnsSrvRecord;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.NetworkInterface;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;

import java.security.cert.X509Certificate;

public interface Observer {
    void onSmartContactsChanged();
    void onNetworkChangeDetected(Network network);
    void onRegistrationStateChanged(String account);
    void onBalance(String account);
    void onIncomingCall(String account, String call);
    void onAudioRouteChanged(AudioRoute audioRoute);
    void onCallStateChanged(String call);
    void onCallHoldStateChanged(String call);
    void onCallRate(String call);
    void handleThrowable(Throwable throwable);
    void onVoicemail(String account);
    void onTransferOffered(String call);
    void onTransferResult(String call, boolean accepted);
    void onCallRepositoryChanged();
    NetworkInterface[] overrideNetworkPriorities(NetworkInterface[] networkInterfaces);
    String ringtoneForCall(String account, Callee callee);
    String ringtoneForMessage(String account, Callee callee);
    void onRegistrationErrorMessage(String account, String message);
    boolean onGsmDirectDial(String account, String number);
    boolean onCallThroughResult(String account, Callee callback, String result);
    void onWebCallbackComplete(String account, String result);
    void onMediaStatusChanged(String call);
    void onDnsSrvQueryDone(long queryId, DnsSrvRecord[] dnsSrvRecords);
    void onIncomingMessage(String account, long messageId);
    void onMessageStateChanged(long messageId);
    void onSecurityStatusChanged(String callId);
    void onPushTestScheduled(String accountId, PushTestScheduleResult result);
    void onPushTestArrived(String accountId);
    void onCertificateVerificationFailed(String hostName, X509Certificate[] chain, String hashOfLastCertificate);
}
