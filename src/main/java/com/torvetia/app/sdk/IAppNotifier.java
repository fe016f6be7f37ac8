package com.torvetia.app.sdk;

/**
 * Receives the coded events of an AppSdk instance (errors and notices logged with a code).
 */
public interface IAppNotifier {
    /**
     * Called once per coded event, with the code it was logged under.
     */
    void onAppSdkEvent(long timestamp, int code, String description);
}
