package cz.dorvezo.module.settings.account;

import android.content.Intent;

/**
 * Run with the result of an activity that was started for one.
 */
public interface IndexRunnable {
    void run(int resultCode, Intent data);
}
