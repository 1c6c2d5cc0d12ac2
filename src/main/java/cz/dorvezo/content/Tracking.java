package cz.dorvezo.content;

/**
 * Screen tracking: told when a screen appears and disappears.
 */
public interface Tracking {
    void trackScreenAppear(String screenName);

    void trackScreenDisappear(String screenName);
}
