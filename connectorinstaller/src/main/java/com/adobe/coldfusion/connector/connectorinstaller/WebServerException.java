/*
 * A ConnectorInstallerException subtype, so start or stop failures can be caught apart from other
 * installer errors.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * The web server could not be started or stopped.
 */
public class WebServerException extends ConnectorInstallerException {
    public WebServerException(String webServer, String message) {
        super(message);
    }
}
