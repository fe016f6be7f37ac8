/*
 * Builds one processor entry per element of a tag JSON array and stores each in the dictionary,
 * alongside helpers that fill missing global settings, read the integration type and settle the
 * master app id. For each tag, loadTagConfigs copies the globals into a fresh map and layers in
 * nol_defaults entries and plain string keys. It resolves product, cadence and url either as an
 * index into the supplied lists or as literal text, substitutes custom url placeholders, and lets
 * globalsWithCustomUrlValTable overwrite matching keys before calling setProcessor.
 * initMasterAppId runs isMasterProcessorReady, then passes any resolved id to updateMasterAppId,
 * which stores it through AppLaunchMeasurementManager.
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

class TagConfigLoader {

    /**
     * The comment, product, cadence and url locals live outside the loop, so a tag that lacks one
     * of those keys inherits the value set by an earlier tag; for the first tag they start empty.
     * tagCount becomes the processor index passed to setProcessor.
     */
    static void loadTagConfigs(JSONArray tagsArray, HashMap<String,String> globals,
                             ArrayList<String> arrayProduct, List<String> scProduct,
                             ArrayList<String> arrayCadence, List<String> arrayUrl,
                             ArrayList<String> customUrlGlobalList, HashMap<String, String> globalsWithCustomUrlValTable,
                             HashMap<String, String> sdkInitialisationMetadata,
                             AppApi mApi, AppDictionary mDictionary) throws JSONException {

        String comment  = "";
        String product  = "";
        String cadence  = "";
        String url 		= "";

        for(int tagCount = 0, len = tagsArray.length(); tagCount < len;tagCount++) {
            Iterator<?> keys = tagsArray.getJSONObject(tagCount).keys();
            JSONObject processor = tagsArray.getJSONObject(tagCount);

            //	Start the processor map from the default values
            Map<String,String> processorMap = new HashMap<>(globals);

            while( keys.hasNext() ){

                String key 		= (String)keys.next();
                Object object 	= processor.get(key);

                // Key matching in this chain is case-insensitive. A nested object is used only
                // under nol_defaults, whose entries are read with getString and overwrite globals
                // of the same name. Whether a nol_defaults entry or a plain top-level key wins for
                // the same name depends on the order keys() returns them, since the later put
                // wins.
                if(object instanceof JSONObject)
                {
                    //	if value of nol_defaults is jsonobject parse as key value pair
                    if(key.equalsIgnoreCase("nol_defaults")){
                        JSONObject subObject 	= (JSONObject)object;
                        Iterator<?> subKeys 	= subObject.keys();

                        while( subKeys.hasNext() )
                        {
                            String subKey 	= (String)subKeys.next();
                            String subValue = subObject.getString(subKey);

                            //	key and value for nol_default is valid
                            processorMap.put(subKey, subValue);
                        }
                    }
                    //	else log for unknown tag
                    else
                    {
                        mApi.log('D',"Ignoring JSON object(%s) under array %s", key, "nol_TAGS");
                    }
                }
                else if(object instanceof JSONArray)
                {
                    // If a array is found, it is unknown tag at the moment, ignore
                    mApi.log('D',"Ignoring JSON array(%s) under array %s", key, "nol_TAGS");
                }
                else if( key.equalsIgnoreCase("nol_comment") ) {

                    comment = (String)object;
                    // log Processor name
                    mApi.log('D',"Loading processor(%s)", comment);
                }
                else if(key.equalsIgnoreCase("nol_product"))
                {
                    //	If the string lookup a valid array index and fetch the value
                    try
                    {
                        // A numeric string is read as an index into arrayProduct: with ["a","b"],
                        // "1" gives "b", while "7" (out of range) or "xyz" (not a number) is
                        // caught and kept as the literal product.
                        int index 	= Integer.parseInt((String)object);
                        product 	= arrayProduct.get(index);
                    }
                    //	If the string could not be parsed as an integer or if the integer was an invalid array index, them take the string as a product
                    catch( Exception e)
                    {
                        product	= (String)object;
                    }

                    //	Store the product if it is not already in the list
                    if(!scProduct.contains(product)){
                        scProduct.add(product);
                    }
                }
                else if(key.equalsIgnoreCase("nol_cadence"))
                {
                    //	If the string lookup a valid array index and fetch the value
                    try
                    {
                        int index 	= Integer.parseInt((String)object);
                        // Same index-or-literal rule as product, against arrayCadence; unlike
                        // product, cadence is not collected into any list.
                        cadence 	= arrayCadence.get(index);
                    }
                    //	If the string could not be parsed as an integer or if the integer was an invalid array index, them take the string as the cadence
                    catch( Exception e)
                    {
                        cadence	= (String)object;
                    }
                }
                else if(key.equalsIgnoreCase("nol_url"))
                {
                    //	If the string lookup a valid array index and fetch the value
                    try
                    {
                        int index 	= Integer.parseInt((String)object);
                        url		 	= arrayUrl.get(index);
                    }
                    //	If the string could not be parsed as an integer or if the integer was an invalid array index, them take the string as the url
                    catch( Exception e)
                    {
                        url	= (String)object;
                    }

                    //	If any custom url
                    if(!customUrlGlobalList.isEmpty()) {
                        // Each non-empty global name in customUrlGlobalList replaces every
                        // "|![name]!|" in the url with its value from
                        // globalsWithCustomUrlValTable, or with nothing when that value is missing
                        // or empty. For example, with channel mapped to news, "x?c=|![channel]!|"
                        // becomes "x?c=news".
                        for (int i = 0; i < customUrlGlobalList.size(); i++) {
                            //	Get the global key
                            String global = customUrlGlobalList.get(i);

                            if(global == null || global.isEmpty()) continue;

                            //	Get the value from the globals table
                            String urlValue = globalsWithCustomUrlValTable.get(global);

                            if( urlValue == null || urlValue.isEmpty() )
                                urlValue = "";

                            //	Replace the custom variable in the tag url with the global value
                            url = url.replace(String.format("|![%s]!|", global), urlValue);
                        }
                    }
                }
                else {
                    // Any other scalar key is cast to String and stored directly, overriding the
                    // global of the same name.
                    processorMap.put(key, (String)object );
                }
            }


            //	Update the metadata resolver
            ParamResolver resolver = mApi.getParamResolver();
            if(resolver != null) {
                // Runs once per tag, before the override loop below reads
                // globalsWithCustomUrlValTable.
                resolver.applyInitPrecedence(globalsWithCustomUrlValTable, sdkInitialisationMetadata);
            }

            //	Override processor values with global values
            for( Map.Entry<String,String> entry : processorMap.entrySet() )
            {
                //	Get k,v
                String k = entry.getKey();

                // Only keys already in the processor map are overwritten; table keys the map lacks
                // are not added. Writing to an existing key leaves the map's structure unchanged,
                // so the entry-set iteration is not disturbed.
                if (k != null && globalsWithCustomUrlValTable.containsKey(k)) {

                    //	Replace the processor value with the global
                    processorMap.put(k, globalsWithCustomUrlValTable.get(k));
                }
            }

            //	Save the processor index
            mDictionary.setProcessor(tagCount,comment,product,cadence,url,processorMap);
            processorMap.clear();
        }
    }

    static String getOrNull(String configKey, HashMap<String, String> configMap) {
        // Returns null both when the key is absent and when it is present with a null value, so
        // callers cannot tell the two apart.
        if (configMap.containsKey(configKey)) {
            return configMap.get(configKey);
        }

        return null;
    }

    static void setDefaultValue(String nol_key, String nol_value, HashMap<String, String> appInitMetadata) {
        String value = appInitMetadata.get(nol_key);
        // A non-empty existing value is kept; only a null or empty one is replaced, and nol_value
        // is written even if it is itself empty or null.
        if ((value == null) || value.isEmpty()) {
            appInitMetadata.put(nol_key, nol_value);
        }

    }

    /**
     * Registers this app as master candidate, or unregisters it, and returns true only if, after
     * registering, Utils reports this app id as available. A null status changes nothing and
     * returns false.
     */
    static boolean isMasterProcessorReady(AppApi appApi) {
        boolean isMasterAvailable = false;
        ApiStatus apiStatus = appApi.getApiStatus();
        if(apiStatus!=null) {
            if(apiStatus.isMasterCandidate()) {
                Utils.markMasterAppId(appApi.getAppId());
                isMasterAvailable = Utils.isMasterAppIdMarked(appApi.getAppId());
            } else {
                Utils.unmarkMasterAppId(appApi.getAppId());
            }
        }
        return isMasterAvailable;
    }

    /**
     * Null or empty ids change nothing. With no stored id the new one is saved. With a stored id
     * equal ignoring case nothing is written. With a different one it is replaced only when
     * nol_invalidateMaster is "1" or "true" in any case; for example, stored "A1", new "B2" and
     * flag "0" keep "A1". The closing debug log runs in every non-empty case.
     */
    static void updateMasterAppId(String masterAppId, AppApi appApi, AppDictionary dictionary) {
        if (masterAppId != null && !masterAppId.isEmpty()) {
            if (AppLaunchMeasurementManager.hasMasterAppId()) {
                boolean updateValue = true;
                String currentMasterAppId = AppLaunchMeasurementManager.getMasterAppId();
                if (currentMasterAppId != null && !currentMasterAppId.equalsIgnoreCase(masterAppId)) {
                    String val = dictionary.getValue("nol_invalidateMaster");
                    if (val != null && (val.equalsIgnoreCase("1") || val.equalsIgnoreCase("true"))) {
                        updateValue = true;
                    } else {
                        updateValue = false;
                    }

                    if (updateValue == true) {
                        appApi.log('I',"Master AppId updated from - %s to - %s", currentMasterAppId, masterAppId);
                        AppLaunchMeasurementManager.replaceMasterAppId(masterAppId);
                    }
                }
            } else {
                appApi.log('I', "Resolved Master appId - %s", masterAppId);
                AppLaunchMeasurementManager.saveMasterAppId(masterAppId);
            }
            appApi.log('D', "Master instance is available with Master appId: - %s", masterAppId);
        }
    }

    /**
     * The master id is this app's own id when it is a candidate and available, otherwise any id
     * already held by Utils. Utils state is reset before resolving.
     */
    static void initMasterAppId(AppApi appApi, AppDictionary dictionary) {
        String nol_masterAppId = null;
        if (TagConfigLoader.isMasterProcessorReady(appApi) == true) {
            nol_masterAppId = appApi.getAppId();
        } else if (Utils.hasMarkedMasterAppId()) {
            nol_masterAppId =  Utils.getMarkedMasterAppId();
        }

        if(nol_masterAppId!=null) {
            // Utils is told the id is resolved before updateMasterAppId saves or replaces it.
            Utils.onMasterAppIdResolved();
            updateMasterAppId(nol_masterAppId, appApi, dictionary);
        } else {
            // With no id found, a warning is logged only when a non-null status asks for
            // resolution; otherwise the call ends silently.
            ApiStatus apiStatus = appApi.getApiStatus();
            if(apiStatus!=null && apiStatus.isMasterResolutionRequired()) {
                appApi.log('W', "Master appId is not resolved: No first DCR static processor found with Master appId - %s", appApi.getAppId());
            }
        }
    }

    static boolean isHashedIdKey(String nol_key) {
        // The null check is needed because a switch on a null String throws NullPointerException;
        // matching is exact and case-sensitive over the twelve names below.
        if(nol_key == null) return false;
        switch (nol_key) {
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
    /**
     * Apply identity-related global defaults if not present
     */
    static void setUid2HemDefaults(Map<String, String> globals, Map<String, String> globalsDefault) {
        // Either map being null skips all defaults. enableUid2 and enableHem fall back to "false"
        // when globalsDefault has no value, but nol_hemUidCharLimit is copied only if
        // globalsDefault has a non-empty value, so it can stay absent from globals.
        if (globals == null || globalsDefault == null) {
            return;
        }

        String value;
        String defaultValue;

        // enableUid2
        value = globals.get("enableUid2");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("enableUid2");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "false";
            }
            globals.put("enableUid2", defaultValue);
        }

        // enableHem
        value = globals.get("enableHem");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("enableHem");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "false";
            }
            globals.put("enableHem", defaultValue);
        }

        // nol_hemUidCharLimit
        value = globals.get("nol_hemUidCharLimit");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("nol_hemUidCharLimit");
            if (defaultValue != null && !defaultValue.isEmpty()) {
                globals.put("nol_hemUidCharLimit", defaultValue);
            }
        }
    }


    /**
     * Apply viewability-related global defaults if not present
     */
    static void setViewabilityDefaults(Map<String, String> globals, Map<String, String> globalsDefault) {
        // Each of the six keys takes the globalsDefault value, or a built-in fallback when that is
        // empty or missing. nol_vbFlushDelimiter falls back to an empty string, so after this call
        // every key is present even if empty. Example: with neither map setting nol_vwTimeout,
        // globals gets "15".
        if (globals == null || globalsDefault == null) {
            return;
        }

        String value;
        String defaultValue;

        // nol_vwThreshold
        value = globals.get("nol_vwThreshold");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("nol_vwThreshold");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "5";
            }
            globals.put("nol_vwThreshold", defaultValue);
        }

        // nol_auThreshold
        value = globals.get("nol_auThreshold");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("nol_auThreshold");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "1";
            }
            globals.put("nol_auThreshold", defaultValue);
        }

        // nol_vbFlushDelimiter
        value = globals.get("nol_vbFlushDelimiter");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("nol_vbFlushDelimiter");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "";
            }
            globals.put("nol_vbFlushDelimiter", defaultValue);
        }

        // nol_vwTimeout
        value = globals.get("nol_vwTimeout");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("nol_vwTimeout");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "15";
            }
            globals.put("nol_vwTimeout", defaultValue);
        }

        // nol_viewContainerNA
        value = globals.get("nol_viewContainerNA");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("nol_viewContainerNA");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "-1";
            }
            globals.put("nol_viewContainerNA", defaultValue);
        }

        // viewabilityTrackingTimer
        value = globals.get("viewabilityTrackingTimer");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("viewabilityTrackingTimer");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "1";
            }
            globals.put("viewabilityTrackingTimer", defaultValue);
        }
    }

    static String getIntegrationType(HashMap<String, String> appConfigs, AppApi appApi) {
        String nol_intType = "n";

        try {
            // The lookup key is the lowercase "inttype", so the config map must hold it in
            // lowercase.
            String key = "intType".toLowerCase(Locale.ENGLISH);
            if ((appConfigs != null) && appConfigs.containsKey(key)) {

                // Accepted values h, w, r and n in any case are returned lowercase, so "W" gives
                // "w"; anything else, such as "x" or a null value, logs a warning and falls
                // through to "n". A missing key or an exception also yields "n", with no warning
                // in the missing-key case.
                nol_intType = appConfigs.get(key);

                //	Check the valid intType values
                if ((nol_intType != null) && (nol_intType.equalsIgnoreCase("h")
                        || nol_intType.equalsIgnoreCase("w")
                        || nol_intType.equalsIgnoreCase("r")
                        || nol_intType.equalsIgnoreCase("n") ) ) {
                    return nol_intType.toLowerCase(Locale.ENGLISH);
                }

                if (appApi != null) {
                    appApi.log('W', "Incorrect integration type passed " + nol_intType);
                }
            }
        }
        catch(Exception e) {
            if (appApi!=null) {
                appApi.log('W',"Exception in AppConfig::getIntegrationType() ", e.getLocalizedMessage());
            }
        }

        return "n";
    }

    /**
     * Same fill rule as the other setters, with a fallback of "5", matching the default
     * PingUrlUtils.getMaxPingRetry uses when the dictionary value is missing or unparsable.
     */
    static void setPingRetryDefault(Map<String, String> globals, Map<String, String> globalsDefault) {
        if (globals == null || globalsDefault == null) {
            return;
        }

        String value;
        String defaultValue;

        // nol_maxPingRetry
        value = globals.get("nol_maxPingRetry");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("nol_maxPingRetry");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "5";
            }
            globals.put("nol_maxPingRetry", defaultValue);
        }

    }

    /**
     * All three domain keys fall back to an empty string, so after the call each is present in
     * globals, empty when neither map set it.
     */
    static void setDomainDefaults(Map<String, String> globals, Map<String, String> globalsDefault) {
        if (globals == null || globalsDefault == null) {
            return;
        }

        String value;
        String defaultValue;

        // nol_nonTrackingDomain
        value = globals.get("nol_nonTrackingDomain");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("nol_nonTrackingDomain");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "";
            }
            globals.put("nol_nonTrackingDomain", defaultValue);
        }

        // nol_TrackingDomain
        value = globals.get("nol_TrackingDomain");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("nol_TrackingDomain");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "";
            }
            globals.put("nol_TrackingDomain", defaultValue);
        }

        // nol_legacyDomain
        value = globals.get("nol_legacyDomain");
        if (value == null || value.isEmpty()) {
            defaultValue = globalsDefault.get("nol_legacyDomain");
            if (defaultValue == null || defaultValue.isEmpty()) {
                defaultValue = "";
            }
            globals.put("nol_legacyDomain", defaultValue);
        }
    }

}
