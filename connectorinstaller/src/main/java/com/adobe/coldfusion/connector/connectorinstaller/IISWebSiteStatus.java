/*
 * Three-way state of an IIS web site with respect to the connector.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * Whether an IIS web site runs this install's connector, another install's, or none.
 */
public enum IISWebSiteStatus {
    CONFIGURED, CONFIGURED_OTHER, UNCONFIGURED
}
