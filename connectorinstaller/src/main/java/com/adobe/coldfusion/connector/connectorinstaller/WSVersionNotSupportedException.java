/*
 * Signals an unsupported web server version, carrying only the message passed to
 * ConnectorInstallerException.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * The web server's version is not one the connector supports.
 */
public class WSVersionNotSupportedException extends ConnectorInstallerException {
    public WSVersionNotSupportedException(String message) {
        super(message);
    }
}
