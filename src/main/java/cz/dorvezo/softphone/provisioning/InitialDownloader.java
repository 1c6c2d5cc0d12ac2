package cz.dorvezo.softphone.provisioning;

import cz.dorvezo.ali.Xml;

/**
 * Downloads the provisioning of a cloud id, and the theme it names, from the cloud portal.
 */
public class InitialDownloader {
    public interface CompletionCallback {
        void run(int errorKind);
    }

    public interface ProgressChangeCallback {
        void run(float progress);
    }

    public interface StateChangedCallback {
        void run();
    }

    public void notifyComplete(CompletionCallback callback) {
    }

    public void notifyProgress(ProgressChangeCallback callback) {
    }

    public void notifyStateChanged(StateChangedCallback callback) {
    }

    public boolean start(String cloudId, String username, String password, int webPortalType, String cloudPortalAddresses) {
        return false;
    }

    public void cancel() {
    }

    public Xml getExternalProvisioning() {
        return null;
    }

    public String getErrorMessage() {
        return "";
    }
}
