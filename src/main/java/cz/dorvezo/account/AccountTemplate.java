package cz.dorvezo.account;

import cz.dorvezo.ali.Xml;

/**
 * An account template: default values, the form plists and the validation rules of an account.
 */
public class AccountTemplate {
    public static AccountTemplate fromString(String template) {
        return new AccountTemplate();
    }

    public static AccountTemplate getDefault() {
        return new AccountTemplate();
    }

    public String base64EncodedTemplateSource() {
        return "";
    }

    public void applyTemplate(Xml account) {
    }

    public Xml getPlistWithTag(String tag) {
        return null;
    }

    public void canonizeValues(Xml account) {
    }

    public String validate(Xml account) {
        return null;
    }
}
