package cz.dorvezo.module.settings.account.data;

import cz.dorvezo.ali.Xml;

/**
 * Turns a plist tree into form elements. A plist is a <plist> with one child per element, named
 * after its type, its keys as attributes:
 * <PSTextFieldSpecifier Key="username" Title="Username"/>.
 */
public class Tree2FormElement {
    public static FormElement convertPlist(Xml plist) {
        FormElement element = new FormElement();
        element.mValues.putAll(plist.getAttributes());
        element.mValues.put("Type", plist.getName());
        for (Xml child : plist.getChildren()) {
            element.mElements.add(convertPlist(child));
        }
        return element;
    }
}
