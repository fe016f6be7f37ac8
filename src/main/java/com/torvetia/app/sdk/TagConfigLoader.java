/*
 * Turns the tag array of a configuration into numbered processors in an AppDictionary, and fills
 * configuration values that are missing. loadTagConfigs builds one key/value map per tag. It
 * starts from shared defaults, adds the tag's own strings and nested defaults, then lets values in
 * cfgData win for keys the map already holds. The default helpers share one rule: a value in
 * cfgData that is missing or empty is taken from defaults, and failing that from a fixed fallback.
 * initMasterAppId picks which app id is recorded as master via isMasterProcessorReady and
 * updateMasterAppId; getIntegrationType narrows the integration type to a known letter.
 */
package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for loading the tag configuration and filling configuration defaults.
 */
class TagConfigLoader {

    /**
     * Load and normalize NOL_TAGS into dictionary entries and a product list.
     */
    static void loadTagConfigs(JSONArray jsonTags,
                               HashMap<String, String> nolDefaults,
                               ArrayList<String> nolProductSet,
                               List<String> loadedProduct,
                               ArrayList<String> nolCadenceSet,
                               List<String> nolUrlSet,
                               ArrayList<String> nolExtnSet,
                               HashMap<String, String> cfgData,
                               HashMap<String, String> cmsCfgData,
                               AppApi api,
                               AppDictionary dictionary) throws JSONException {
        // These four are declared outside the tag loop, so a tag that omits one of the keys reuses
        // the value from the previous tag (or "" for the first tag).
        String nol_url = "";
        String nol_comment = "";
        String nol_cadence = "";
        String nol_product = "";

        int size = jsonTags.length();

        for (int i = 0; i < size; i++) {
            JSONObject nolobj = jsonTags.getJSONObject(i);
            Iterator<?> jsonIter = nolobj.keys();
            // Each tag gets a fresh copy of nolDefaults, so entries written for one tag never
            // reach the shared defaults or the next tag.
            HashMap<String, String> kvMapper = new HashMap<String, String>(nolDefaults);

            while (jsonIter.hasNext()) {
                String convertedParam = "";
                String keyStr = (String)jsonIter.next();
                Object keyvalue = nolobj.get(keyStr);

                if (keyvalue instanceof JSONObject) {
                    // A nested "nol_defaults" object merges its entries into this tag's map only,
                    // overriding the shared defaults for keys they have in common; any other
                    // nested object or array is logged and skipped.
                    if (keyStr.equalsIgnoreCase("nol_defaults")) {
                        JSONObject jobj = (JSONObject) keyvalue;
                        Iterator<?> jIter = jobj.keys();
                        while (jIter.hasNext()) {
                            String jKey = (String)jIter.next();
                            String jValue = jobj.getString(jKey);
                            kvMapper.put(jKey, jValue);
                        }
                        continue;
                    } else {
                        api.log('D', "Ignoring JSON object(%s) under array %s", keyStr, "nol_TAGS");
                        continue;
                    }
                } else if (keyvalue instanceof JSONArray) {
                    api.log('D', "Ignoring JSON array(%s) under array %s", keyStr, "nol_TAGS");
                    continue;
                }

                convertedParam = (String) keyvalue;
                if (keyStr.equalsIgnoreCase("nol_comment")) {
                    nol_comment = convertedParam;
                    api.log('D', "Loading processor(%s)", nol_comment);
                } else if (keyStr.equalsIgnoreCase("nol_product")) {
                    // The value is tried as an index into nolProductSet; if it is not an integer
                    // or is out of range, the raw string is used. Example: "0" gives
                    // nolProductSet.get(0), while "abc" stays "abc". Cadence and URL are resolved
                    // the same way.
                    try {
                        nol_product = nolProductSet.get(Integer.parseInt(convertedParam));
                    } catch (Exception e) {
                        nol_product = convertedParam;
                    }

                    // loadedProduct gathers each distinct product once across all tags.
                    if (!loadedProduct.contains(nol_product)) {
                        loadedProduct.add(nol_product);
                    }
                } else if (keyStr.equalsIgnoreCase("nol_cadence")) {
                    try {
                        nol_cadence = nolCadenceSet.get(Integer.parseInt(convertedParam));
                    } catch (Exception e) {
                        nol_cadence = convertedParam;
                    }
                } else if (keyStr.equalsIgnoreCase("nol_url")) {

                    try {
                        nol_url = nolUrlSet.get(Integer.parseInt(convertedParam));
                    } catch (Exception e) {
                        nol_url = convertedParam;
                    }

                    if (!nolExtnSet.isEmpty()) {

                        for (int jj = 0; jj < nolExtnSet.size(); jj++) {
                            String nolextn = nolExtnSet.get(jj);

                            if (nolextn != null && !nolextn.isEmpty()) {
                                String nolappid = cfgData.get(nolextn);

                                if (nolappid == null || nolappid.isEmpty()) {
                                    nolappid = "";
                                }

                                // Each non-empty extension name in nolExtnSet swaps its
                                // placeholder for the cfgData value of that name, or for "" when
                                // that value is missing. Example: with "id" in nolExtnSet,
                                // "...|![id]!|..." becomes "..." plus cfgData.get("id") plus
                                // "...".
                                nol_url = nol_url.replace(String.format("|![%s]!|", nolextn), nolappid);
                            }
                        }
                    }
                } else {
                    // Keys are matched case-insensitively above, but any other key is stored with
                    // its original spelling.
                    kvMapper.put(keyStr, convertedParam);
                }
            }

            // The resolver runs on cfgData before the override loop below, so what it changes
            // there is what overrides this tag's values; it runs once per tag.
            ParamResolver resolver = api.getParamResolver();
            if (resolver != null) {
                resolver.applyInitPrecedence(cfgData, cmsCfgData);
            }

            // Only keys already in this tag's map are overwritten from cfgData; cfgData keys
            // absent from the map are not added. put on an existing key is not a structural
            // change, so the iteration stays valid.
            for (Map.Entry<String, String> entry : kvMapper.entrySet()) {
                String key = entry.getKey();

                if (key != null && cfgData.containsKey(key)) {
                    kvMapper.put(key, cfgData.get(key));
                }
            }

            // The processor is registered under the tag's array index i, using the resolved
            // comment, product, cadence and URL.
            dictionary.addProcessor(i, nol_comment, nol_product, nol_cadence, nol_url, kvMapper);
            kvMapper.clear();
        }
    }
    /**
     * Returns null both for an absent key and for a key that maps to null.
     */
    static String getOrNull(String key, HashMap<String, String> data)
    {
        if(data.containsKey(key)) {
            return data.get(key);
        }
        return null;
    }
    /**
     * Writes the default only when the value is null or empty; example: {"a":""} with default "x"
     * becomes {"a":"x"}, while {"a":"y"} stays unchanged.
     */
    static void setDefaultValue(String key, String defaultValue, HashMap<String, String> data)
    {
        String value = data.get(key);

        if (value == null || value.isEmpty())
        {
            data.put(key, defaultValue);
        }
    }
    static boolean isMasterProcessorReady(AppApi api)
    {
        // False when there is no DCR processor. When it is the master, the app id is marked and
        // the result is re-read from the mark, so it reports whether marking took effect. When it
        // is not the master, the mark is removed and the result stays false.
        boolean isAvailable = false;
        DcrProcessor dcr = api.getDcrProcessor();
        if(dcr != null)
        {
            isAvailable = dcr.isMaster();
            if(isAvailable)
            {
                Utils.markMasterAppId(api.getAppId());
                isAvailable = Utils.isMasterAppIdMarked(api.getAppId());
            }
            else
                Utils.unmarkMasterAppId(api.getAppId());
        }
        return isAvailable;
    }
    static void updateMasterAppId(String mAppId, AppApi api, AppDictionary dict)
    {
        if (mAppId != null && !mAppId.isEmpty()) {
            // A stored master that differs only in letter case counts as the same id and is kept.
            if (AppLaunchMeasurementManager.hasMasterAppId()) {
                String oldAppId = AppLaunchMeasurementManager.getMasterAppId();
                if (oldAppId != null && !oldAppId.equalsIgnoreCase(mAppId)) {
                    String invalidateResponse = dict.getValue("nol_invalidateMaster");
                    // A different stored master is replaced only when the dictionary value
                    // nol_invalidateMaster is "1" or "true" in any case; otherwise the old id
                    // stays.
                    if (invalidateResponse != null && (invalidateResponse.equalsIgnoreCase("1") || invalidateResponse.equalsIgnoreCase("true"))) {
                        api.log('I', "Master AppId updated from - %s to - %s", oldAppId, mAppId);
                        AppLaunchMeasurementManager.replaceMasterAppId(mAppId);
                    }
                }
            } else {
                api.log('I', "Resolved Master appId - %s", mAppId);
                AppLaunchMeasurementManager.saveMasterAppId(mAppId);
            }
            // Logged for every non-empty id, even when a stored master was kept instead of it.
            api.log('D', "Master instance is available with Master appId: - %s", mAppId);
        }
    }
    static void initMasterAppId( AppApi mApi, AppDictionary mDictionary)
    {
        String mAppId = null;
        // Priority: this app's own id when its processor is master, else an id marked earlier,
        // else nothing. Utils.onMasterAppIdResolved runs before the id is stored.
        if(isMasterProcessorReady(mApi))
        {
            mAppId = mApi.getAppId();
        }
        else if(Utils.hasMarkedMasterAppId())
        {
            mAppId = Utils.getMarkedMasterAppId();
        }
        if (mAppId != null) {
            Utils.onMasterAppIdResolved();
            updateMasterAppId(mAppId, mApi, mDictionary);
        } else {
            DcrProcessor mDcr = mApi.getDcrProcessor();
            // The warning is only given when no id was resolved and the DCR processor reports
            // itself static.
            if (mDcr != null && mDcr.isDcrStatic()) {
                mApi.log('W', "Master appId is not resolved: No first DCR static processor found with Master appId - %s", mApi.getAppId());
            }
        }

    }
    static boolean isHashedIdKey(String key) {
        if (key == null) return false;

        // Exact, case-sensitive match against twelve keys; null is checked first because a switch
        // on a null String throws NullPointerException.
        switch (key) {
            case "nol_hemSha256":
            case "nol_uid2Token":
            case "hem_sha1":
            case "uid2":
            case "uid2_token":
            case "nol_hemSha1":
            case "hem_md5":
            case "nol_hemUnknown":
            case "nol_uid2":
            case "hem_sha256":
            case "nol_hemMd5":
            case "hem_unknown":
                return true;

            default:
                return false;
        }
    }
    static void setUid2HemDefaults(Map<String, String> cfgData,
                                   Map<String, String> defaults) {
        if (cfgData == null || defaults == null) {
            return;
        }
        // enableUid2 and enableHem fall back to "false" when neither cfgData nor defaults gives a
        // non-empty value.
        String tmp = cfgData.get("enableUid2");
        if (tmp == null || tmp.isEmpty()) {
            tmp = defaults.get("enableUid2");
            if (tmp == null || tmp.isEmpty()) {
                tmp = "false";
            }
            cfgData.put("enableUid2", tmp);
        }
        tmp = cfgData.get("enableHem");
        if (tmp == null || tmp.isEmpty()) {
            tmp = defaults.get("enableHem");
            if (tmp == null || tmp.isEmpty()) {
                tmp = "false";
            }
            cfgData.put("enableHem", tmp);
        }

        // The character limit has no fixed fallback: when both maps lack a value, cfgData is left
        // as it was.
        tmp = cfgData.get("nol_hemUidCharLimit");
        if (tmp == null || tmp.isEmpty()) {
            tmp = defaults.get("nol_hemUidCharLimit");
            if (tmp != null && !tmp.isEmpty()) {
                cfgData.put("nol_hemUidCharLimit", tmp);
            }
        }
    }
    static void setViewabilityDefaults(Map<String, String> cfgData, Map<String, String> defaults) {
        if (cfgData == null || defaults == null) {
            return;
        }

        // nol_vwThreshold
        String viewabilityThresholdVal = cfgData.get("nol_vwThreshold");
        // Fallbacks when both maps lack a value: nol_vwThreshold "5", nol_auThreshold "1",
        // nol_vbFlushDelimiter "", nol_vwTimeout "15", nol_viewContainerNA "-1",
        // viewabilityTrackingTimer "1".
        if (viewabilityThresholdVal == null || viewabilityThresholdVal.isEmpty()) {
            viewabilityThresholdVal = defaults.get("nol_vwThreshold");
            if (viewabilityThresholdVal == null || viewabilityThresholdVal.isEmpty()) {
                viewabilityThresholdVal = "5";
            }
            cfgData.put("nol_vwThreshold", viewabilityThresholdVal);
        }

        // nol_auThreshold
        String audioEventThresholdVal = cfgData.get("nol_auThreshold");
        if (audioEventThresholdVal == null || audioEventThresholdVal.isEmpty()) {
            audioEventThresholdVal = defaults.get("nol_auThreshold");
            if (audioEventThresholdVal == null || audioEventThresholdVal.isEmpty()) {
                audioEventThresholdVal = "1";
            }
            cfgData.put("nol_auThreshold", audioEventThresholdVal);
        }

        // nol_vbFlushDelimiter
        String flushDelimiterVal = cfgData.get("nol_vbFlushDelimiter");
        if (flushDelimiterVal == null || flushDelimiterVal.isEmpty()) {
            flushDelimiterVal = defaults.get("nol_vbFlushDelimiter");
            if (flushDelimiterVal == null || flushDelimiterVal.isEmpty()) {
                // An empty fallback is still stored, so afterwards the key exists with an empty
                // value.
                flushDelimiterVal = "";
            }
            cfgData.put("nol_vbFlushDelimiter", flushDelimiterVal);
        }

        // nol_vwTimeout
        String timeoutVal = cfgData.get("nol_vwTimeout");
        if (timeoutVal == null || timeoutVal.isEmpty()) {
            timeoutVal = defaults.get("nol_vwTimeout");
            if (timeoutVal == null || timeoutVal.isEmpty()) {
                timeoutVal = "15";
            }
            cfgData.put("nol_vwTimeout", timeoutVal);
        }

        // nol_viewContainerNA
        String naVal = cfgData.get("nol_viewContainerNA");
        if (naVal == null || naVal.isEmpty()) {
            naVal = defaults.get("nol_viewContainerNA");
            if (naVal == null || naVal.isEmpty()) {
                naVal = "-1";
            }
            cfgData.put("nol_viewContainerNA", naVal);
        }

        // viewabilityTrackingTimer
        String trackingTimerVal = cfgData.get("viewabilityTrackingTimer");
        if (trackingTimerVal == null || trackingTimerVal.isEmpty()) {
            trackingTimerVal = defaults.get("viewabilityTrackingTimer");
            if (trackingTimerVal == null || trackingTimerVal.isEmpty()) {
                trackingTimerVal = "1";
            }
            cfgData.put("viewabilityTrackingTimer", trackingTimerVal);
        }
    }
    static String getIntegrationType(HashMap<String, String> cfgData,AppApi api)
    {
        String res = "n";
        try
        {
            // The lookup key is "intType", the key under which the bridge puts the integration
            // type.
            String key = "intType";

            // A missing key gives "n" without a warning; only a present but unknown value is
            // logged.
            if (cfgData == null || !cfgData.containsKey(key))
            {
                return res;
            }

            String type = cfgData.get(key);

            // Accepts h, w, r, n or f in any case; any other value, or null, is logged and
            // replaced by "n".
            if (type == null || (!type.equalsIgnoreCase("h") && !type.equalsIgnoreCase("w") && !type.equalsIgnoreCase("r") && !type.equalsIgnoreCase("n") && !type.equalsIgnoreCase("f")))
            {
                if (api != null)
                {

                    api.log('W', "Incorrect integration type passed " + type);
                }

                type = "n";
            }

            // Lower-cased with a fixed locale, so "H" returns "h" whatever the device locale.
            return type.toLowerCase(Locale.ENGLISH);
        }
        catch (Exception e)
        {
            if (api != null)
            {
                api.log('W', "Exception in AppConfig::getIntegrationType() ", e.getLocalizedMessage());
            }
        }

        return res;
    }
    static void setPingRetryDefault(Map<String, String> cfgData,
                                   Map<String, String> defaults) {
        if (cfgData == null || defaults == null) {
            return;
        }
        // The fallback "5" matches the default PingUrlUtils.getMaxPingRetry uses when the
        // dictionary has no numeric value for this key.
        String tmp = cfgData.get("nol_maxPingRetry");
        if (tmp == null || tmp.isEmpty()) {
            tmp = defaults.get("nol_maxPingRetry");
            if (tmp == null || tmp.isEmpty()) {
                tmp = "5";
            }
            cfgData.put("nol_maxPingRetry", tmp);
        }
    }
    static void setDomainDefaults(Map<String, String> cfgData,
                                    Map<String, String> defaults) {
        if (cfgData == null || defaults == null) {
            return;
        }

        // nol_nonTrackingDomain
        String tmp = cfgData.get("nol_nonTrackingDomain");
        // Each of the three domain keys falls back to "", so after the call all three exist in
        // cfgData, possibly empty.
        if (tmp == null || tmp.isEmpty()) {
            tmp = defaults.get("nol_nonTrackingDomain");
            if (tmp == null || tmp.isEmpty()) {
                tmp = "";
            }
            cfgData.put("nol_nonTrackingDomain", tmp);
        }
        // nol_TrackingDomain
        String trackingValue = cfgData.get("nol_TrackingDomain");
        if (trackingValue == null || trackingValue.isEmpty()) {
            trackingValue = defaults.get("nol_TrackingDomain");
            if (trackingValue == null || trackingValue.isEmpty()) {
                trackingValue = "";
            }
            cfgData.put("nol_TrackingDomain", trackingValue);
        }

        // nol_legacyDomain
        String legacyDomainValue = cfgData.get("nol_legacyDomain");
        if (legacyDomainValue == null || legacyDomainValue.isEmpty()) {
            legacyDomainValue = defaults.get("nol_legacyDomain");
            if (legacyDomainValue == null || legacyDomainValue.isEmpty()) {
                legacyDomainValue = "";
            }
            cfgData.put("nol_legacyDomain", legacyDomainValue);
        }
    }

}
