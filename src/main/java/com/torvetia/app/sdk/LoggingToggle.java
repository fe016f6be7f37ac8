package com.torvetia.app.sdk;

/**
 * Switches a logger on or off, as the config says.
 */
interface LoggingToggle {
    void enableLogging();

    void disableLogging();
}
