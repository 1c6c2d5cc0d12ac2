package cz.dorvezo.util;

/**
 * What every app activity tells about itself.
 */
public interface SoftphoneActivityInterface {
    String getName();

    boolean isActive();

    boolean isAlive();

    void notifyLanguageChanged(boolean isLanguageChanged);
}
