/*
 * Supplies device identifiers and ad-tracking flags by querying Google Play Services' advertising
 * ID client, Android's secure settings and Google's API availability check. Each getter catches
 * its own failures, logs them through the shared logger and returns a default ("", 0 or false)
 * instead of throwing. Every method uses the context given to the constructor. The limit-tracking
 * getter also keeps a flag that, once cleared, stops it from calling Play Services again.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Default implementation of the AdIdentifierProvider interface
 */
class DefaultAdIdentifierProvider implements AdIdentifierProvider {

    private Context context = null;

    /**
     *   Cleared once an exception or error occurs while querying the limit ad tracking state;
     *   any later query then returns 0 without accessing Google Play Services.
     */
    private boolean adTrackingQueryEnabled = true;

    private SdkLogger logger = null;

    DefaultAdIdentifierProvider(Context context, SdkLogger logger) {
        this.context = context;
        this.logger = logger;
    }

    @Override
    public String getAdvertisingId() {
        // An empty string is returned when Play Services gives no info object or when any
        // throwable is caught.
        String advertisingId = "";

        // The specific Play Services exceptions are caught before the Exception and Error
        // catch-alls so that each cause logs its own warning. Unlike getLimitAdTracking, no
        // failure here disables later queries.
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo == null)
                return advertisingId;

            advertisingId = adInfo.getId();
            logger.log('D',"Advertising Id --> %s ",advertisingId);
        } catch (IOException e){
            logger.log('W',"Unable to fetch Advertising Id. Could not connect to Google Play Services. IOException occurred : %s ", e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            logger.log('W',"Unable to fetch Advertising Id. Could not connect to Google Play Services. GooglePlayServicesRepairableException occurred : %s ", e.getMessage());
        } catch (GooglePlayServicesNotAvailableException e) {
            logger.log('W',"Unable to fetch Advertising Id. Google Play Services not available. GooglePlayServicesNotAvailableException occurred : %s ", e.getMessage());
        } catch (Exception e) {
            logger.log('W',"Unable to fetch Advertising Id. Could not access Google Play Services. Exception occurred : %s ", e.getMessage());
        } catch (Error e) {
            logger.log('W',"Unable to fetch Advertising Id. Could not access Google Play Services. Error occurred : %s ", e.getMessage());
        }

        return advertisingId;
    }

    /**
     * Returns Android ID
     */
    @Override
    public String getAndroidId() {
        // The value is logged and returned unchanged, with no fallback if the setting is null.
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);

        logger.log('D', "Android Id --> %s ", androidId);
        return androidId;
    }

    @Override
    public int getLimitAdTracking() {
        int limitAdTrackingEnabled = 0;

        // Once an earlier call has cleared the flag, this block is skipped and the method returns
        // 0 straight away.
        if (adTrackingQueryEnabled) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInfo == null)
                    return 0;

                // Maps the boolean to 1 for limited and 0 for not limited. A null info object also
                // gives 0.
                limitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled() ? 1 : 0;
                logger.log('D', "Limit Ad Tracking State --> %s ", limitAdTrackingEnabled);
            } catch (IllegalStateException e) {
                logger.log('W', "Unable to fetch Limit Ad Tracking State. IllegalStateException occurred : %s ", e.getMessage());
            } catch (IOException e) {
                logger.log('W', "Unable to fetch Limit Ad Tracking State. Could not connect to Google Play Services. IOException occurred : %s ", e.getMessage());
            } catch (Exception e) {
                adTrackingQueryEnabled = false;
                logger.log('W', "Unable to fetch Limit Ad Tracking State. Exception occurred while accessing Google Play Services - %s ", e.getMessage());
            } catch (Error e) {
                adTrackingQueryEnabled = false;
                logger.log('W', "Unable to fetch Limit Ad Tracking State. Error occurred while accessing Google Play Services - %s ", e.getMessage());
            }
        }

        return limitAdTrackingEnabled;
    }

    // Reads the limit ad tracking setting of Amazon devices; 2 when the setting is absent
    @Override
    public int getAmazonLimitAdTracking() {
        // There is no try block here, because getInt with a default returns that default instead
        // of throwing when the key is missing.
        int limitAdTrackingValue = Settings.Secure.
                getInt(context.getContentResolver(), "limit_ad_tracking", 2);

        logger.log('D', "Limit Ad Tracking State for Amazon Device --> %s ", limitAdTrackingValue);

        return limitAdTrackingValue;
    }

    @Override
    public boolean isGooglePlayServicesAvailable() {
        // Stays false unless the status check returns SUCCESS. A thrown exception or error also
        // leaves it false.
        boolean available = false;
        try {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

            // Any other status code, such as SERVICE_MISSING or SERVICE_VERSION_UPDATE_REQUIRED,
            // counts as unavailable, and the code is logged.
            if(status == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                available = true;
            } else {
                logger.log('W', "Google Play Services are not available. GoogleApiAvailability returned StatusCode : %d", status);
            }

        } catch (Exception e) {
            logger.log('W', "Exception occured while accessing Google Play Services - %s ", e.getMessage());
        } catch (Error e) {
            logger.log('W', "Error occured while accessing Google Play Services - %s ", e.getMessage());
        }

        return available;
    }
}
