package com.torvetia.app.sdk;

/**
 * Where the device's advertising identity comes from.
 */
interface AdIdentitySource {
    String getAdId();

    String getAndroidId();

    /**
     * Returns 0, 1 or 2, where 2 means unknown.
     */
    int getLimitAdTracking();

    boolean isPlayServicesAvailable();

    boolean isLimitAdTracking();
}
