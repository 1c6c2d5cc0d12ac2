package cz.dorvezo.account;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.URL;

/**
 * An account template: a <template> with the default values of an account (<account>), its
 * validation rules (<validate key=".." pattern=".." message=".."/>, the pattern defaults to
 * non-empty) and its form plists (<plist tag="..">, see Tree2FormElement).
 */
public class AccountTemplate {
    private final Xml mTemplate;

    private AccountTemplate(Xml template) {
        mTemplate = template;
    }

    /** The template in the text, or null when the text is none. */
    public static AccountTemplate fromString(String template) {
        Xml xml = Xml.parse(template);
        return xml == null ? null : new AccountTemplate(xml);
    }

    /** plists/account_template.xml, from the app's data directory if provisioned there, else the asset. */
    public static AccountTemplate getDefault() {
        return new AccountTemplate(new URL("find-first:file.data:asset?plists/account_template.xml").asXml());
    }

    public String base64EncodedTemplateSource() {
        return Base64.encodeToString(mTemplate.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Fills in the values that the account lacks, with their priority attributes. */
    public void applyTemplate(Xml account) {
        Xml defaults = mTemplate.getChild("account");
        if (defaults != null) {
            for (Xml value : defaults.getChildren()) {
                if (account.getChildValue(value.getName()).isEmpty()) {
                    account.replaceChild(value.clone());
                }
            }
        }
    }

    /** The plist with that tag (null: the one without a tag), or null. */
    public Xml getPlistWithTag(String tag) {
        for (Xml plist : mTemplate.getChildren()) {
            String plistTag = plist.getAttribute("tag");
            if (plist.getName().equals("plist") && (tag == null ? plistTag == null : tag.equals(plistTag))) {
                return plist;
            }
        }
        return null;
    }

    /** Trims the account's values. */
    public void canonizeValues(Xml account) {
        for (Xml value : account.getChildren()) {
            if (value.getChildren().length == 0) {
                value.setValue(value.getValue().trim());
            }
        }
    }

    /** The message of the first rule that the account breaks, or null when it is valid. */
    public String validate(Xml account) {
        for (Xml rule : mTemplate.getChildren()) {
            if (rule.getName().equals("validate")) {
                String pattern = rule.getAttribute("pattern");
                if (!account.getChildValue(rule.getAttribute("key")).matches(pattern != null ? pattern : "(?s).+")) {
                    return rule.getAttribute("message");
                }
            }
        }
        return null;
    }
}
