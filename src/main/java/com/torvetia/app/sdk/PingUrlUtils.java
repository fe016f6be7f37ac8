/*
 * Rewrites fields inside a ping URL string. There are two kinds of field: "key,value" fields that
 * run up to a "~~" marker or to the end of the string, and query parameters "&key=value" that run
 * up to the next "&". Each method finds the last occurrence of its key and edits with
 * String.replace, so every identical copy of the matched segment elsewhere in the URL changes too.
 * incrementRetryCount reads the current count through getRetryCount, and getMaxPingRetry reads the
 * retry limit from the app dictionary.
 */
package com.torvetia.app.sdk;

/**
 * Utility class for modifying ping URL query parameters
 * such as updating retry counts or removing volatile parameters.
 */
class PingUrlUtils {

    // Constants
    private static final String COMMA = ",";
    private static final String END_MARKER = "~~";
    private static final String RETRY_KEY = "retry";
    private static final String RETRY_REASON_KEY = "retryreason";
    private static final String PARAM_SEPARATOR = "&";
    private static final String EQUALS = "=";
    private static final String C62_KEY = "c62";
    private static final String VTOFF_KEY = "vtoff";
    private static final String RND_KEY = "rnd";

    /**
     * Increments the retry count in the given ping URL.
     * Only applies when "retry," already exists.
     */
    static String incrementRetryCount(String pingUrl) {
        String deviceRetry = RETRY_KEY + COMMA;
        if (pingUrl != null && pingUrl.contains(deviceRetry)) {
            // Example: for "a~~retry,2~~b" the tail from the last "retry," is "retry,2~~b", which
            // is cut at "~~" to give "retry,2". getRetryCount returns 2, so the segment becomes
            // "retry,3". With no "~~" after the key, the tail runs to the end of the URL.
            String pingRetry = pingUrl.substring(pingUrl.lastIndexOf(deviceRetry));
            if (pingRetry.contains(END_MARKER)) {
                pingRetry = pingRetry.substring(0, pingRetry.indexOf(END_MARKER));
            }
            // An empty count ("retry," with nothing after it) splits into one part and reads as 0,
            // so it becomes "retry,1".
            int rCount = getRetryCount(pingUrl) + 1;
            return pingUrl.replace(pingRetry, deviceRetry + rCount);
        }
        return pingUrl;
    }

    /**
     * Replaces the value after the last "retryreason," (up to "~~" or the end) with reason; a null
     * URL or one without the key is returned unchanged. Example: "retryreason,x~~" with reason "y"
     * gives "retryreason,y~~".
     */
    static String setRetryReason(String pingUrl, String reason) {
        String retryReason = RETRY_REASON_KEY + COMMA;
        if (pingUrl != null && pingUrl.contains(retryReason)) {
            String pingRetryReason = pingUrl.substring(pingUrl.lastIndexOf(retryReason));
            if (pingRetryReason.contains(END_MARKER)) {
                pingRetryReason = pingRetryReason.substring(0, pingRetryReason.indexOf(END_MARKER));
            }
            return pingUrl.replace(pingRetryReason, retryReason + reason);
        }
        return pingUrl;
    }
    /**
     * Checks if the given ping URL contains a valid retry reason tag.
     */
    static boolean hasValidRetryReason(String pingUrl) {
        // True only when the last "retryreason," is followed by a "~~" and the text before that
        // marker splits on commas into exactly two parts. "retryreason,5~~" passes, but
        // "retryreason,~~" (trailing empty part dropped, so one part), "retryreason,a,b~~" (three
        // parts) and a value with no "~~" after it fail.
        boolean isValid = false;

        String retryReasonKey = RETRY_REASON_KEY + COMMA;
        if (pingUrl != null && pingUrl.contains(retryReasonKey)) {
            String retryReasonSet = pingUrl.substring(pingUrl.lastIndexOf(retryReasonKey));
            if (retryReasonSet.contains(END_MARKER)) {
                retryReasonSet = retryReasonSet.substring(0, retryReasonSet.indexOf(END_MARKER));
                if(retryReasonSet.contains(COMMA)){
                    String[] retryReasonSetValuePair = retryReasonSet.split(COMMA);
                    if(retryReasonSetValuePair.length ==2){
                        isValid = true;
                    }
                }
            }
        }
        return isValid;
    }
    /**
     * Removes the vtoff and rnd parameters from the ping URL
     * and replaces the c62 value with a default marker.
     */
    static String stripVolatileParams(String pingUrl) {
        String processedUrl = pingUrl;

        String deviceReceiveTime = PARAM_SEPARATOR + C62_KEY + EQUALS;
        if (processedUrl != null && processedUrl.contains(deviceReceiveTime)) {
            String revisedDeviceReceiveTime = processedUrl.substring(processedUrl.lastIndexOf(deviceReceiveTime));
            // The tail starts with "&", so splitting on "&" yields an empty first part. Three or
            // more parts mean another parameter follows, and the tail is cut just before the
            // second "&". Example: "&c62=2,99&rnd=7" becomes "&c62=2,99", while a c62 parameter at
            // the very end keeps the whole tail.
            if (revisedDeviceReceiveTime.split(PARAM_SEPARATOR).length >= 3) {
                revisedDeviceReceiveTime = revisedDeviceReceiveTime
                        .substring(0, revisedDeviceReceiveTime.indexOf(PARAM_SEPARATOR, revisedDeviceReceiveTime.indexOf(PARAM_SEPARATOR) + 1));
            }
            String[] c62Key = revisedDeviceReceiveTime.split(COMMA);
            // With exactly one comma, the part after it becomes DEFAULTSENDTIME ("&c62=2,99" turns
            // into "&c62=2,DEFAULTSENDTIME"). Otherwise only the text before the first comma is
            // kept, plus a comma, so "&c62=2" turns into "&c62=2,".
            String replacement = (c62Key.length == 2)
                    ? c62Key[0] + COMMA + "DEFAULTSENDTIME"
                    : c62Key[0] + COMMA;

            processedUrl = processedUrl.replace(revisedDeviceReceiveTime, replacement);
        }

        String vtoff = PARAM_SEPARATOR + VTOFF_KEY + EQUALS;
        if (processedUrl != null && processedUrl.contains(vtoff)) {
            // The vtoff segment is located in pingUrl, cut like the c62 one, then deleted
            // outright: "&vtoff=3&x=1" loses "&vtoff=3".
            String revisedVtoff = pingUrl.substring(pingUrl.lastIndexOf(vtoff));
            if (revisedVtoff.split(PARAM_SEPARATOR).length >= 3) {
                revisedVtoff = revisedVtoff
                        .substring(0, revisedVtoff.indexOf(PARAM_SEPARATOR, revisedVtoff.indexOf(PARAM_SEPARATOR) + 1));
            }
            processedUrl = processedUrl.replace(revisedVtoff, "");
        }

        String rnd = PARAM_SEPARATOR + RND_KEY + EQUALS;
        if (processedUrl != null && processedUrl.contains(rnd)) {
            String revisedRnd = pingUrl.substring(pingUrl.lastIndexOf(rnd));
            if (revisedRnd.split(PARAM_SEPARATOR).length >= 3) {
                revisedRnd = revisedRnd
                        .substring(0, revisedRnd.indexOf(PARAM_SEPARATOR, revisedRnd.indexOf(PARAM_SEPARATOR) + 1));
            }
            processedUrl = processedUrl.replace(revisedRnd, "");
        }

        return processedUrl;
    }

    /**
     * Extracts current retry count from the ping URL.
     */
    static int getRetryCount( String pingUrl) {
        String deviceRetry = RETRY_KEY + COMMA;
        String pingRetry = "";
        int resolvedRetryCount = 0;
        if (pingUrl != null && pingUrl.contains(deviceRetry)) {
            pingRetry = pingUrl.substring(pingUrl.lastIndexOf(deviceRetry));
            if (pingRetry.contains(END_MARKER)) {
                pingRetry = pingRetry.substring(0, pingRetry.indexOf(END_MARKER));
            }
            // Only a segment with exactly one comma yields a number, parsed from the text after
            // it; "retry,4" gives 4.
            String[] retryCount = pingRetry.split(COMMA);
            if (retryCount.length == 2) {
                resolvedRetryCount = Integer.parseInt(retryCount[1]);
            }
        }
        return resolvedRetryCount;
    }

    /**
     * Reads the max ping retry limit from AppConfig via AppApi.
     * Returns a default if not available.
     */
    static int getMaxPingRetry(AppApi api) {
        // The default of 5 applies when there is no api, config or dictionary, or when the
        // dictionary value is missing or not numeric.
        int maxPingRetryCount = 5;
        AppConfig cfg = null;
        AppDictionary dictionary = null;
        if (api != null) {
            cfg = api.getConfig();
            if (cfg != null) {
                dictionary = cfg.getDictionary();
                if (dictionary != null) {
                    try {
                        return Integer.parseInt(dictionary.getValue("nol_maxPingRetry"));
                    } catch (NumberFormatException e) {
                        return maxPingRetryCount;
                    }
                }
            }
        }
        return maxPingRetryCount;
    }
}
