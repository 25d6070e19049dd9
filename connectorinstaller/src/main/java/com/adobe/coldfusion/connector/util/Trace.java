/*
 * Reads connector.trace once at class load; trace prints prefixed lines to standard output
 * whatever ci holds.
 */
package com.adobe.coldfusion.connector.util;

/**
 * Debug output of the connector installer, on with -Dconnector.trace=true.
 */
public class Trace {
    public static boolean ci = Boolean.getBoolean("connector.trace");

    public static void trace(String message) {
        System.out.println("[trace] " + message);
    }
}
