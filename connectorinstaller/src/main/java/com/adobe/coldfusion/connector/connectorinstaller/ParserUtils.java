/*
 * Reads XML from an InputSource with SAX and rebuilds its elements as a TreeNode tree, returning
 * the root element. TreeBuilder keeps a stack of open elements and a matching stack of text
 * buffers. startElement links each new node to the node on top of the stack. characters appends to
 * the innermost buffer. endElement pops both stacks and stores the text as that element's body.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML document into a tree of TreeNodes.
 */
public class ParserUtils {
    /**
     * The root element of the document at uri, read from is.
     */
    public TreeNode parseXMLDocument(String uri, InputSource is) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // A DOCTYPE's external DTD is not fetched: only the elements are read.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser parser = factory.newSAXParser();
        TreeBuilder builder = new TreeBuilder();
        // parse returns only after the whole document is read, so root is complete here; a
        // malformed document ends in the parser's exception instead.
        parser.parse(is, builder);
        return builder.root;
    }

    private static class TreeBuilder extends DefaultHandler {
        TreeNode root;
        private final Deque<TreeNode> open = new ArrayDeque<TreeNode>();
        private final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // open.peek() is null for the first element, so the root gets no parent.
            TreeNode node = new TreeNode(qName, open.peek());
            for (int i = 0; i < attributes.getLength(); i++) {
                node.addAttribute(attributes.getQName(i), attributes.getValue(i));
            }
            if (root == null) {
                root = node;
            }
            open.push(node);
            texts.push(new StringBuilder());
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            texts.peek().append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Text before, between and after child elements all lands in one buffer, so the body
            // joins every direct text piece, and TreeNode then trims it.
            open.pop().setBody(texts.pop().toString());
        }
    }
}
