/*
 * isStarted returns false for every instance, since nothing in this class assigns started.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * What is known of a web server's state: a new state knows nothing and reports it stopped.
 */
public class WebServerState {
    private boolean started = false;

    public boolean isStarted() {
        return started;
    }
}
