package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.widget.Button;

/**
 * A button of a form; its tag names what it does.
 */
public class FormButton extends Button {
    private final String mTag;

    public FormButton(Context context, String tag) {
        super(context);
        mTag = tag;
    }

    @Override
    public String getTag() {
        return mTag;
    }
}
