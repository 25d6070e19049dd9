/*
 * Holds one parsed XML element and writes XML text back out from it. A node links itself to its
 * parent when it is built, so a tree grows top-down in document order. Attributes and the body are
 * filled in afterwards, and toString writes the node and its subtree with four spaces of
 * indentation per level.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a parsed XML document: its attributes in document order, its trimmed text and
 * its child elements.
 */
public class TreeNode {
    private final String name;
    /**
     * A LinkedHashMap keeps document order; a repeated name keeps its first position but takes the
     * last value.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    /**
     * Null until setBody is called.
     */
    private String body;

    /**
     * A new element, added as the last child of parent (when there is one).
     */
    public TreeNode(String name, TreeNode parent) {
        this.name = name;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    void addAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public String findAttribute(String attribute) {
        return attributes.get(attribute);
    }

    /**
     * The first direct child of that name, or null.
     */
    public TreeNode findChild(String childName) {
        for (TreeNode child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns an iterator over a new list, so calling remove on it leaves the node's children
     * unchanged.
     */
    public Iterator<TreeNode> findChildren(String childName) {
        List<TreeNode> found = new ArrayList<TreeNode>();
        for (TreeNode child : children) {
            if (child.name.equals(childName)) {
                found.add(child);
            }
        }
        return found.iterator();
    }

    /**
     * The trimmed text of the element.
     */
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        // Leading and trailing whitespace is dropped, so the indentation around child elements
        // never becomes body text.
        this.body = body == null ? null : body.trim();
    }

    /**
     * The element and its subtree as indented XML.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, "");
        return sb.toString();
    }

    private void write(StringBuilder sb, String indent) {
        sb.append(indent).append('<').append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        boolean hasText = body != null && !body.isEmpty();
        // A node with a null or empty body and no children prints as a self-closing tag, for
        // example <a x="1"/>.
        if (!hasText && children.isEmpty()) {
            sb.append("/>\n");
            return;
        }
        sb.append('>');
        if (hasText) {
            sb.append(escape(body));
        }
        // With children, the text stays on the opening-tag line, each child goes on its own line
        // one level deeper, and the closing tag is indented back to this node's level.
        if (!children.isEmpty()) {
            sb.append('\n');
            for (TreeNode child : children) {
                child.write(sb, indent + "    ");
            }
            sb.append(indent);
        }
        sb.append("</").append(name).append(">\n");
    }

    private static String escape(String text) {
        // & must be replaced first, or the & in &lt; added later would be escaped again into
        // &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
