package cz.dorvezo.module.settings.account.data;

import cz.dorvezo.ali.Xml;

/**
 * Turns a plist into form elements.
 */
public class Tree2FormElement {
    public static FormElement convertPlist(Xml plist) {
        return new FormElement();
    }
}
