/*
 * Shared constant: the text "unknown", for a value that is not known.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

public class CIConstants {
    public static final String UNKNOWN_VALUE = "unknown";
}
