/*
 * Checked failure whose message main prints alone, with no stack trace, before exiting with status
 * 1.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * A connector could not be configured; the message says why.
 */
public class ConnectorInstallerException extends Exception {
    public ConnectorInstallerException(String message) {
        super(message);
    }
}
