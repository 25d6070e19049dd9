/*
 * A holder of three fixed strings, read directly through package-visible fields by classes in the
 * same package.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * An IIS web site: its id, name and binding.
 */
public class WebSite {
    final String id;
    final String name;
    final String port;

    public WebSite(String id, String name, String port) {
        this.id = id;
        this.name = name;
        this.port = port;
    }
}
