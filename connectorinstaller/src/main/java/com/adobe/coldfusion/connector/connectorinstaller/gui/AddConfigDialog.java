package com.adobe.coldfusion.connector.connectorinstaller.gui;

/**
 * The dialog that adds a web server configuration. Only its class is used here: AdvDialog takes
 * some of its texts from this class's bundle.
 */
class AddConfigDialog {
}
