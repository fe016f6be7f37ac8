/*
 * Resolves the device's advertising identity: an ad ID with the Android ID as fallback, the
 * limit-ad-tracking state and whether Play Services is usable. The manufacturer from appApi's
 * DeviceInfo picks the path: names containing "amazon" read Secure settings, others query Play
 * Services through AdvertisingIdClient. getAdId also records on that DeviceInfo a one-letter code
 * for where the returned ID came from. Two fields carry state between calls: a switch that stops
 * further Play Services limit-ad-tracking queries after an unexpected failure, and a flag that
 * isLimitAdTracking reports. Play Services failures are logged through appApi and become empty
 * strings, false or the value 2 instead of propagating.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Locale;

class AdIdentityProvider implements AdIdentitySource {

    /**
     * Starts true and is cleared for the life of this instance when getLimitAdTracking hits an
     * Exception or Error outside its two specific catches; after that, non-Amazon calls skip the
     * query and return 2.
     */
    private boolean adTrackingQueryEnabled = true;
    /**
     * Written only on the Amazon branch of getLimitAdTracking, so it stays false until such a call
     * runs.
     */
    private boolean limitAdTracking = false;
    private Context context;
    private AppApi appApi;

    /**
     * Only stores the collaborators; nothing is queried until a getter runs.
     */
    AdIdentityProvider(Context context, AppApi appApi){
        this.context = context;
        this.appApi = appApi;

        Logger.log('D', "Loaded User Tracking Module --> AppSdkAdSupport");
    }

    /**
     * Fetch the Advertising ID for the device, falling back to the Android ID
     *
     * @return Advertising ID or Android ID
     */
    @Override
    public String getAdId(){

        // Starting empty means a null DeviceInfo returns "" with no source recorded.
        String advertisingId = "";
        DeviceInfo deviceInfo = appApi.getDeviceInfo();

        if (deviceInfo != null){

            // source: none
            deviceInfo.setAdIdSource("n");

            // Attempt to fetch the Advertising ID
            advertisingId = fetchAdvertisingId();

            if (advertisingId != null && !advertisingId.isEmpty()) {

                // Same manufacturer check as in fetchAdvertisingId, so a non-empty ID here came from
                // the source this branch records.
                if (deviceInfo.getManufacturer().toLowerCase(Locale.getDefault()).contains("amazon")) {
                    // source: Amazon
                    deviceInfo.setAdIdSource("a");
                } else {
                    // source: Google
                    deviceInfo.setAdIdSource("g");
                }

            // Advertising ID not available, attempt to fetch the Android ID
            } else {
                // Reached when the Amazon setting is missing, Play Services failed or returned a
                // null or empty ID; if the Android ID is also empty, the source stays "n".
                advertisingId = readAndroidId();

                if (advertisingId != null && !advertisingId.isEmpty()) {
                    // source: Android ID
                    deviceInfo.setAdIdSource("s");
                }
            }
        }
        // May be null when the Android ID lookup yields null.
        return advertisingId;
    }

    /**
     * Fetch the Advertising ID from Amazon settings or Google Play Services
     *
     * @return Advertising ID
     */
    private String fetchAdvertisingId(){

        String advertisingId = "";
        DeviceInfo deviceInfo = appApi.getDeviceInfo();

        if (deviceInfo != null) {

            if (deviceInfo.getManufacturer().toLowerCase(Locale.getDefault()).contains("amazon")) {

                advertisingId = readAmazonAdId();
            } else {
                try {
                    // Blocking Play Services call; a null Info returns the empty string so getAdId
                    // falls back to the Android ID.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (adInfo == null) {
                        return advertisingId;
                    }

                    advertisingId = adInfo.getId();

                    appApi.log('D', "Advertising Id --> %s ", advertisingId);

                } catch (IOException e) {
                    // In every catch the assignment above never ran, so the method returns "" and
                    // getAdId falls back.
                    appApi.log('W', "Unable to fetch Advertising Id. Could not connect to Google Play Services. IOException occurred : %s ", e.getMessage());
                } catch (GooglePlayServicesRepairableException e) {
                    appApi.log('W', "Unable to fetch Advertising Id. Could not connect to Google Play Services. GooglePlayServicesRepairableException occurred : %s ", e.getMessage());
                } catch (GooglePlayServicesNotAvailableException e) {
                    appApi.log('W', "Unable to fetch Advertising Id. Google Play Services not available. GooglePlayServicesNotAvailableException occurred : %s : %s", e.getMessage());
                } catch (Exception e) {
                    appApi.log('W', "Unable to fetch Advertising Id. Could not access Google Play Services. Exception occurred : %s ", e.getMessage());
                } catch (Error e) {
                    appApi.log('W', "Unable to fetch Advertising Id. Could not access Google Play Services. Error occurred : %s ", e.getMessage());
                }
            }
        }

        return advertisingId;
    }

    /**
     * Fetch the Android ID
     *
     * @return Android Id
     */
    private String readAndroidId() {

        // Read on every call with no caching, so each getAdId fallback and getAndroidId call hits
        // the content resolver.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        appApi.log('D', "Android Id --> %s ", androidId);

        return androidId;
    }

    /**
     * Unlike getAdId, this records no source code on DeviceInfo.
     */
    @Override
    public String getAndroidId() {
        return readAndroidId();
    }

    /**
     * Fetch the Limit Ad Tracking State.
     * <p/>
     * 0 -> Disabled
     * 1 -> Enabled
     * 2 -> Unknown
     *
     * @return Limit Ad Tracking State
     */
    @Override
    public int getLimitAdTracking(){

        // 2 is returned unchanged for a null DeviceInfo, a null Info, a disabled query or a caught
        // failure.
        int limitAdTrackingValue = 2;
        DeviceInfo deviceInfo = appApi.getDeviceInfo();

        if (deviceInfo != null) {

            if (deviceInfo.getManufacturer().toLowerCase(Locale.getDefault()).contains("amazon")){

                limitAdTrackingValue = readAmazonLimitAdTracking();

                // A stored 0 or 1 sets the flag true; the fallback 2 or any other value sets it
                // false.
                if (limitAdTrackingValue == 1 || limitAdTrackingValue == 0){
                    limitAdTracking = true;
                } else {
                    limitAdTracking = false;
                }
            } else if (adTrackingQueryEnabled) {
                // AdvertisingIdClient throws IllegalStateException when called on the main thread;
                // that case and IOException are logged and retried on the next call.
                try {
                    AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                    if (advertisingIdInfo == null){
                        return limitAdTrackingValue;
                    }

                    limitAdTrackingValue = advertisingIdInfo.isLimitAdTrackingEnabled() ? 1 : 0;
                    appApi.log('D', "Limit Ad Tracking State --> %s ", limitAdTrackingValue);

                } catch (IllegalStateException e){
                    appApi.log('W', "Unable to fetch Limit Ad Tracking State. IllegalStateException occurred : %s ", e.getMessage());
                } catch (IOException e) {
                    appApi.log('W', "Unable to fetch Limit Ad Tracking State. Could not connect to Google Play Services. IOException occurred : %s ", e.getMessage());
                } catch (Exception e) {
                    // Play Services exceptions such as not-available or repairable land here and
                    // switch the query off permanently for this instance.
                    adTrackingQueryEnabled = false;
                    appApi.log('W', "Unable to fetch Limit Ad Tracking State. Exception occurred while accessing Google Play Services - %s ", e.getMessage());
                } catch (Error e) {
                    adTrackingQueryEnabled = false;
                    appApi.log('W', "Unable to fetch Limit Ad Tracking State. Error occurred while accessing Google Play Services - %s ", e.getMessage());
                }
            }
        }

        return limitAdTrackingValue;
    }

    @Override
    public boolean isPlayServicesAvailable() {

        boolean available = false;

        // Any Exception or Error leaves available false, so callers see the same result as a
        // non-SUCCESS status.
        try{
            int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

            // Google Play Services are available.
            available = (statusCode == ConnectionResult.SUCCESS);

            // Google Play Services are not available,
            if (!available){
                appApi.log('W', "Google Play Services are not available. GoogleApiAvailability returned StatusCode : %d", statusCode);
            }

        } catch (Exception e){
            appApi.log('W', "Exception occurred while accessing Google Play Services - %s ", e.getMessage());
        } catch (Error e){
            appApi.log('W', "Error occurred while accessing Google Play Services - %s ", e.getMessage());
        }

        return available;
    }

    private int readAmazonLimitAdTracking(){

        // The default 2 is returned when the setting is absent, matching the unknown value used
        // for other platforms.
        int limitAdTrackingValue = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 2);
        appApi.log('D', "Limit Ad Tracking State for Amazon Device --> %s ", limitAdTrackingValue);

        return limitAdTrackingValue;
    }

    private String readAmazonAdId(){

        // Returns null when the setting is absent, which getAdId treats like an empty ID.
        String advertisingId = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        appApi.log('D', "Advertising Id for Amazon Device --> %s", advertisingId);

        return advertisingId;
    }

    /**
     * Reports the flag last set by an Amazon-path getLimitAdTracking call; it does not query
     * anything itself.
     */
    @Override
    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }
}
