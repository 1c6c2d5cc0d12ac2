package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.widget.Button;

import cz.dorvezo.module.settings.account.data.FormElement;

/**
 * A button of a form; its tag ("Tag", else its title) names what it does.
 */
public class FormButton extends Button {
    private final FormElement mElement;

    public FormButton(Context context, FormElement element) {
        super(context);
        mElement = element;
        String tag = element.getString("Tag");
        setTag(tag != null ? tag : element.getString("Title"));
        setText(element.getString("Title"));
    }

    public FormElement getElement() {
        return mElement;
    }

    @Override
    public String getTag() {
        return (String) super.getTag();
    }
}
