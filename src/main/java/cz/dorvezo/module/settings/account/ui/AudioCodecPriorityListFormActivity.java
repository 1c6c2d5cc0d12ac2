package cz.dorvezo.module.settings.account.ui;

import cz.dorvezo.module.settings.ui.PriorityListFormActivity;

/**
 * The codec order of an account.
 */
public class AudioCodecPriorityListFormActivity extends PriorityListFormActivity {
    @Override
    public String getName() {
        return "AudioCodecPriorityListFormActivity";
    }
}
