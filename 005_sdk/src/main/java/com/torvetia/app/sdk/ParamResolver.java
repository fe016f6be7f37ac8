/*
 * Resolves and cleans the configuration and metadata values the SDK sends. It picks the sfcode
 * that data pings go to, fills metadata keys missing from a JSON payload, lets init parameters
 * override matching globals, normalizes init parameters, and checks metadata strings and ID3 tags.
 * Most methods work through the logger given to the constructor, which also supplies the Clock
 * helper used for debug-build checks and JSON value reads. Missing metadata is filled in a fixed
 * key order, and each key may fall back from the payload to default params, then caller-supplied
 * default metadata, then built-in values. Globals are matched to payload or init keys by their
 * bracket-stripped value, not by their name.
 */
package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ParamResolver {
    /**
     * Taken from the logger once, in the constructor, and left null when no logger is given.
     * Methods that use it check for null and then skip their JSON or debug-build work.
     */
    private Clock jsonHelper = null;

    private AppLogger appApi;

    /**
     * The field initializers for adModelValues and metadataKeys run before this body, even though
     * they are declared below it, so the list already exists when keys are added here.
     */
    public ParamResolver(AppLogger logger) {
        appApi = logger;
        if (appApi != null) {
            jsonHelper = appApi.getJsonHelper();
        }
        // Keys that fillMissingMetadata always makes present, in this order. nol_linearAdLoadFlag
        // comes before nol_adLoadType, so the flag is settled first.
        metadataKeys.add("nol_clientid");
        metadataKeys.add("nol_vcid");
        metadataKeys.add("nol_segmentA");
        metadataKeys.add("nol_segmentB");
        metadataKeys.add("nol_segmentC");
        metadataKeys.add("nol_linearAdLoadFlag");
        metadataKeys.add("nol_adLoadType");
    }

    /**
     * These are the only flag values isAdModelValue accepts, and the comparison is exact, so "01"
     * does not match.
     */
    private final String[] adModelValues = {"0", "1", "2"};
    private ArrayList<String> metadataKeys = new ArrayList<>();

    /**
     * Decides the sfcode and writes it into configParamsBeforeUpdate as nol_sfcode, then logs each
     * candidate. Most inputs come from the config before update, but nol_defaultSfcode is read
     * from the updated configParams. For example, on a production build with no subdomain, no
     * nol_sfcode and an init sfcode of "abc", "abc" is written; with none of the three present, an
     * empty string is written.
     */
    void resolveSfcode(HashMap<String, String> configParamsBeforeUpdate, HashMap<String, String> configParams) {
        String resolvedSfcode = "";
        String clientProvidedSfcode = null;
        String dogProvidedSfcode = null;
        String dogProvidedDebugSfcode = null;
        String subdomainParam = null;
        String defaultSfcodeParam = null;
        boolean isDebugBuild = false;

        if(jsonHelper != null) {
            isDebugBuild = jsonHelper.isDebugBuild();
        }
        dogProvidedDebugSfcode = SdkUtil.getParam("nol_debugSfcode", configParamsBeforeUpdate);
        dogProvidedSfcode = SdkUtil.getParam("nol_sfcode", configParamsBeforeUpdate);
        defaultSfcodeParam = SdkUtil.getParam("nol_defaultSfcode", configParams);
        clientProvidedSfcode = getClientSfcode();
        subdomainParam = SdkUtil.getParam("subdomain", configParamsBeforeUpdate);
        //Resolution order of sfcode:
        //  subdomain param from config != null ==> it is used and nol_sfcode is left unchanged
        //  subdomain param from config == null ==>
        //      debug build with nol_debugSfcode present ==> nol_debugSfcode
        //      otherwise ==> nol_sfcode from config, then the client provided sfcode from init, then nol_defaultSfcode
        if(subdomainParam == null) {
            if (isDebugBuild && dogProvidedDebugSfcode != null && !dogProvidedDebugSfcode.isEmpty()) {
                resolvedSfcode = dogProvidedDebugSfcode;
                appApi.log('D', "Debug build detected. DOG provided debug sfcode: %s", dogProvidedDebugSfcode);
            } else {
                if (!isDebugBuild)
                    appApi.log('D', "Production build detected");
                else
                    appApi.log('D', "Debug build detected. nol_debugSfcode not found. SDK will send data pings to production sfcode");
                // nol_sfcode is taken whenever present, even when it is empty, so an empty config
                // value wins over a non-empty client sfcode. The client value must be non-empty to
                // win over nol_defaultSfcode.
                if (dogProvidedSfcode != null)
                    resolvedSfcode = dogProvidedSfcode;
                else if (clientProvidedSfcode != null && !clientProvidedSfcode.isEmpty()) {
                    resolvedSfcode = clientProvidedSfcode;
                } else if (defaultSfcodeParam != null) {
                    resolvedSfcode = defaultSfcodeParam;
                }
            }
            configParamsBeforeUpdate.put("nol_sfcode", resolvedSfcode);
        }

        appApi.log('D', "Subdomain param from config: %s", ((subdomainParam != null) ? subdomainParam : "NA"));
        appApi.log('D', "DOG provided sfcode in config: %s", (dogProvidedSfcode != null) ? dogProvidedSfcode : "NA");
        appApi.log('D', "Client supplied sfcode in init: %s", (clientProvidedSfcode != null) ? clientProvidedSfcode : "NA");
        appApi.log('D', "DOG provided default sfcode in config: %s", (defaultSfcodeParam != null) ? defaultSfcodeParam : "NA");
        // A non-empty subdomain is reported as the ping target ahead of the resolved sfcode; the
        // error is logged only when both are empty.
        if(subdomainParam != null && !subdomainParam.isEmpty() || !resolvedSfcode.isEmpty())
            appApi.log('D', "SDK will send data pings to resolved sfcode: %s", ((subdomainParam != null && !subdomainParam.isEmpty())? subdomainParam : resolvedSfcode));
        else
            appApi.log('E', "Could not resolve the sfcode. SDK will not send measurement pings");
        try {
            // Runs only on production builds; a resolved sfcode found in nol_debugsfcodelist is
            // reported as an event rather than changed.
            if(!isDebugBuild) {
                JSONArray arrSfcodes = null;
                if(configParamsBeforeUpdate.containsKey("nol_debugsfcodelist")) {
                    String debugSfcodes = configParamsBeforeUpdate.get("nol_debugsfcodelist");
                    // The list must be a JSON array string; a parse failure ends in the
                    // JSONException handler below, which only logs a warning.
                    arrSfcodes = new JSONArray(debugSfcodes);
                }
                if (arrSfcodes != null) {
                    for (int index = 0; index < arrSfcodes.length(); ++index) {
                        // Matching ignores case, so a list entry "ABC" matches a resolved "abc".
                        // The first match logs event 26 and returns, skipping only the remaining
                        // entries.
                        if (resolvedSfcode.equalsIgnoreCase(arrSfcodes.getString(index))) {
                            appApi.logEvent(26, 'I', "Error. SDK sending data pings with debug sfcode for production build:  %s", resolvedSfcode);
                            return;
                        }
                    }
                }
            }
        }
        catch (JSONException exp) {
            appApi.log('W', "JSONException occurred while resolving the sfcode. Exception - " + exp.getMessage());
        }
    }

    /**
     * Completes a metadata payload in two passes. First, for each payload key named by some
     * globals value, the matching globals key is resolved; then each metadataKeys entry whose
     * mapped name is absent from the payload is resolved. Resolution writes back into the same
     * payload under keyMapper's mapped names, and nothing happens when the payload, key mapper or
     * api settings are null.
     */
    void fillMissingMetadata(JSONObject payload, KeyMapper keyMapper, Map<String, String> defaultMetaData) {
        HashMap<String, String> globals;
        ApiSettings apiSettings = appApi.getApiSettings();
        if(payload == null || apiSettings == null || keyMapper == null) {
            return;
        } else {
            globals = (HashMap<String, String>)apiSettings.getGlobals();
        }
        String globalsKey = "", payloadKey="";

        Iterator<?> iter = payload.keys();
        while(iter.hasNext())
        {
            payloadKey = (String)iter.next();
            // This is a reverse lookup; an empty result means no global refers to this payload
            // key.
            globalsKey = findCmsKey(globals, payloadKey);
            if(!globalsKey.isEmpty()) {
                resolveAndPutParam(payload, globalsKey, keyMapper, defaultMetaData);
            }
        }

        for(String key : metadataKeys) {
            if(!payload.has(keyMapper.mapKey(key))) {
                resolveAndPutParam(payload, key, keyMapper, defaultMetaData);
            }
        }
    } // END: fillMissingMetadata

    /**
     * Copies init parameter values over globals: for each init params key, the globals key whose
     * bracket-stripped value matches it is put into payload with the init value. For example, with
     * globals {"devId": "<adid>"} and init params holding adid, payload.devId receives the value
     * read for adid. Nothing is written when globals is null or empty, or when the Clock helper,
     * api settings or payload is missing.
     */
    void applyInitPrecedence(HashMap<String, String> payload, HashMap <String, String> globals) {

        try {
            ApiSettings apiSettings = appApi.getApiSettings();
            if (jsonHelper == null || apiSettings == null || payload == null)
                return;
            JSONObject autoIdentifiedUserGolbalMap = new JSONObject(appApi.getInitParamsJson());
            if (globals != null && globals.size() > 0) {
                String globalsKey = "", autoIdentifiedUserGlobalsKey = "";

                Iterator<?> iter = autoIdentifiedUserGolbalMap.keys();
                while (iter.hasNext()) {
                    autoIdentifiedUserGlobalsKey = (String) iter.next();
                    globalsKey = findCmsKey(globals, autoIdentifiedUserGlobalsKey);
                    if (!globalsKey.isEmpty()) {
                        payload.put(globalsKey, jsonHelper.getValue(autoIdentifiedUserGolbalMap, autoIdentifiedUserGlobalsKey));
                    }
                }
            }
        }
        catch(JSONException exp) {
            appApi.log('W', "JSONException occurred while applying the init precedence in the Globals params. Exception - " + exp.getMessage());
        }

    } // END: applyInitPrecedence

    /**
     * Resolves one key into updatedJSON under its mapped name. An empty or missing payload value
     * is replaced from api default params, then defaultMetaData, then getDefaultValue, and
     * key-specific rules follow. Does nothing when the mapped name is empty or the Clock helper is
     * missing.
     */
    private void resolveAndPutParam(JSONObject updatedJSON, String key, KeyMapper keyMapper, Map<String, String> defaultMetaData) {
        String payloadKey = keyMapper.mapKey(key);
        String value;

        if ( !payloadKey.isEmpty() && (jsonHelper != null)) {
            try {
                value = jsonHelper.getValue(updatedJSON, payloadKey);
                // Trimming only affects the checks below; a padded value is not written back
                // trimmed unless a later rule replaces it.
                if (value != null) value = value.trim();
                if (((value == null) || value.isEmpty()) && !key.equalsIgnoreCase("nol_linearAdLoadFlag")) {
                    ApiSettings apiSettings;
                    apiSettings = appApi.getApiSettings();
                    if (apiSettings != null) {
                        Map<String, String> initParams;

                        initParams = apiSettings.getDefaultParams();
                        if (initParams != null) {
                            value = initParams.get(key);
                            // The fallbacks are consulted only when the default params lack the
                            // key and defaultMetaData is given. If defaultMetaData is null, value
                            // stays null, and org.json's put with a null value removes the key
                            // from the payload.
                            if (value == null && defaultMetaData != null) {
                                value = defaultMetaData.get(key);
                                // getDefaultValue returns "" for keys it does not know, so such keys
                                // end up empty rather than missing.
                                if (value == null) value = getDefaultValue(key);
                            }
                            updatedJSON.put(payloadKey, value);
                        }
                    }
                }
                // An empty string for either id, for example from a default params entry of "",
                // becomes "NA"; a null value is left alone.
                if (key.equalsIgnoreCase("nol_clientid") || key.equalsIgnoreCase("nol_vcid")) {
                    if ((value != null) && value.isEmpty()) {
                        value = getDefaultValue(key);
                        updatedJSON.put(payloadKey, value);
                    }
                } else if (key.equalsIgnoreCase("nol_linearAdLoadFlag")) {
                    // Re-reads the payload rather than using value, so the flag's own missing-key
                    // and invalid-value rules apply.
                    resolveLinearAdLoadFlag(updatedJSON, keyMapper, defaultMetaData);
                } else if (key.equalsIgnoreCase("nol_adLoadType")) {
                    // "1", "2", empty and null values are kept. "linear" in any case becomes "1",
                    // and any other text, such as "dynamic" or "3", becomes "2".
                    if ((value != null) && !value.isEmpty() && !value.equalsIgnoreCase("1") && !value.equalsIgnoreCase("2")) {
                        if (value.equalsIgnoreCase("linear")) {
                            updatedJSON.put(payloadKey, "1");
                        } else if (value.equalsIgnoreCase("dynamic")) {
                            updatedJSON.put(payloadKey, "2");
                        } else
                            updatedJSON.put(payloadKey, "2");
                    }
                }
            }
            catch(JSONException exp) {
                appApi.logException(exp, 'E', "Failed to resolve and update the %s in jsonMetadata", key);
            }
        }
    } // END: resolveAndPutParam

    /**
     * Returns the first globals key whose value, after stripping outer brackets, equals value
     * ignoring case. Returns an empty string when none does or when globals is null or empty.
     * HashMap order is unspecified, so when two entries match, which key is returned is not fixed.
     */
    private String findCmsKey(HashMap<String,String> globals, String value) {
        String globalsVal;
        if(globals != null && (globals.size() > 0)) {
            for(Map.Entry<String, String> entry : globals.entrySet()) {
                globalsVal = entry.getValue();
                //Strip-off paranthesis i.e. '(' and ')' eg. (android_id)
                //And  Strip-off Paranthesis >>  '<' and '>' eg.  <adid>
                while ((globalsVal.startsWith("(") || globalsVal.startsWith("<")) && (globalsVal.endsWith(")") || globalsVal.endsWith(">"))) {
                    globalsVal = globalsVal.substring(1, globalsVal.length() - 1);
                }
                if (value.equalsIgnoreCase(globalsVal)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Cleans init params in place. Blank clientid, vcid or subbrand entries are removed, and an
     * adModel outside 0, 1 and 2 (for example "linear") is reset to "0". Key names are matched
     * ignoring case, and a JSONException ends the whole pass.
     */
    void normalizeInitParams(JSONObject updatedJSON) {
        String key="";
        String value="";

        try {
            if(updatedJSON == null || jsonHelper == null) {
                return;
            }
            Iterator<?> iter = updatedJSON.keys();
            while(iter.hasNext())
            {
                key = (String)iter.next();
                value = jsonHelper.getValue(updatedJSON, key);
                if(key.equalsIgnoreCase("clientid") || key.equalsIgnoreCase("vcid")
                        || key.equalsIgnoreCase("subbrand")){
                    if(value != null && value.trim().isEmpty()) {
                        iter.remove();
                    }
                }
                else if(key.equalsIgnoreCase("adModel")){
                    // Validation of AdModel
                    if(value == null || !(value.equalsIgnoreCase("0") || value.equalsIgnoreCase("1")  || value.equalsIgnoreCase("2"))) {
                        updatedJSON.put(key, "0");
                    }
                }
            }
        } catch(JSONException exp) {
            appApi.logException(exp, 'E', "Failed to update the %s in the initParams", key);
        }


    } // END: normalizeInitParams

    /**
     * Only logs; it never changes or rejects the metadata. It checks that type, title, program,
     * assetid, adloadtype and length, when present, are non-empty, and that length parses as an
     * int. Key names are compared case-sensitively here.
     */
    void validateMetadata(String metadata) {
        String key="";
        String keyValue="";

        if(metadata != null && !metadata.isEmpty()) {
            try {
                JSONObject metadataJSON = new JSONObject(metadata);
                Iterator<?> iter = metadataJSON.keys();

                while(iter.hasNext()) {
                    key = (String)iter.next();
                    if(key.equals("type") || key.equals("title") || key.equals("program") || key.equals("assetid") || key.equals("adloadtype") || key.equals("length")) {
                        keyValue = metadataJSON.getString(key);
                        if(keyValue == null || keyValue.isEmpty()) {
                            appApi.log('I', "Invalid value provided in metadata. Input should not be empty or null: %s ", key);
                        } else if(key.equals("length")) {
                            // The parsed number is discarded, and only a failure matters. For
                            // example, "30" passes, while "30s" throws and ends the loop, so keys
                            // after it go unchecked.
                            Integer.parseInt(keyValue);
                        }
                    }
                }
            }
            catch(NumberFormatException formatexp) {
                appApi.log('E', "Invalid metaDataKey (%s) provided in metadata. Should be a numeric value: %s ", key, keyValue);
            }
            catch(Exception exp) {
                appApi.log('E', "Validating meta data Length parameter - EXCEPTION : %s ", exp.getMessage());
            }
        }
    }

    // Returns the sfcode provided by the client in the init params
    private String getClientSfcode() {
        // Null unless the Clock helper is present and the init params contain sfcode. A parse
        // failure is logged and also gives null, which resolveSfcode treats as no client sfcode.
        String clientSfcode = null;

        try {
            JSONObject jsonInitParams = new JSONObject(appApi.getInitParamsJson());
            if (jsonHelper != null && jsonHelper.hasKey(jsonInitParams, "sfcode"))
                clientSfcode = jsonHelper.getValue(jsonInitParams, "sfcode");
        }catch (JSONException exp) {
            appApi.log('W', "JSONException occurred while parsing the init params Json to fetch the client provided sfcode. Exception - " + exp.getMessage());
        }

        return clientSfcode;

    }

    /**
     * Return a defatult value for the given config parameter name.
     *
     * @param nolKey Config parameter name
     * @return  default config parameter value
     */
    private String getDefaultValue(String nolKey){
        // Unknown, null or empty keys get an empty string. The id and segment keys and subbrand
        // get "NA", nol_fpid gets "180", nol_offlinePingsLimit "300", nol_linearAdLoadFlag "0" and
        // nol_adLoadType "2", with names matched ignoring case.
        String rtnVal = "";

        if(nolKey == null || nolKey.isEmpty()){
            return rtnVal;
        }
        if(nolKey.equalsIgnoreCase("nol_clientid")){
            rtnVal = "NA";
        }else if(nolKey.equalsIgnoreCase("nol_vcid")){
            rtnVal = "NA";
        }else if(nolKey.equalsIgnoreCase("nol_segmentA")){
            rtnVal = "NA";
        }else if(nolKey.equalsIgnoreCase("nol_segmentB")){
            rtnVal = "NA";
        }else if(nolKey.equalsIgnoreCase("nol_segmentC")){
            rtnVal = "NA";
        }
        else if(nolKey.equalsIgnoreCase("subbrand")){
            rtnVal = "NA";
        }else if(nolKey.equalsIgnoreCase("nol_fpid")){
            rtnVal =String.valueOf(180L);
        }
        else if(nolKey.equalsIgnoreCase("nol_offlinePingsLimit")){
            rtnVal ="300";
        }
        else if(nolKey.equalsIgnoreCase("nol_linearAdLoadFlag")) {
            rtnVal = "0";
        }
        else if(nolKey.equalsIgnoreCase("nol_adLoadType")) {
            rtnVal = "2";
        }

        return rtnVal;
    }

    /**
     * Settles the linear ad load flag under its mapped name. A valid payload value is kept, an
     * invalid non-empty one becomes "0", and an empty one is replaced from defaults. A missing one
     * is replaced only when keyMapper has no mapping for nol_linearAdLoadFlag. Defaults come from
     * api default params, then defaultMetaData, then "0".
     */
    void resolveLinearAdLoadFlag(JSONObject payload, KeyMapper keyMapper, Map<String, String> defaultMetaData) {
        String value;
        ApiSettings apiSettings;
        boolean defaultValuesRequired = false;

        apiSettings = appApi.getApiSettings();
        if(payload == null || keyMapper == null || apiSettings == null){
            return;
        }

        String payloadKey = keyMapper.mapKey("nol_linearAdLoadFlag");

        if ( !payloadKey.isEmpty()) {
            try {
                value = payload.has(payloadKey) ? payload.getString(payloadKey) : null;
                if(value != null) value = value.trim();
                if (value != null && !value.isEmpty()) {
                    // An invalid flag supplied in the payload falls back to "0"
                    if (!isAdModelValue(value)) {
                        payload.put(payloadKey, "0");
                    }
                } else {
                    if (value == null) {
                        defaultValuesRequired = !hasLinearAdLoadFlagKey(keyMapper);
                    } else {
                        // value is empty here and the empty string is never an ad model value, so
                        // this branch always asks for defaults.
                        defaultValuesRequired = !isAdModelValue(value);
                    }
                    if (defaultValuesRequired) {
                        Map<String, String> defaultValues;

                        defaultValues = apiSettings.getDefaultParams();
                        if (defaultValues != null) {
                            value = defaultValues.get("nol_linearAdLoadFlag");
                            if (value == null && defaultMetaData != null) {
                                value = defaultMetaData.get("nol_linearAdLoadFlag");
                                if (value == null) value = "0";
                            }
                            payload.put(payloadKey, value);
                        }
                    }
                }
            }
            catch(JSONException exp) {
                appApi.logException(exp, 'E', "Failed to update the adModel value in jsonMetadata");
            }
        }
    } // END: resolveLinearAdLoadFlag

    /**
     * True for any non-null mapping, even an empty one.
     */
    private boolean hasLinearAdLoadFlagKey(KeyMapper keyMapper) {
        String value;
        boolean rtnVal = false;

        if(keyMapper != null) {
            value = keyMapper.findMapping("nol_linearAdLoadFlag");
            if(value != null) rtnVal = true;
        }

        return rtnVal;
    } // END: hasLinearAdLoadFlagKey

    private boolean isAdModelValue(String value) {
        return ((value != null) && Arrays.asList(adModelValues).contains(value));
    } // END: isAdModelValue

    /*
        Validates an ID3 tag: cuts it to start at the prefix, checks its length,
        trims it to that length and checks that it has the expected number of
        non-empty fields separated by '/'. Returns the tag, or an empty string when invalid.
     */
    String validateId3Tag(String id3Tag) {
        // For example, a 260-character tag with the prefix at index 5 is cut to 255 characters,
        // then to 249, and is then split. It must give exactly seven non-empty fields, or the
        // result is empty.
        String validId3 = "";
        String id3Prefix = "www.audimetrix.example";
        int id3Length = 249;
        String separator = "/";
        int maxTokens = 7;
        int nTokens = 7;

        try {
            if (id3Tag != null) {
                validId3 = id3Tag.trim();
                if (!validId3.isEmpty()) {
                    final int indexOfPrefix = validId3.indexOf(id3Prefix);
                    // The prefix only moves the start of the tag: when it is at index 0 or absent,
                    // the tag is kept whole and still goes through the length and field checks.
                    if (indexOfPrefix > 0) {
                        validId3 = validId3.substring(indexOfPrefix);
                    }
                    final int lenId3 = validId3.length();
                    if (lenId3 < id3Length) {
                        appApi.log('E', "Invalid Audimetrix ID3 tag(%s). Should have (%s) and have at least (%d) characters",
                                validId3, id3Prefix, id3Length);
                        validId3 = "";
                    } else {
                        if (lenId3 > id3Length) {
                            validId3 = validId3.substring(0, id3Length);
                        }
                        // split drops trailing empty strings, so a tag ending in '/' yields fewer
                        // tokens and fails the count. An empty middle field keeps its place and
                        // fails the per-token check instead.
                        final String[] tokens = validId3.split(separator);
                        if (tokens.length == maxTokens) {
                            int index = 0;
                            for (String token : tokens) {
                                if (!token.isEmpty()) {
                                    appApi.log('D', "[%d]=\"%s\"", index, token);
                                } else {
                                    appApi.log('E', "Incomplete Audimetrix ID3 Tag: %s", validId3);
                                    return "";
                                }
                                ++index;
                            }
                        } else {
                            appApi.log('E', "Incorrect Audimetrix ID3 Tag (%s). It should have (%d) fields separated by (%s)",
                                    validId3, nTokens, separator);
                            validId3 = "";
                        }

                    }
                }
            } else {
                // A null tag returns the initial empty string, while a blank one returns "" after
                // trimming without any log.
                appApi.log('E', "Cannot complete ID3 tag validation with null or empty string");
            }
        } catch (RuntimeException e) {
            appApi.logException(e, 'E', "RuntimeException occurred. Problems while validating(%s)", id3Tag);
        } catch (Exception e) {
            appApi.logException(e, 'E', "Exception occurred. Problems while validating(%s)", id3Tag);
        }
        return validId3;
    }


} // END: class ParamResolver
