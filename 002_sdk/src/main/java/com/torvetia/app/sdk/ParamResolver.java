package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves and validates the metadata params, the init params and the sfcode.
 */
class ParamResolver {
    private AppApi appApi;
    private Utils paramReader = null;
    private final String[] adModelValues = {"0", "1", "2"};
    private ArrayList<String> requiredKeys = new ArrayList<>();

    public ParamResolver(AppApi appApi) {
        this.appApi = appApi;
        if (appApi != null) {
            this.paramReader = appApi.getUtils();
        }
        requiredKeys.add("nol_clientid");
        requiredKeys.add("nol_vcid");
        requiredKeys.add("nol_segmentA");
        requiredKeys.add("nol_segmentB");
        requiredKeys.add("nol_segmentC");
        requiredKeys.add("nol_linearAdLoadFlag");
        requiredKeys.add("nol_adLoadType");
        requiredKeys.add("nol_assetName");
    }

    /**
     * Function to verify, resolve and set the priority of the params in the metadata
     * The order of precedence followed : metadata value > config data > tag defaults > built-in defaults
     *
     * @param jsonMetadata   - org.json.JSONObject containing the a list of metadata
     * @param paramLookupKey - String containing the key for the particular parameter in jsonMetadata
     * @param appDictionary  - AppDictionary containing key mappings for CMS based data
     * @param tagDefaults    - Map containing key value pairs mapped from ID3 tag default values
     */
    private void resolveAndPutParam(JSONObject jsonMetadata, String paramLookupKey, AppDictionary appDictionary, Map<String, String> tagDefaults) {
        String sdkParamLookupKey = appDictionary.getMappedKey(paramLookupKey);
        if (!sdkParamLookupKey.isEmpty() && paramReader != null) {
            try {
                String paramValue = paramReader.getJsonValue(jsonMetadata, sdkParamLookupKey);
                if (paramValue != null) {
                    paramValue = paramValue.trim();
                }

                // If param value not found and param doesn't match special cases then resolve and update the jsonMetadata
                if ((paramValue == null || paramValue.isEmpty()) && !paramLookupKey.equalsIgnoreCase("nol_linearAdLoadFlag")) {
                    AppConfig appConfig = appApi.getAppConfig();
                    if (appConfig != null) {
                        Map<String, String> appConfigData = appConfig.getConfigData();
                        if (appConfigData != null) {
                            paramValue = appConfigData.get(paramLookupKey);
                            if (paramValue == null && tagDefaults != null) {
                                paramValue = tagDefaults.get(paramLookupKey);
                                if (paramValue == null) {
                                    paramValue = getDefaultValue(paramLookupKey);
                                }
                            }
                            // An empty or missing config map skips this write, leaving the
                            // metadata unchanged. When tagDefaults is null, the config lookup
                            // result is written even if it is null, and getDefaultValue is never
                            // consulted.
                            jsonMetadata.put(sdkParamLookupKey, paramValue);
                        }
                    }
                }

                // The empty check applies only to a value set by the fallback chain, for example
                // an empty string from config. A value read from the metadata has been trimmed,
                // and an empty one already took the fallback path.
                if (paramLookupKey.equalsIgnoreCase("nol_clientid") || paramLookupKey.equalsIgnoreCase("nol_vcid")) {
                    if (paramValue != null && paramValue.isEmpty()) {
                        // Both keys default to "NA", so an empty resolved value for them is
                        // replaced by "NA".
                        jsonMetadata.put(sdkParamLookupKey, getDefaultValue(paramLookupKey));
                    }
                } else if (paramLookupKey.equalsIgnoreCase("nol_linearAdLoadFlag")) {
                    resolveLinearAdLoadFlag(jsonMetadata, appDictionary, tagDefaults);
                } else if (paramLookupKey.equalsIgnoreCase("nol_adLoadType") && paramValue != null && !paramValue.isEmpty()) {
                    // The fallback chain can yield "1" or "2", or getDefaultValue's "2", which is
                    // left as written. "linear" maps to "1"; "dynamic" and any other text map to
                    // "2".
                    if (paramValue.equalsIgnoreCase("1") || paramValue.equalsIgnoreCase("2")) {
                        //no action
                    } else if (paramValue.equalsIgnoreCase("linear")) {
                        jsonMetadata.put(sdkParamLookupKey, "1");
                    } else if (paramValue.equalsIgnoreCase("dynamic")) {
                        jsonMetadata.put(sdkParamLookupKey, "2");
                    } else {
                        jsonMetadata.put(sdkParamLookupKey, "2");
                    }
                }
            } catch (JSONException ex) {
                appApi.log(ex, 'E', "Failed to resolve and update the %s in jsonMetadata", paramLookupKey);
            }
        }
    }

    /**
     * Function to resolve the value of the DOG key
     *
     * @param cmsMap       - HashMap containing the key value pairs to be resolved
     * @param cmsMappedKey - String containing the CMS value
     * @return String - Requested CMS key
     */
    private String findCmsKey(HashMap<String, String> cmsMap, String cmsMappedKey) {
        if (cmsMap != null && cmsMap.size() > 0) {
            for (HashMap.Entry<String, String> entry : cmsMap.entrySet()) {
                String value = entry.getValue();
                // Strips matched or mixed bracket pairs repeatedly, so "(<x>)" compares as "x". A
                // null map value would throw here.
                while ((value.startsWith("(") || value.startsWith("<")) && (value.endsWith(")") || value.endsWith(">"))) {
                    value = value.substring(1, value.length() - 1);
                }

                if (cmsMappedKey.equalsIgnoreCase(value)) {
                    return entry.getKey();
                }
            }
        }
        // An empty string means no CMS entry matched. Callers test isEmpty(), never null.
        return "";
    }

    /**
     * Function to get the value of "sfcode" from init params
     *
     * @return String - Requested client provided sfcode
     */
    private String getClientSfcode() {
        String strClientSfcode = null;
        try {
            // Parse failures of the init params are logged as a warning and leave the result null.
            // The caller treats null like an absent client sfcode.
            JSONObject jsonInitObject = new JSONObject(appApi.getInitParams());
            if (this.paramReader != null) {
                // Verify if the init param has the value for tag 'sfcode'
                if (this.paramReader.hasJsonKey(jsonInitObject, "sfcode")) {
                    strClientSfcode = this.paramReader.getJsonValue(jsonInitObject, "sfcode");
                }
            }
        } catch (JSONException ex) {
            appApi.log('W', "JSONException occurred while parsing the init params Json to fetch the client provided sfcode. Exception - " + ex.getMessage());
        }
        return strClientSfcode;
    }

    /**
     * Lookup the default values for those priority params that are missing in all data sources
     *
     * @param clientPassedKey - String containing client supplied key value
     * @return String - Default value for the requested key
     */
    private String getDefaultValue(String clientPassedKey){
        // Keys that are not listed, including null or empty ones, resolve to an empty string, not
        // null.
        String defaultValue = "";
        if(clientPassedKey != null && !clientPassedKey.isEmpty()){
            if(clientPassedKey.equalsIgnoreCase("nol_clientid")) {
                defaultValue = "NA";
            }else if(clientPassedKey.equalsIgnoreCase("nol_vcid")){
                defaultValue = "NA";
            }else if(clientPassedKey.equalsIgnoreCase("nol_segmentA")){
                defaultValue = "NA";
            }else if(clientPassedKey.equalsIgnoreCase("nol_segmentB")){
                defaultValue = "NA";
            }else if(clientPassedKey.equalsIgnoreCase("nol_segmentC")){
                defaultValue = "NA";
            }else if(clientPassedKey.equalsIgnoreCase("subbrand")){
                defaultValue = "NA";
            }else if(clientPassedKey.equalsIgnoreCase("nol_fpid")){
                defaultValue = String.valueOf(180L);
            }else if(clientPassedKey.equalsIgnoreCase("nol_offlinePingsLimit")){
                defaultValue = "300";
            }else if(clientPassedKey.equalsIgnoreCase("nol_linearAdLoadFlag")){
                defaultValue = "0";
            }else if(clientPassedKey.equalsIgnoreCase("nol_adLoadType")){
                defaultValue = "2";
            }
        }
        return defaultValue;
    }

    /**
     * Function to verify whether the last API call stored in the dictionary is 1 and the dictionary holds a nol_linearAdLoadFlag value
     *
     * @return Boolean - Flag indicating whether both conditions are met
     */
    private boolean hasLinearAdFlag(AppDictionary appDictionary) {
        Boolean callFound = false;
        if (appDictionary != null) {
            // 22 is the fallback when LAST_API_CALL is absent. It is not 1, so a missing entry
            // counts as no call found.
            long lastCall = appDictionary.getLong("LAST_API_CALL", 22);
            if (1 == lastCall) {
                callFound = true;
            }
        }
        return callFound && appDictionary != null && appDictionary.getValue("nol_linearAdLoadFlag") != null;
    }

    /**
     * Function to verify whether the given adModel has the expected value
     *
     * @param adModelVal - String containing the value to be verified
     * @return Boolean - Flag indicating whether given adModel is valid
     */
    private boolean isAdModelValue(String adModelVal) {
        return (adModelVal != null) && (Arrays.asList(adModelValues).contains(adModelVal));
    }

    //---------------------------------------------------------------------------------------------------------------
    // Interfaces (package)
    //---------------------------------------------------------------------------------------------------------------

    /**
     * Function to verify, resolve and set the priority of the sfcode.
     * The sfcode is only resolved when no subdomain is configured:
     * 1. if the build is debug and "nol_debugSfcode" is provided, use that
     * 2. else if "nol_sfcode" is provided in config data, use that
     * 3. else if "sfcode" is provided by the client, use that
     * 4. else use default sfcode provided in the defaults
     *
     * @param globalsMap  - HashMap containing the key value pairs passed for configuration
     * @param defaultsMap - HashMap containing the default key value pairs
     */
    void resolveSfcode(HashMap<String, String> globalsMap, HashMap<String, String> defaultsMap) {
        boolean isDebugBuild = false;
        String resolvedSfcode = "";
        if (paramReader != null) {
            isDebugBuild = paramReader.isDebugBuild();
        }

        // Subdomain from config data
        String subdomain = TagConfigLoader.getOrNull("subdomain", globalsMap);
        // sfcode from config data
        String cloudSrvProvidedSfcode = TagConfigLoader.getOrNull("nol_sfcode", globalsMap);
        // from defaults
        String defaultProvidedSfcode = TagConfigLoader.getOrNull("nol_defaultSfcode", defaultsMap);

        // Get client provided sfcode
        String clientProvidedSfcode = getClientSfcode();

        // Resolve the sfcode only when no subdomain is configured
        if (subdomain == null) {
            if (isDebugBuild) {
                // Get the debug sfcode from config data
                String debugSfcode = TagConfigLoader.getOrNull("nol_debugSfcode", globalsMap);
                if (debugSfcode != null && !debugSfcode.isEmpty()) {
                    appApi.log('D', "Debug build detected. DOG provided debug sfcode: %s", debugSfcode);
                    resolvedSfcode = debugSfcode;
                } else {
                    appApi.log('D', "Debug build detected. nol_debugSfcode not found. SDK will send data pings to production sfcode");
                    // A config sfcode wins even when it is empty, while a client sfcode must be
                    // non-empty. So an empty nol_sfcode in config yields an empty resolved sfcode.
                    if (cloudSrvProvidedSfcode != null) {
                        resolvedSfcode = cloudSrvProvidedSfcode;
                    } else if (clientProvidedSfcode != null && !clientProvidedSfcode.isEmpty()) {
                        resolvedSfcode = clientProvidedSfcode;
                    } else if (defaultProvidedSfcode != null) {
                        resolvedSfcode = defaultProvidedSfcode;
                    }
                }
            } else {
                appApi.log('D', "Production build detected");
                // by precedence config sfcode -> sfcode provided by client -> default sfcode
                if (cloudSrvProvidedSfcode != null) {
                    resolvedSfcode = cloudSrvProvidedSfcode;
                } else if (clientProvidedSfcode != null && !clientProvidedSfcode.isEmpty()) {
                    resolvedSfcode = clientProvidedSfcode;
                } else if (defaultProvidedSfcode != null) {
                    resolvedSfcode = defaultProvidedSfcode;
                }
            }
            // Always written when resolution runs, possibly as "", which overwrites any earlier
            // nol_sfcode.
            globalsMap.put("nol_sfcode", resolvedSfcode);
        }

        appApi.log('D', "Subdomain param from config: %s", (subdomain != null ? subdomain : "NA"));
        appApi.log('D', "DOG provided sfcode in config: %s", (cloudSrvProvidedSfcode == null) ? "NA" : cloudSrvProvidedSfcode);
        appApi.log('D', "Client supplied sfcode in init: %s", (clientProvidedSfcode == null) ? "NA" : clientProvidedSfcode);
        appApi.log('D', "DOG provided default sfcode in config: %s", (defaultProvidedSfcode == null) ? "NA" : defaultProvidedSfcode);

        if ((subdomain != null && !subdomain.isEmpty()) || !resolvedSfcode.isEmpty()) {
            appApi.log('D', "SDK will send data pings to resolved sfcode: %s", (subdomain != null && !subdomain.isEmpty() ? subdomain : resolvedSfcode));
        } else {
            appApi.log('E', "Could not resolve the sfcode. SDK will not send measurement pings");
        }

        //Ensure that debug sfcodes are not sent to production end points
        if (!isDebugBuild) {
            try {
                String debugsfcodelistkey = "nol_debugsfcodelist";
                JSONArray debugsfcodelist = null;

                if (globalsMap.containsKey(debugsfcodelistkey)) {
                    debugsfcodelist = new JSONArray(globalsMap.get(debugsfcodelistkey));
                }

                if (debugsfcodelist != null) {
                    for (int i = 0; i < debugsfcodelist.length(); i++) {
                        if (resolvedSfcode.equalsIgnoreCase(debugsfcodelist.getString(i))) {
                            appApi.log(26, 'I', "Error. SDK sending data pings with debug sfcode for production build:  %s", resolvedSfcode);
                            break;
                        }
                    }
                }
            } catch (JSONException ex) {
                appApi.log('W', "JSONException occurred while resolving the sfcode. Exception - " + ex.getMessage());
            }
        }
    }

    /**
     * Function to verify, resolve and set the priority of the metadata params.
     * Resolves every metadata key mapped through CMS, then every required key missing in the metadata.
     *
     * @param jsonMetadata  - org.json.JSONObject with metadata query params
     * @param appDictionary - Where global keys are stored
     * @param tagDefaults   - Map containing the ID3 tag default values
     */
    void fillMissingMetadata(JSONObject jsonMetadata, AppDictionary appDictionary, Map<String, String> tagDefaults) {
        AppConfig appConfig = appApi.getAppConfig();
        if (jsonMetadata != null && appConfig != null && appDictionary != null) {
            // Unchecked cast. findCmsKey accepts a null map and then finds nothing.
            HashMap<String, String> cmsDataMap = (HashMap<String, String>) appConfig.getCmsMap();
            String cmsData = "";
            // resolveAndPutParam uses put on existing keys only, but the fallback path can add
            // the mapped key for a different param. That key may not be present yet, and adding it
            // during iteration can break the iterator.
            Iterator<String> iterator = jsonMetadata.keys();
            while (iterator.hasNext()) {
                cmsData = iterator.next();
                // Each metadata key is compared case-insensitively against the bracket-stripped
                // CMS values. A match yields the internal key to resolve.
                String cmsKey = findCmsKey(cmsDataMap, cmsData);
                if (!cmsKey.isEmpty()) {
                    resolveAndPutParam(jsonMetadata, cmsKey, appDictionary, tagDefaults);
                }
            }

            String paramKey = "";
            for (String requiredKey : requiredKeys) {
                paramKey = requiredKey;
                // Only required keys whose mapped name is absent are resolved again. Keys already
                // handled through the CMS pass above are skipped.
                if (!jsonMetadata.has(appDictionary.getMappedKey(paramKey))) {
                    resolveAndPutParam(jsonMetadata, paramKey, appDictionary, tagDefaults);
                }
            }
        }
    }

    /**
     * Function to resolve the priority for init param over the globals params mapped through CMS
     *
     * @param globals - HashMap containing the key value pairs passed for configuration
     * @param cms     - HashMap containing CMS data
     */
    void applyInitPrecedence(HashMap<String, String> globals, HashMap<String, String> cms) {
        try {
            AppConfig appConfig = appApi.getAppConfig();
            if (paramReader != null && appConfig != null && globals != null) {
                JSONObject jsonInitParams = new JSONObject(appApi.getInitParams());
                if (cms != null && cms.size() > 0) {
                    Iterator<String> iterator = jsonInitParams.keys();
                    String initParamKey = "";
                    while (iterator.hasNext()) {
                        initParamKey = iterator.next();
                        String resolvedSdkKey = findCmsKey(cms, initParamKey);
                        if (!resolvedSdkKey.isEmpty()) {
                            // Init values override globals for every init key that maps through
                            // CMS. They are written even when getJsonValue returns null.
                            globals.put(resolvedSdkKey, paramReader.getJsonValue(jsonInitParams, initParamKey));
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            appApi.log('W', "JSONException occurred while applying the init precedence in the Globals params. Exception - " + ex.getMessage());
        }
    }

    /**
     * Removes empty clientid, vcid and subbrand values from the init params and sets an invalid adModel to "0"
     *
     * @param initParamsJson - JSONObject with raw init
     */
    void normalizeInitParams(JSONObject initParamsJson) {
        String param = "";
        if (initParamsJson != null && paramReader != null) {
            try {
                Iterator<String> it = initParamsJson.keys();
                while (it.hasNext()) {
                    param = it.next();
                    String strValue = paramReader.getJsonValue(initParamsJson, param);
                    if (param.equalsIgnoreCase("clientid") || param.equalsIgnoreCase("vcid") || param.equalsIgnoreCase("subbrand")) {
                        // A whitespace-only value is removed outright, through the iterator, so
                        // later lookups fall through to other sources. A null value is left in place.
                        if (strValue != null && strValue.trim().isEmpty()) {
                            it.remove();
                        }
                    } else if (param.equalsIgnoreCase("adModel") ) {
                        if (strValue != null && (strValue.equalsIgnoreCase("0") || strValue.equalsIgnoreCase("1") || strValue.equalsIgnoreCase("2"))) {
                            //do nothing
                        } else {
                            // A missing, null or invalid adModel becomes "0". Matching is exact,
                            // so values like " 1" are replaced.
                            initParamsJson.put(param, "0");
                        }
                    }
                }
            } catch (JSONException ex) {
                appApi.log(ex, 'E', "Failed to update the %s in the initParams", param);
            }
        }
    }

    /**
     * Metadata validation
     *
     * @param jsonMetadata - String containing metadata to be validated
     */
    void validateMetadata(String jsonMetadata) {
        if (jsonMetadata != null && !jsonMetadata.isEmpty()) {
            String paramKey = "";
            String paramValue = "";
            try {
                JSONObject json = new JSONObject(jsonMetadata);
                @SuppressWarnings("all") Iterator<String> iterator = json.keys();

                while (iterator.hasNext()) {
                    paramKey = iterator.next();
                    if (paramKey.equals("type") || paramKey.equals("title") || paramKey.equals("program") || paramKey.equals("assetid") || paramKey.equals("adloadtype") || paramKey.equals("length")) {
                        // getString throws for a missing key or a non-string value. The general
                        // catch logs this and ends the validation loop.
                        paramValue = json.getString(paramKey);

                        if (paramValue != null && !paramValue.isEmpty()) {
                            // The length value has to be numeric
                            if (paramKey.equals("length")) {
                                // Parsed only for validation; the result is discarded. Validation
                                // stops at the first non-integer length, which is caught below.
                                Integer.parseInt(paramValue);
                            }
                        } else {
                            appApi.log('I', "Invalid value provided in metadata. Input should not be empty or null: %s ", paramKey);
                        }
                    }
                }
            } catch (NumberFormatException nfe_ex) {
                appApi.log('E', "Invalid metaDataKey (%s) provided in metadata. Should be a numeric value: %s ", paramKey, paramValue);
            } catch (Exception ex) {
                appApi.log('E', "Validating meta data Length parameter - EXCEPTION : %s ", ex.getMessage());
            }
        }
    }

    /**
     * Function to verify, resolve and set the value of the adModel
     * A valid value in the metadata is kept; an invalid one becomes "0". A missing value is taken from
     * config data, then from the tag defaults, then "0".
     *
     * @param jsonMetadata  - org.json.JSONObject containing the metadata params
     * @param appDictionary - AppDictionary containing the key mappings
     * @param tagDefaults   - Map containing key value pairs mapped from ID3 tag default values
     */
    void resolveLinearAdLoadFlag(JSONObject jsonMetadata, AppDictionary appDictionary, Map<String, String> tagDefaults) {
        AppConfig appConfig = appApi.getAppConfig();
        if (jsonMetadata != null && appDictionary != null && appConfig != null) {
            String sdkParamLookupKey = appDictionary.getMappedKey("nol_linearAdLoadFlag");
            if (!sdkParamLookupKey.isEmpty()) {
                try {
                    String adModelValue = null;
                    if (jsonMetadata.has(sdkParamLookupKey)) {
                        adModelValue = jsonMetadata.getString(sdkParamLookupKey);
                    }

                    if (adModelValue != null) {
                        adModelValue = adModelValue.trim();
                    }

                    // Any non-empty value returns here, after a valid one is kept and an invalid
                    // one is set to "0". The fallback below therefore runs only for a missing or
                    // empty value.
                    if (adModelValue != null && !adModelValue.isEmpty()) {
                        if (!isAdModelValue(adModelValue)) {
                            jsonMetadata.put(sdkParamLookupKey, String.valueOf("0"));
                        }
                        return;
                    }

                    // If value of nol_linearAdLoadFlag isn't set or the value is empty proceed with the below procedure
                    if ((adModelValue == null && !hasLinearAdFlag(appDictionary)) || ((adModelValue != null) && !isAdModelValue(adModelValue))) {
                        Map<String, String> appConfigData = appConfig.getConfigData();
                        if (appConfigData != null) {
                            String paramValue = appConfigData.get("nol_linearAdLoadFlag");
                            if (paramValue == null && tagDefaults != null) {
                                paramValue = tagDefaults.get("nol_linearAdLoadFlag");
                                if (paramValue == null) {
                                    // As in resolveAndPutParam, "0" is used only when the tag
                                    // defaults exist but lack the key. With null tagDefaults, the
                                    // config result, even null, is written.
                                    paramValue = "0";
                                }
                            }
                            jsonMetadata.put(sdkParamLookupKey, paramValue);
                        }
                    }
                } catch (JSONException ex) {
                    appApi.log(ex, 'E', "Failed to update the adModel value in jsonMetadata");
                }
            }
        }
    }

    /**
     * Function to verify the received ID3 tag value.
     * The tag is trimmed, cut to start at the marker string and to 249 characters, and has to consist
     * of 7 non-empty fields separated by "/".
     *
     * @param id3Tag - String containing ID3 tag raw value
     * @return String - Valid ID3 tag of exactly 249 characters. Empty otherwise.
     */
    String validateId3Tag(String id3Tag) {
        String tagValue = "";
        try {
            if (id3Tag != null) {
                //Step 0: Trim all forms of whitespace from start and/or end of string
                tagValue = id3Tag.trim();

                if (!tagValue.isEmpty()) {
                    //Step 1: Cut everything before the marker string
                    int indexToRemove = tagValue.indexOf("www.torvetia.com");
                    // Greater than zero, not -1: a marker already at the start needs no cut, and a
                    // tag without the marker is kept whole and left to the length and field checks
                    // below.
                    if (indexToRemove > 0) {
                        tagValue = tagValue.substring(indexToRemove);
                    }

                    //Step 2: stringLength == 249:
                    if (tagValue.length() >= 249) {
                        if (tagValue.length() > 249) {
                            //Shrink to exact size
                            tagValue = tagValue.substring(0, 249);
                        }

                        //Step 3: Check for the number of parts separated by "/" and that none of them is empty
                        String[] parts = tagValue.split("/");
                        // split drops trailing empty strings, so a tag ending in "/" yields fewer
                        // parts and fails here instead of in the empty-part loop. Empty parts
                        // inside the tag are kept and rejected by the loop.
                        if (parts.length == 7) {
                            int index = 0;
                            for (String s : parts) {
                                if (s.isEmpty()) {
                                    appApi.log('E', "Incomplete Acme ID3 Tag: %s", tagValue);
                                    return "";
                                }
                                appApi.log('D', "[%d]=\"%s\"", index, s);
                                ++index;
                            }
                        } else {
                            appApi.log('E', "Incorrect Acme ID3 Tag (%s). It should have (%d) fields separated by (%s)", tagValue, 7, 7);
                            return "";
                        }
                    } else {
                        appApi.log('E', "Invalid Acme ID3 tag(%s). Should have (%s) and have at least (%d) characters", tagValue, "www.torvetia.com", 249);
                        return "";
                    }
                } else {
                    return "";
                }
            } else {
                appApi.log('E', "Cannot complete ID3 tag validation with null or empty string");
            }
        } catch (RuntimeException ex) {
            appApi.log(ex, 'E', "RuntimeException occurred. Problems while validating(%s)", id3Tag);
        } catch (Exception ex) {
            appApi.log(ex, 'E', "Exception occurred. Problems while validating(%s)", id3Tag);
        }

        // Holds the trimmed and cut tag on success. It is also returned unchanged for a null input
        // (still "") and after a caught exception, which may leave a partly processed value.
        return tagValue;
    }
}
