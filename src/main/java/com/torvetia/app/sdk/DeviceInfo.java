package com.torvetia.app.sdk;

import android.os.Build;

/**
 * Facts of the device that the pings carry: the manufacturer and the source of the ad id.
 */
class DeviceInfo {
    /**
     * Stays "n" until setAdIdSource is called; a null passed there is stored and returned as is.
     */
    private String adIdSource = "n";

    String getManufacturer() {
        // A null manufacturer is reported as an empty string.
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    void setAdIdSource(String adIdSource) {
        this.adIdSource = adIdSource;
    }

    String getAdIdSource() {
        return adIdSource;
    }
}
