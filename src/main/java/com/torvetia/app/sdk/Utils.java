package com.torvetia.app.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Helpers of the SDK: JSON access, time, the values that every ping carries, the stored-string
 * encoding, the registry of the running instances and the master app id mark.
 */
class Utils {
    /** Launch records older than this many seconds are not kept. */
    static final long PING_RETENTION_SECONDS = 24 * 60 * 60;

    /**
     * Shared by every Utils instance. getAppApis hands out this map itself, so callers read and
     * change the registry directly.
     */
    private static final HashMap<String, AppApi> appApis = new HashMap<>();
    private static final AtomicInteger instanceCounter = new AtomicInteger();
    private static String markedMasterAppId = null;

    private final AppApi appApi;
    private final String instanceId;
    private final Random random = new Random();
    private String advertisingId = null;

    Utils(AppApi appApi) {
        this.appApi = appApi;
        // Ids count up from "1" in construction order and are never reused within the process.
        this.instanceId = String.valueOf(instanceCounter.incrementAndGet());
    }

    static HashMap<String, AppApi> getAppApis() {
        return appApis;
    }

    String getInstanceId() {
        return instanceId;
    }

    // ---- time

    static long currentTimestamp() {
        return System.currentTimeMillis();
    }

    static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * A launch record at or after this second is kept. At 100000 s the cutoff is 100000 - 86400 =
     * 13600.
     */
    static long getPingRetentionCutoff() {
        return currentTimeSeconds() - PING_RETENTION_SECONDS;
    }

    // ---- JSON

    /**
     * The value of the key as a string, or null when the object or the key is missing.
     */
    String getString(JSONObject json, String key) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        // JSONObject.NULL is caught by isNull above. Any other value becomes its text, so numbers
        // and nested objects come back as strings.
        return String.valueOf(json.opt(key));
    }

    JSONObject getJSONObject(JSONObject json, String key) {
        return json == null || key == null ? null : json.optJSONObject(key);
    }

    boolean hasJsonKey(JSONObject json, String key) {
        return json != null && key != null && json.has(key);
    }

    /**
     * True when both objects hold the same keys with the same values, or both are null.
     */
    boolean isEqual(JSONObject first, JSONObject second) {
        if (first == null || second == null) {
            // Two nulls are equal. One null against an object is not.
            return first == second;
        }
        if (first.length() != second.length()) {
            return false;
        }
        for (java.util.Iterator<String> it = first.keys(); it.hasNext(); ) {
            String key = it.next();
            // Values are compared by their string form, so 1 and "1" count as equal.
            if (!second.has(key) || !String.valueOf(first.opt(key)).equals(String.valueOf(second.opt(key)))) {
                return false;
            }
        }
        return true;
    }

    static boolean isTrue(String value) {
        // "true" and "yes" match in any case, "1" only exactly. null is false.
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes"));
    }

    // ---- stored strings

    static String encode(String value) {
        if (value == null) {
            return null;
        }
        // NO_WRAP keeps the result on one line. decode must use the same flags.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static String decode(String value) {
        if (value == null) {
            return null;
        }
        return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    // ---- ping values

    boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    String getRandom() {
        // The remainder lies strictly between -10^8 and 10^8, so Math.abs never sees
        // Long.MIN_VALUE. The result is 0 to 99999999, at most 8 digits.
        return String.valueOf(Math.abs(random.nextLong() % 100000000L));
    }

    /**
     * The advertising id, resolved once through the ad id source (the Android id where Play
     * Services cannot give one); refresh asks the source again.
     */
    synchronized String getAdvertisingId(boolean refresh) {
        if (advertisingId == null || refresh) {
            String id = new AdIdentityProvider(appApi.getContext(), appApi).getAdId();
            // A failed lookup is kept as "", so the source is asked again only on refresh.
            advertisingId = id != null ? id : "";
        }
        return advertisingId;
    }

    String getDeviceId() {
        return getAdvertisingId(false);
    }

    String getUserId() {
        String id = getAdvertisingId(false);
        // The same advertising id always gives the same name-based UUID. No id gives "".
        return id.isEmpty() ? "" : UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Nothing in this build suspends the uploads (no suspend call is offered).
     */
    boolean isUploadSuspended() {
        return false;
    }

    boolean isUploadDisabled() {
        AppDictionary dictionary = appApi.getConfig().getDictionary();
        // Without a dictionary, uploads count as enabled.
        return dictionary != null && dictionary.getBoolean("nol_appdisable");
    }

    /**
     * Puts the values that are taken at send time into the dictionary.
     */
    static void fillDictionary(AppApi appApi, AppDictionary dictionary) {
        dictionary.setValue("nol_appid", appApi.getAppId());
        dictionary.setValue("nol_sendTime", String.valueOf(currentTimeSeconds()));
        dictionary.setValue("nol_sdkver", AppSdk.getMeterVersion());
    }

    /**
     * The suffix that every pending ping gets at send time: none in this build, where the
     * templates of the config carry every parameter.
     */
    static String pingUrlSuffix() {
        return "";
    }

    /**
     * Splits a POST query into the body and what stays on the URL: every parameter goes into
     * the body.
     */
    static String[] splitPostParameters(String query) {
        return new String[] { query, "" };
    }

    String prepareUrl(String url) {
        // Only spaces are escaped. A null URL becomes "".
        return url == null ? "" : url.trim().replace(" ", "%20");
    }

    // ---- master app id mark

    static synchronized void markMasterAppId(String appId) {
        // Replaces any earlier mark. null clears it.
        markedMasterAppId = appId;
    }

    static synchronized void unmarkMasterAppId(String appId) {
        // Clears the mark only for the app id that holds it, so other app ids leave it in place.
        if (appId != null && appId.equals(markedMasterAppId)) {
            markedMasterAppId = null;
        }
    }

    static synchronized boolean isMasterAppIdMarked(String appId) {
        return appId != null && appId.equals(markedMasterAppId);
    }

    static synchronized boolean hasMarkedMasterAppId() {
        return markedMasterAppId != null;
    }

    static synchronized String getMarkedMasterAppId() {
        return markedMasterAppId;
    }

    static void onMasterAppIdResolved() {
        Logger.log('D', "Master app id resolved: %s", getMarkedMasterAppId());
    }
}
