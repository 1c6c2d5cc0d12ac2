package cz.dorvezo.softphone;

/**
 * Told whenever an app setting changes.
 */
public interface SettingsObserver {
    void onSettingsChanged();
}
