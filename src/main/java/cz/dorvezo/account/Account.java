package cz.dorvezo.account;

import cz.dorvezo.ali.Xml;

/**
 * Account helpers.
 */
public class Account {
    /** An empty child element of that name, as XML text. */
    public static String createEmptyChild(String childName) {
        return new Xml(childName).toString();
    }
}
