// Stand-in for the softphone engine SDK's support layer (not the maker's code): an XML node with
// attributes, children and text, parsed and serialised for real.
package cz.dorvezo.ali;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class Xml implements Cloneable {
    private String mName;
    private String mValue = "";
    private Map<String, String> mAttributes = new LinkedHashMap<>();
    private List<Xml> mChildren = new ArrayList<>();

    public Xml(String name) {
        mName = name;
    }

    /** Parses XML text; returns null when the text is not well-formed XML. */
    public static Xml parse(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            return fromElement(root);
        } catch (Exception e) {
            return null;
        }
    }

    private static Xml fromElement(Element element) {
        Xml xml = new Xml(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            xml.mAttributes.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                xml.mChildren.add(fromElement((Element) node));
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        xml.mValue = xml.mChildren.isEmpty() ? text.toString() : text.toString().trim();
        return xml;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value == null ? "" : value;
    }

    /** The first child of that name, or null. */
    public Xml getChild(String name) {
        for (Xml child : mChildren) {
            if (child.mName.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public Xml[] getChildren() {
        return mChildren.toArray(new Xml[0]);
    }

    /** The text of the named child, "" when there is none. */
    public String getChildValue(String name) {
        Xml child = getChild(name);
        return child == null ? "" : child.mValue;
    }

    public void setChildValue(String name, String value) {
        Xml child = getChild(name);
        if (child == null) {
            child = new Xml(name);
            mChildren.add(child);
        }
        child.setValue(value);
    }

    public void addChild(Xml child) {
        mChildren.add(child);
    }

    /** Puts the child in place of the first child of the same name, or adds it. */
    public void replaceChild(Xml child) {
        for (int i = 0; i < mChildren.size(); i++) {
            if (mChildren.get(i).mName.equals(child.mName)) {
                mChildren.set(i, child);
                return;
            }
        }
        mChildren.add(child);
    }

    public void replaceChild(String name, String value) {
        Xml child = new Xml(name);
        child.setValue(value);
        replaceChild(child);
    }

    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public Map<String, String> getAttributes() {
        return new LinkedHashMap<>(mAttributes);
    }

    public void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    public void removeAttribute(String name) {
        mAttributes.remove(name);
    }

    public boolean hasAttribute(String name, String value) {
        return value.equals(mAttributes.get(name));
    }

    @Override
    public Xml clone() {
        Xml copy = new Xml(mName);
        copy.mValue = mValue;
        copy.mAttributes.putAll(mAttributes);
        for (Xml child : mChildren) {
            copy.mChildren.add(child.clone());
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    private void write(StringBuilder out) {
        out.append('<').append(mName);
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        out.append('>').append(escape(mValue));
        for (Xml child : mChildren) {
            child.write(out);
        }
        out.append("</").append(mName).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
