/*
 * Finds a message in the bundle of the caller's package and formats it with MessageFormat.
 */
package com.adobe.coldfusion.connector.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the connector installer: each package has a bundle "messages" of its own.
 */
public class RB {
    /**
     * The text of key in the bundle of the caller's package (the caller is a Class or an object
     * of it), with {0}-style arguments filled in.
     */
    public static String getString(Object caller, String key, Object... args) {
        // A Class stands for itself, and any other object for its runtime class, so an object of a
        // subclass in another package reads that package's bundle.
        Class<?> c = caller instanceof Class ? (Class<?>) caller : caller.getClass();
        ResourceBundle bundle = ResourceBundle.getBundle(c.getPackage().getName() + ".messages");
        // MessageFormat treats single quotes as escapes, so a literal ' in a bundle text must be
        // written as ''.
        return MessageFormat.format(bundle.getString(key), args);
    }
}
