/*
 * Builds a settings screen from a plist form and moves values between its widgets and the store a
 * subclass provides. onCreate loads the form, adds views for each element by its Type, appends OK
 * and Cancel when mOkCancel is set, and then calls reloadValues to fill every value widget through
 * loadFormValue. mElements pairs each form element with its value widget and is shared by
 * reloadValues and saveFormValues. Subclasses override the protected hooks: loading the form and
 * its values, saving values, enabling elements, the choices of a multi-value element, child panes
 * and buttons.
 */
package cz.dorvezo.module.settings.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.module.settings.ui.components.FormCheckBox;
import cz.dorvezo.module.settings.ui.components.FormEditText;
import cz.dorvezo.module.settings.ui.components.FormPriorityList;
import cz.dorvezo.module.settings.ui.components.FormSpinner;
import cz.dorvezo.softphone.settings.Settings;

/**
 * A settings screen built from a plist form (see Tree2FormElement): one row per element, by its
 * Type. Values are read through loadFormValue; Back (or OK) writes the enabled ones back through
 * saveFormValue.
 */
public abstract class PlistSettingsActivity extends SettingsBaseActivity {
    /** A form element that holds a value under a key. */
    public interface ValueElement {
        String getKey();

        String getValue();

        void setValue(String value);
    }

    public static class ElementRecord {
        public final FormElement mElement;
        /**
         * Null for elements that hold no value: buttons, child panes and labels.
         */
        public ValueElement mValueElement;

        ElementRecord(FormElement element) {
            mElement = element;
        }
    }

    /**
     * One record per form element, in form order, including elements without a value widget.
     */
    protected List<ElementRecord> mElements = new ArrayList<ElementRecord>();
    /** Whether the form ends with OK and Cancel buttons. */
    protected boolean mOkCancel = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FormElement form = loadForm();
        if (form != null) {
            for (FormElement element : form.getElements()) {
                addElement(element);
            }
        }
        // Read after the elements are added, so a subclass that wants no buttons must clear this
        // flag before this point, for example in a field initializer or before calling
        // super.onCreate.
        if (mOkCancel) {
            addButton(getString(R.string.ok)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveAndClose();
                }
            });
            addButton(getString(R.string.cancel)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeWithoutSaving();
                }
            });
        }
        // Runs last, so values are loaded only once every value widget exists.
        reloadValues();
    }

    /** The form: by default the plist asset that INTENT_EXTRA_PLIST_ASSETS names. */
    protected FormElement loadForm() {
        Xml plist = new URL("find-first:file.data:asset?plists/" + getIntent().getStringExtra("INTENT_EXTRA_PLIST_ASSETS")).asXml();
        // With no plist the form stays empty, but OK and Cancel are still added.
        return plist == null ? null : Tree2FormElement.convertPlist(plist);
    }

    private void addElement(FormElement element) {
        String type = element.getString("Type");
        String key = element.getString("Key");
        String title = element.getString("Title");
        ElementRecord record = new ElementRecord(element);
        // Text, multi-value and priority-list elements get a plain label above their widget; a
        // toggle shows its title on the check box itself.
        if (type.equals("PSTextFieldSpecifier")) {
            addLabel(title, false);
            FormEditText text = new FormEditText(this, key);
            // IsSecure counts only as the text "1"; any other value leaves the field as plain
            // text.
            if ("1".equals(element.getString("IsSecure"))) {
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            record.mValueElement = text;
        } else if (type.equals("PSToggleSwitchSpecifier")) {
            FormCheckBox box = new FormCheckBox(this, key);
            box.setText(title);
            record.mValueElement = box;
        } else if (type.equals("PSMultiValueSpecifier")) {
            addLabel(title, false);
            List<String[]> valuesAndTitles = getPSMultiValueFieldSpecifierElementValuesAndTitles(element);
            record.mValueElement = new FormSpinner(this, key, valuesAndTitles.get(0), valuesAndTitles.get(1));
        } else if (type.equals("PSPriorityListSpecifier")) {
            addLabel(title, false);
            record.mValueElement = new FormPriorityList(this, key, split(element.getString("Values")));
        } else if (type.equals("PSButtonSpecifier")) {
            final FormButton button = new FormButton(this, element);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onButtonClicked(button);
                }
            });
            mForm.addView(button);
        } else if (type.equals("PSChildPaneSpecifier")) {
            addPSChildPaneSpecifierOnClickListener(addButton(title), element.getString("Class"), element.getString("File"), title);
        } else if (type.equals("PSCustomChildPaneSpecifier")) {
            addPSCustomChildPaneSpecifierOnClickListener(addButton(title), element.getString("Subtype"));
        } else {
            // Any other Type, such as a group, becomes a bold label with more space above it.
            addLabel(title, true);
        }
        if (record.mValueElement != null) {
            // The widget is added after its label so that it sits below it; the cast requires
            // every ValueElement to be a View.
            mForm.addView((View) record.mValueElement);
        }
        mElements.add(record);
    }

    private void addLabel(String title, boolean group) {
        TextView label = new TextView(this);
        label.setText(title);
        label.setTypeface(null, group ? Typeface.BOLD : Typeface.NORMAL);
        label.setPadding(0, group ? 24 : 12, 0, 0);
        mForm.addView(label);
    }

    private Button addButton(String title) {
        Button button = new Button(this);
        button.setText(title);
        button.setTag(title);
        mForm.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private static String[] split(String list) {
        // String.split drops trailing empty strings, so "a,b," gives two items, and a missing list
        // gives none.
        return list == null ? new String[0] : list.split(",");
    }

    /** Shows each value element's value again, enabled as shouldBeElementEnabled says. */
    protected void reloadValues() {
        for (ElementRecord record : mElements) {
            if (record.mValueElement != null) {
                // The enabled state is recomputed on every reload, and it also decides what
                // saveFormValues writes.
                record.mValueElement.setValue(loadFormValue(record.mValueElement.getKey()));
                ((View) record.mValueElement).setEnabled(shouldBeElementEnabled(record.mElement));
            }
        }
    }

    /** Writes the value of each enabled value element through saveFormValue. */
    protected void saveFormValues() {
        for (ElementRecord record : mElements) {
            // Disabled widgets are skipped, so their stored values stay as they were.
            if (record.mValueElement != null && ((View) record.mValueElement).isEnabled()) {
                saveFormValue(record.mElement, record.mValueElement.getValue());
            }
        }
    }

    /**
     * Default hooks: every key reads as empty, saving does nothing and every element is enabled.
     */
    protected String loadFormValue(String key) {
        return "";
    }

    protected void saveFormValue(FormElement element, String value) {
    }

    protected boolean shouldBeElementEnabled(FormElement element) {
        return true;
    }

    /** Values first, then titles, from the element's comma lists "Values" and "Titles". */
    protected List<String[]> getPSMultiValueFieldSpecifierElementValuesAndTitles(FormElement element) {
        String titles = element.getString("Titles");
        List<String[]> ret = new ArrayList<String[]>();
        ret.add(split(element.getString("Values")));
        // Without Titles, the values double as labels.
        ret.add(split(titles != null ? titles : element.getString("Values")));
        return ret;
    }

    /** A child pane opens the build's form activity with the pane's plist. */
    protected void addPSChildPaneSpecifierOnClickListener(View v, final String clazz, final String file, final String title) {
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every child pane opens Settings.formActivity with the pane's File as its plist
                // and its title as INTENT_EXTRA_TITLE.
                Intent intent = new Intent(PlistSettingsActivity.this, Settings.formActivity);
                intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", file);
                intent.putExtra("INTENT_EXTRA_TITLE", title);
                startActivity(intent);
            }
        });
    }

    /**
     * Does nothing here; subclasses attach their own handling by Subtype.
     */
    protected void addPSCustomChildPaneSpecifierOnClickListener(View v, String subtype) {
    }

    /** A button with a "URL" opens that page. */
    protected void onButtonClicked(FormButton button) {
        String url = button.getElement().getString("URL");
        if (url != null) {
            // CleanSession, like IsSecure, counts only as the text "1".
            openWebPage(url, "1".equals(button.getElement().getString("CleanSession")));
        }
    }

    /** Opens the page in the browser; a clean session first drops the app's web cookies. */
    protected void openWebPage(String url, boolean cleanSession) {
        if (cleanSession) {
            // Removes all cookies from the app's WebView cookie store; the null callback means the
            // removal is not awaited before the page opens.
            CookieManager.getInstance().removeAllCookies(null);
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected void saveAndClose() {
        saveFormValues();
        finish();
    }

    protected void closeWithoutSaving() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back saves like OK; only Cancel closes without writing values.
        saveAndClose();
    }
}
