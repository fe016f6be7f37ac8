package com.torvetia.app.sdk;

/**
 * Utility class for handling ping URL modifications (retry count, retry reason and transient params).
 */
class PingUrlUtils {

    private static final String COMMA                           = ",";
    private static final String TILDE_DELIMITER                 = "~~";
    private static final String RETRY_KEY                       = "retry";
    private static final String RETRY_REASON_KEY                = "retryreason";
    private static final String AMPERSAND                       = "&";
    private static final String EQUALS                          = "=";
    private static final String C62_KEY                         = "c62";
    private static final String VTOFF_KEY                       = "vtoff";
    private static final String RND_KEY                         = "rnd";

    /**
     * Increments the retry count in the ping URL.
     * @param pingUrl the ping URL containing the retry parameter
     * @return updated URL with incremented retry count
     */
    static String incrementRetryCount(String pingUrl) {

        String RETRY_WITH_COMMA = RETRY_KEY+COMMA;

        if(pingUrl != null && pingUrl.contains(RETRY_WITH_COMMA)) {

            int retryIndex 		= pingUrl.lastIndexOf(RETRY_WITH_COMMA);
            // The pair runs from the last "retry," to the next "~~", or to the end of the url.
            String retryPair 	= pingUrl.substring(retryIndex);

            if(retryPair.contains(TILDE_DELIMITER))
            {
                int index 	= retryPair.indexOf(TILDE_DELIMITER);
                retryPair 	= retryPair.substring(0, index);
            }

            int retryCount 	= getRetryCount(pingUrl);
            retryCount		+= 1;

            // String.replace changes every copy of the pair text, not only the last. For example
            // "retry,2" becomes "retry,3".
            pingUrl = pingUrl.replace(retryPair, RETRY_WITH_COMMA + retryCount);
        }

        return pingUrl;
    }

    /**
     * Replaces the retry reason in the ping URL with the specified value.
     * @param pingUrl the ping URL containing the retry-reason parameter
     * @param retryReason the new retry reason value
     * @return updated URL with the new retry reason
     */
    static String setRetryReason(String pingUrl, String retryReason) {

        String RETRY_REASON_WITH_COMMA = RETRY_REASON_KEY+COMMA;

        if(pingUrl != null && pingUrl.contains(RETRY_REASON_WITH_COMMA)) {

            int retryReasonIndex 	= pingUrl.lastIndexOf(RETRY_REASON_WITH_COMMA);
            String retryReasonPair 	= pingUrl.substring(retryReasonIndex);

            if(retryReasonPair.contains(TILDE_DELIMITER))
            {
                int index 			= retryReasonPair.indexOf(TILDE_DELIMITER);
                retryReasonPair 	= retryReasonPair.substring(0, index);
            }

            // As with retry, every identical copy of the pair is replaced.
            pingUrl = pingUrl.replace(retryReasonPair, RETRY_REASON_WITH_COMMA + retryReason);
        }

        return pingUrl;
    }

    /**
     * Checks if the ping URL contains a valid retry reason.
     * @param pingUrl the ping URL to check
     * @return true if the last retry-reason is valid, false otherwise
     */
    static boolean hasValidRetryReason(String pingUrl) {

        boolean hasRetryReason = false;

        String RETRY_REASON_WITH_COMMA = RETRY_REASON_KEY+COMMA;

        if(pingUrl != null && pingUrl.contains(RETRY_REASON_WITH_COMMA)) {
            int retryReasonIndex 	= pingUrl.lastIndexOf(RETRY_REASON_WITH_COMMA);
            String retryReasonPair 	= pingUrl.substring(retryReasonIndex);

            if(retryReasonPair.contains(TILDE_DELIMITER))
            {
                int index 			= retryReasonPair.indexOf(TILDE_DELIMITER);
                retryReasonPair 	= retryReasonPair.substring(0, index);
            }

            if(retryReasonPair.contains(COMMA)) {
                // "retryreason,x" gives 2 parts and counts as having a reason. "retryreason,"
                // splits to 1 part. A value that contains a comma gives more than 2 parts;
                // neither counts. A last pair with no "~~" after it runs to the end of the url.
                String[] retryReasonArray = retryReasonPair.split(COMMA);

                //	if there is reason after ',' proper retryreason is available
                if(retryReasonArray.length == 2) {
                    //	Here is the last retry reason
                    hasRetryReason = true;
                }
            }
        }

        return hasRetryReason;
    }

    /**
     * Resets the c62 send time and removes the vtoff and rnd params from the ping URL.
     * @param pingUrl the ping URL
     * @return URL with transient params normalized
     */
    static String stripVolatileParams(String pingUrl) {

        String result = pingUrl;

        // Reset c62 param send time
        String C62_WITH_AMP = AMPERSAND + C62_KEY + EQUALS;
        if (result != null && result.contains(C62_WITH_AMP)) {
            int c62Index = result.lastIndexOf(C62_WITH_AMP);
            String c62Pair = result.substring(c62Index);

            String[] c62Params = c62Pair.split(AMPERSAND);
            // With 3 or more parts there is another "&" after c62, so the pair is cut there. For
            // example "&c62=a,123&x=1" is cut to "&c62=a,123".
            if (c62Params.length >= 3) {
                int firstAmpIndex = c62Pair.indexOf(AMPERSAND);
                int secondAmpIndex = c62Pair.indexOf(AMPERSAND, firstAmpIndex + 1);
                c62Pair = c62Pair.substring(0, secondAmpIndex);
            }

            String[] c62Split = c62Pair.split(COMMA);
            String replacement;
            if (c62Split.length == 2) {
                // "&c62=a,123" becomes "&c62=a,DEFAULTSENDTIME". Without a comma-separated value,
                // only a trailing comma is appended.
                replacement = c62Split[0] + COMMA + "DEFAULTSENDTIME";
            } else {
                replacement = c62Split[0] + COMMA;
            }

            result = result.replace(c62Pair, replacement);
        }

        // Remove vtoff param
        String VTOFF_WITH_AMP = AMPERSAND + VTOFF_KEY + EQUALS;
        if (result != null && result.contains(VTOFF_WITH_AMP)) {
            // This index and pair come from the original pingUrl, not from result. The c62 rewrite
            // does not contain the vtoff text, so the pair is still found in result.
            int vtoffIndex = pingUrl.lastIndexOf(VTOFF_WITH_AMP);
            String vtoffPair = pingUrl.substring(vtoffIndex);

            String[] vtoffParams = vtoffPair.split(AMPERSAND);
            if (vtoffParams.length >= 3) {
                int firstAmpIndex = vtoffPair.indexOf(AMPERSAND);
                int secondAmpIndex = vtoffPair.indexOf(AMPERSAND, firstAmpIndex + 1);
                vtoffPair = vtoffPair.substring(0, secondAmpIndex);
            }

            // Every identical copy of the pair is removed.
            result = result.replace(vtoffPair, "");
        }

        // Remove rnd param
        String RND_WITH_AMP = AMPERSAND + RND_KEY + EQUALS;
        if (result != null && result.contains(RND_WITH_AMP)) {
            int rndIndex = pingUrl.lastIndexOf(RND_WITH_AMP);
            String rndPair = pingUrl.substring(rndIndex);

            String[] rndParams = rndPair.split(AMPERSAND);
            if (rndParams.length >= 3) {
                int firstAmpIndex = rndPair.indexOf(AMPERSAND);
                int secondAmpIndex = rndPair.indexOf(AMPERSAND, firstAmpIndex + 1);
                rndPair = rndPair.substring(0, secondAmpIndex);
            }

            result = result.replace(rndPair, "");
        }

        return result;
    }

    /**
     * Retrieves the current retry count from the ping URL.
     * @param pingUrl the ping URL containing the retry parameter
     * @return the retry count, or 0 if not found
     */
    static int getRetryCount(String pingUrl) {
        int retryCount = 0;

        String RETRY_WITH_COMMA = RETRY_KEY+COMMA;

        if(pingUrl != null && pingUrl.contains(RETRY_WITH_COMMA)) {

            int retryIndex 		= pingUrl.lastIndexOf(RETRY_WITH_COMMA);
            String retryPair 	= pingUrl.substring(retryIndex);

            if(retryPair.contains(TILDE_DELIMITER))
            {
                int index 	= retryPair.indexOf(TILDE_DELIMITER);
                retryPair 	= retryPair.substring(0, index);
            }

            // The value must be a plain integer; text such as "retry,x" throws
            // NumberFormatException to the caller.
            String[] retryPairArray = retryPair.split(COMMA);
            if(retryPairArray.length == 2) {
                retryCount = Integer.parseInt(retryPairArray[1]);
            }
        }

        return retryCount;
    }

    /**
     * Retrieves the configured maximum ping retry limit.
     * @param mApi the API instance with configuration
     * @return the maximum number of retries allowed
     */
    static int getMaxPingRetry(AppApi mApi) {
        int maxPingRetry = 5;
        if(mApi!=null) {
            AppConfig config = mApi.getAppConfig();
            if(config!=null) {
                AppDictionary dictionary = config.getDictionary();
                if(dictionary!=null) {
                    String maxPingRetryStr = dictionary.getValue("nol_maxPingRetry");
                    // A missing or non-numeric dictionary value keeps the default of 5.
                    try {
                        maxPingRetry = Integer.parseInt(maxPingRetryStr);
                    } catch (NumberFormatException e) {
                        // maxPingRetry keeps the default
                    }
                }
            }
        }

        return maxPingRetry;
    }
}
