/*
 * Supplies device identifiers to the SDK, reading only the Android ID from system settings;
 * advertising ID, limit-ad-tracking and Play Services calls return fixed values. Each call logs
 * its result at level 'D' through the injected Logger.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.provider.Settings;

class DefaultAdIdentifierProvider implements AdIdentifierProvider {

    private Context context;
    private Logger logger;

    DefaultAdIdentifierProvider(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    @Override
    public String getAdvertisingId() {
        // No Ad Id for No Ad.
        logger.log('D', "Advertising Id --> Not Applicable ");
        // Callers get an empty string, not null, so string handling needs no null check.
        return "";
    }

    @Override
    public String getAndroidId() {
        // Settings.Secure.getString returns null if the setting is absent, and that null is passed
        // through unchanged.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        logger.log('D', "Android Id --> %s ", id);
        return id;
    }

    @Override
    public int getLimitAdTracking() {
        logger.log('D', "Limit Ad Tracking State --> Not Applicable ");
        return 0;
    }

    @Override
    public int getAmazonLimitAdTracking() {
        logger.log('D', "Limit Ad Tracking State for Amazon Device --> Not Applicable ");
        return 0;
    }

    @Override
    public boolean isGooglePlayServicesAvailable() {
        //Not applicable for No Ad.
        logger.log('D', "isGooglePlayServicesAvailable --> Not Applicable ");
        return false;
    }
}
