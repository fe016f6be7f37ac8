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
 * The purpose of this class is to provide various config resolution API's.
 * These configuration resolution API's can be accessed by any component of the SDK.
 */
class ParamResolver
{
	// defining adModel supported values
	private final String[] adModelValues = { "0","1","2"	};

	// metadataKeys ArrayList to track the metadata keys
	private ArrayList<String> metadataKeys = new ArrayList<>();
	
	// define an Utils object for common util operations
	private Utils reader = null;
	
	// define AppApi
	private AppApi appApi;
	
	/***
	 * ParamResolver Constructor
	 */
	public ParamResolver(AppApi appApi)
	{
		// set the reference to Api
		this.appApi = appApi;
		
		// get the Utils object from the Api
		if (appApi != null) {
			reader = appApi.getUtils();
		}
		
		// add metadata keys to the metadataKeys ArrayList
		metadataKeys.add("nol_clientid");
		metadataKeys.add("nol_vcid");
		metadataKeys.add("nol_segmentA");
		metadataKeys.add("nol_segmentB");
		metadataKeys.add("nol_segmentC");
		metadataKeys.add("nol_linearAdLoadFlag");
		metadataKeys.add("nol_adLoadType");
		metadataKeys.add("nol_assetName");
	}
	
	/***
	 * This resolves the metadata field(nol_*) key from CMS and insert it into the metadata if an equivalent value exists in globalsMap/defaultMeta/defaults 
	 * @param jsonMetadata JSON Metadata  
	 * @param key Metadata Key to resolve from CMS
	 * @param appDictionary AppDictionary map to extract values
	 * @param defaultMeta Default Meta Data from onStart
	 */
	private void resolveAndPutParam(JSONObject jsonMetadata,String key,AppDictionary appDictionary, Map<String, String> defaultMeta) {
		
		// lookup the key in dictionary
		String cmsKey = appDictionary.mapKey(key);
		
		// validate the mapped key and the reader
		if (!cmsKey.isEmpty() && reader != null) {
			
			try {
				
				// Get the value from the jsonMetadata
				String value = reader.getString(jsonMetadata, cmsKey);
				if (value != null) {
					
					// trim the leading and trailing white spaces
					value=value.trim();
				}
				
				// if the value is null or empty then
				if ((value == null || value.isEmpty()) && !key.equalsIgnoreCase("nol_linearAdLoadFlag")) {
					
					// get the config
					AppConfig cfg = appApi.getConfig();
					if (cfg != null) {
						// get globalMap
						Map<String, String> globalMap = cfg.getGlobalsMap();
						if (globalMap != null) {
							
							// get the value from globals
							value = globalMap.get(key);
							if (value == null) {
								
								// Step through the defaults - use default values for various fields
								if (defaultMeta  != null) {
									value = defaultMeta.get(key);
									if (value == null) {
										// The built-in default is consulted only when defaultMeta
										// is present. With a null defaultMeta, a missing global
										// leaves value null.
										value = getDefaultValue(key);
									}
								}
							}
							
							// set the value in the metadata object
							jsonMetadata.put(cmsKey, value);
						}
					}
				}
				
				// This check runs after the fallback, so value reflects the globals and defaults
				// lookups, not only what the app passed.
				if(key.equalsIgnoreCase("nol_clientid") || key.equalsIgnoreCase("nol_vcid")) {
					
					// if a CMS param e.g. nol_clientid, key is explicity passed with null value by app
					if(value == null) {
						// A null here means no fallback produced anything. The key is left as it
						// is and the ad load type handling is skipped.
						return;
					}
					
					// if a CMS param e.g. nol_vcid is explicity passed with empty value by app, then default to NA
					else if(value.isEmpty()) {
						// An empty clientid or vcid is replaced by its built-in default, which is
						// "NA" for both.
						String defaultValue = getDefaultValue(key);
						jsonMetadata.put(cmsKey, defaultValue);
					}
				}
				
				// if we have linear ad load flag
				if (key.equalsIgnoreCase("nol_linearAdLoadFlag")) {
					// resolve the linear ad flag
					resolveLinearAdLoadFlag(jsonMetadata,appDictionary,defaultMeta);
				}
				
				// if we have ad load type
				else if (key.equalsIgnoreCase("nol_adLoadType") && value != null && !value.isEmpty()) {
					
					// if we have a valid linear ad value
					if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("2")) {
						
						// DO NOTHING
					}
					else if (value.equalsIgnoreCase("linear")) {
						// Textual load types are normalised to codes: "linear" becomes "1", while
						// "dynamic" and any unrecognised text become "2".
						jsonMetadata.put(cmsKey, "1");	
					}
					else if (value.equalsIgnoreCase("dynamic")) {
						jsonMetadata.put(cmsKey, "2");
					}
					else {
						// default to dynamic - adloadtype
						jsonMetadata.put(cmsKey, "2");
					}
				}
			}
			catch(JSONException ex)
			{
				appApi.logException(ex,'E', "Failed to resolve and update the %s in jsonMetadata",key);
			}
		}
	}
	
	
	/***
	 * Finds the CM service key from CMS map 
	 * @param cms CMS map 
	 * @param cmskey CM service key
	 */
	private String findCmsKey(HashMap<String, String> cms, String cmskey) {
		
		if (cms != null && cms.size() > 0) {
			for(Map.Entry<String, String> entry : cms.entrySet()) {
				String entryValue = entry.getValue();
				// Strip wrapper characters repeatedly so an alias such as "(<channelName>)"
				// compares as "channelName". Both ends must carry a wrapper, but they need not be
				// a matching pair, so "(x>" becomes "x".
				while((entryValue.startsWith("(") || entryValue.startsWith("<")) && (entryValue.endsWith(")")  || entryValue.endsWith(">"))) {  
					entryValue=entryValue.substring(1, entryValue.length()-1);
				}
				// Init or metadata names are matched against the CMS map values,
				// case-insensitively, and the CMS key is returned. No match, or a null or empty
				// map, yields "".
				if (cmskey.equalsIgnoreCase(entryValue)) {
					return entry.getKey();
				}
			}
		}
		
		// return emptyString
		return "";
	}
	
	
	/**
	 * Retrieve the client specified sfcode from the initParams JSON string. If it doesn't exist, then null will be returned.
	 * @return Client specified sfcode value
	 */
	private String getClientSfcode() {
		
		try {
						
			JSONObject initParams = new JSONObject(appApi.getInitParamsJson());
			// Null is returned when there is no reader, the init params lack "sfcode", or the JSON
			// fails to parse.
			if ((reader == null) || (!reader.hasJsonKey(initParams, "sfcode"))) {
				return null;
			}
			else {
				return reader.getString(initParams, "sfcode");
			}
		} catch (JSONException e) {
			appApi.log('W',"JSONException occurred while parsing the init params Json to fetch the client provided sfcode. Exception - " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * This interface is used to get the default value for specific field.
	 * @param key : key identifier for which default value is required.
	 * @return value : default value for specific field based on key.
	 */
	private String getDefaultValue(String key) {
	
		/* Defaulting to empty string, in case its called with null*/
		String value = "";
		// Null or empty keys, and any key not listed below, resolve to "" rather than null.
		if(key == null || key.isEmpty())
			return value;

		/* 
		 * Decide $nol_x value dynamically depending on key passed, e.g. set $nol_clientid or $nol_vcid to NA, 
		 * if the key passed is nol_clientid or nol_vcid
		 */
		if(key.equalsIgnoreCase("nol_clientid"))
			value = "NA";
		else if(key.equalsIgnoreCase("nol_vcid"))
			value = "NA";
		else if(key.equalsIgnoreCase("nol_segmentA"))
			value = "NA";
		else if(key.equalsIgnoreCase("nol_segmentB"))
			value = "NA";
		else if(key.equalsIgnoreCase("nol_segmentC"))
			value = "NA";
		else if(key.equalsIgnoreCase("subbrand"))
			value = "NA";
		
		else if(key.equalsIgnoreCase("nol_fpid"))
			value = String.valueOf(180L);
		
		/* offline pings limit by default is set to 300 */
		else if(key.equalsIgnoreCase("nol_offlinePingsLimit"))
			value = "300";
		
		/* linearAdLoadFlag set to rule defined set value i.e 0 */
		else if(key.equalsIgnoreCase("nol_linearAdLoadFlag"))
			value = adModelValues[0];
	
		//  loadType "2": dynamic, "1":  linear
		else if(key.equalsIgnoreCase("nol_adLoadType"))
			value = adModelValues[2];
		
		/* return the resolved value */
		return value;
	}
	
	/**
	 * The purpose of this method is precedence of Init settings. 
	 * The CMS PID Registry has the Init settings precedence value. 
	 * This needs to be applied on the Init parameters over other configs.
	 * @param globalsMap HashMap containing the Globals section of the PID XML
	 * @param cmsMap HashMap containing the parsed PID registry
	 */
	void applyInitPrecedence(HashMap<String, String> globalsMap, HashMap<String, String> cmsMap)
	{	
		try {
		
			// get the configuration settings
			AppConfig cfg = appApi.getConfig();
			
			// validate the reader, the config and the globals map
			if (reader == null || cfg == null || globalsMap == null)
				return;
			
			JSONObject initParams = null;
									
			// extract the init params as json
            initParams = new JSONObject(appApi.getInitParamsJson());  
			              
			// An init parameter overrides a global only when its name appears, after unwrapping,
			// as a CMS value. The global is then written under the CMS key. For example, an init
			// "channelName" with CMS subbrand=(channelName) sets globals "subbrand".
			if (cmsMap != null && cmsMap.size() > 0)
			{
				// Take every name in init params and find it in CMS uncovering aliases like -- subbrand=(channelName) -- 
				for (Iterator<?> iterator = initParams.keys(); iterator.hasNext();) {
					
					// retrieve key from init params
					String key = (String) iterator.next();
					
					// find CM service key
					String cmsKey = findCmsKey(cmsMap,key);
					
					if (!cmsKey.isEmpty())	{
						
						// Update the config
						String value = reader.getString(initParams, key);
						globalsMap.put(cmsKey, value);
					}
				}
			}
		} catch (JSONException e) {
			appApi.log('W',"JSONException occurred while applying the init precedence in the Globals params. Exception - " + e.getMessage());
		}
	}
	
	/***
	 * The assumption here is, if init params contains blank values for the parameters, we should remove them from the init params.
	 * This way they won't take precedence over other config values. 
	 * Only apply this logic when the params are clientid or vcid or subbrand or adModel.
	 * @param jsonObj JSONObject containing init params
	 */
	void normalizeInitParams(JSONObject jsonObj) {
		
		// avoid init params processing if jsonObj is null
		if(jsonObj == null)
			return;
		
		String key = "";
		
		try {
			// return when reader is null
			if (reader == null)
				return;
			
			// copy the key names first, since blank entries get removed while stepping through
			ArrayList<String> initKeys = new ArrayList<>();
			// Key names are copied first because blank entries are removed from jsonObj during the
			// loop below.
			for (Iterator<?> iterator = jsonObj.keys(); iterator.hasNext();) {
				initKeys.add((String) iterator.next());
			}
			
			// step through the init params and update accordingly
			for (String initKey : initKeys) {
					
				// retrieve key from init map
				key = initKey;
			
				// retrieve value for the identified key
				String value = reader.getString(jsonObj, key);
				// Only clientid, vcid, subbrand and adModel are normalised. Every other init param
				// passes through untouched.
				if(!key.equalsIgnoreCase("clientid") && !key.equalsIgnoreCase("vcid") && !key.equalsIgnoreCase("subbrand") && !key.equalsIgnoreCase("adModel")){
					continue;
				}
		
				// we have a key, so lets check the value for clientid or vcid
				if(key.equalsIgnoreCase("clientid") || key.equalsIgnoreCase("vcid") || key.equalsIgnoreCase("subbrand")) {
					if(value != null) {
						value=value.trim();
						if(value.isEmpty()) {
							// Only blank values are removed, which means their globals are not
							// overridden. A null value is kept as it is.
							jsonObj.remove(key);
						}
					}
				}
			
				// we have a adModel key, so lets check the value for adModel 
				else if(key.equalsIgnoreCase("adModel")) {
					// Exact "0", "1" or "2" are kept. A null or any other value, including " 1"
					// with spaces, is replaced by "0".
					if(value != null) {
						
						// check if adModel value is one of (0,1,2)
						if(value.equalsIgnoreCase("0"))
							continue;
						else if(value.equalsIgnoreCase("1"))
							continue;
						else if(value.equalsIgnoreCase("2"))
							continue;
					}
					// by default we set it as a 0 if not one of them
					jsonObj.put(key,"0");
				}			
			}
		} catch (JSONException e) {
			appApi.logException(e,'E', "Failed to update the %s in the initParams",key);
		}
	}

	/***
	 * Resolves sFcode for debug and Prod mode
	 * @param globalsMap Globals settings map
	 * @param defaultsMap Defaults settings map
	 */
	void resolveSfcode(HashMap <String,String>globalsMap, HashMap<String, String> defaultsMap) {
		
		boolean isDebugBuild = false;
		String resolved_sfcode = "";
		
		// if sfcode is empty/null then we will bring appropriate sfcode according to the build type.
		if (reader != null) {
			isDebugBuild = reader.isDebugBuild();
		}
		
		String nol_debugSfcode = TagConfigLoader.getOrNull("nol_debugSfcode", globalsMap);
		
		String nol_sfcode = TagConfigLoader.getOrNull("nol_sfcode", globalsMap);
		
		String nol_defaultSfcode = TagConfigLoader.getOrNull("nol_defaultSfcode", defaultsMap);
		
		String clientSfcodeInitParams = getClientSfcode();
		
		String nol_subdomain = TagConfigLoader.getOrNull("subdomain", globalsMap);
		
		// When a subdomain is configured, nol_sfcode in globals is left untouched and pings go to
		// the subdomain instead.
		if (nol_subdomain == null) {
			
			// A debug sfcode takes priority only on debug builds and only when it is non-empty.
			if (isDebugBuild && nol_debugSfcode != null && !nol_debugSfcode.isEmpty()) {
				// if we are in debug mode and nol_debugSfcode is defined then send all the pings to nol_debugSfcode
				appApi.log('D', "Debug build detected. DOG provided debug sfcode: %s", nol_debugSfcode);
				resolved_sfcode = nol_debugSfcode;
			} 
			
			else {
				if (!isDebugBuild) {
					appApi.log('D', "Production build detected");
				} else {
					appApi.log('D', "Debug build detected. nol_debugSfcode not found. SDK will send data pings to production sfcode");
				}
				/*
				 * 1. If nol_sfcode is present in globals, use that. 
				 * 2. If nol_sfcode is not present, check client supplied sfcode in init. 
				 * 3. If client supplied sfcode is also absent then use default sfcode if present in defaults
				 */
				if (nol_sfcode != null) {
					// The globals nol_sfcode wins even when it is empty. The client sfcode, by
					// contrast, must be non-empty to be chosen.
					resolved_sfcode = nol_sfcode;
				} else if (clientSfcodeInitParams != null && !clientSfcodeInitParams.isEmpty()) {
					resolved_sfcode = clientSfcodeInitParams;
				} else if (nol_defaultSfcode != null) {
					resolved_sfcode = nol_defaultSfcode;
				} else {
					resolved_sfcode = "";
				}
			}
			// The resolved value is always written back, even when it is "", so later readers see
			// a defined nol_sfcode.
			globalsMap.put("nol_sfcode", resolved_sfcode);
		}
		
		appApi.log('D',"Subdomain param from config: %s",nol_subdomain != null ? nol_subdomain : "NA");
		appApi.log('D',"DOG provided sfcode in config: %s",nol_sfcode != null ? nol_sfcode : "NA");
		appApi.log('D',"Client supplied sfcode in init: %s",clientSfcodeInitParams != null ? clientSfcodeInitParams : "NA");
		appApi.log('D',"DOG provided default sfcode in config: %s",nol_defaultSfcode != null ? nol_defaultSfcode :"NA");
		
		// The error is reported only when both the subdomain and the resolved sfcode are empty. A
		// non-empty subdomain is reported in place of the sfcode.
		if ((nol_subdomain == null || nol_subdomain.isEmpty()) && resolved_sfcode.isEmpty()) {
			appApi.log('E', "Could not resolve the sfcode. SDK will not send measurement pings");
		} else {	
			appApi.log('D',"SDK will send data pings to resolved sfcode: %s", ((nol_subdomain != null) && !nol_subdomain.isEmpty()) ? nol_subdomain : resolved_sfcode);
		}
		
		/* Generating Error message if app is in production mode and using dev sfcode */
		if(!isDebugBuild) {
			// get json array list from globals
			JSONArray sfcodeArray = null;
			try {
				if(globalsMap.containsKey("nol_debugsfcodelist") == true) {
					// The list is stored as a JSON array string, for example ["a","b"]. A parse
					// failure is logged as a warning and the check is skipped.
					sfcodeArray = new JSONArray(globalsMap.get("nol_debugsfcodelist"));  
				}
				
				if(sfcodeArray != null) {
					for(int i=0; i<sfcodeArray.length(); i++) {
						// check we have any case insensitive match, log error message
	                    if(resolved_sfcode.equalsIgnoreCase(sfcodeArray.getString(i)) == true) {
	                    	// The message is logged once, on the first case-insensitive match.
	                    	appApi.logWithCode(26,'I',"Error. SDK sending data pings with debug sfcode for production build:  %s", resolved_sfcode);
	                        break;
	                    }
	                }
                }
			}
			catch (JSONException e) {
				appApi.log('W',"JSONException occurred while resolving the sfcode. Exception - " + e.getMessage());
			}
		}
	}
	
	
	/***
	 * Applies code to all metadata keys
	 * @param jsonMetadata JSON Metadata 
	 * @param appDictionary App Dictionary
	 * @param defaultMeta Default Meta Data from onStart
	 */
	void fillMissingMetadata(JSONObject jsonMetadata, AppDictionary appDictionary, Map<String, String> defaultMeta)
	{
		String cmsKey = "";
		
		// get the config settings 
		AppConfig cfg = appApi.getConfig();
		
		// validate the params
		if (jsonMetadata == null || cfg == null || appDictionary == null)
			return;
		
		// Parse through cmsMap to retrieve each name
		HashMap<String, String> cmsMap = (HashMap<String, String>) cfg.getCmsMap();
		// The keys are copied first, since resolving one may put into or remove from jsonMetadata.
		ArrayList<String> metadataNames = new ArrayList<>();
		jsonMetadata.keys().forEachRemaining(metadataNames::add);
		Iterator<String> iterator = metadataNames.iterator();
		
		// step through the metadata object
		while (iterator.hasNext()) {
			
			// retrieve key from metadata
			String key = iterator.next();			
			
			// find key in CMS
			cmsKey = findCmsKey(cmsMap, key);
			if (!cmsKey.isEmpty())
			{
				// The CMS key found for the metadata name is what gets resolved here.
				// resolveAndPutParam maps it back through the dictionary and may write into
				// jsonMetadata, whose keys were copied above.
				resolveAndPutParam(jsonMetadata,cmsKey,appDictionary,defaultMeta);
			}
		}
		
		// step through the known keys
		for (String metadataKey : metadataKeys)
		{
			// step through CMS mapped keys
			cmsKey = metadataKey;
			// Known keys are filled only when their dictionary-mapped name is not already present,
			// so values the app supplied are never resolved a second time here.
			if (!jsonMetadata.has(appDictionary.mapKey(cmsKey)))
			{
				resolveAndPutParam(jsonMetadata,cmsKey,appDictionary,defaultMeta);
			}
		}
	}
	
	
	/**
	 * This interface checks if linearAdLoadFlag is already set.
	 * @param dictionary : Object of appDictionary.
	 * @return : boolean.
	 */
	private boolean hasLinearAdFlag(AppDictionary dictionary) {
	
		// With no dictionary, lastTS stays 1, but the dictionary null check below still returns
		// false.
		long lastTS = 1L;
		
		// check if there is previous API data available else its default
		if (dictionary != null) {
			// 22 is the fallback when the key is absent, so only a stored value of exactly 1 can
			// count as a previous call.
			lastTS = dictionary.getLongValue("LAST_API_CALL",22L);
		}
		
		// if the last API call is 1 and linearAdFlag is present in map to avoid multiple settings of value.
		if (1L == lastTS && dictionary != null && dictionary.getValue("nol_linearAdLoadFlag") != null)
			return true;
		
		return false;
	}
	
	/***
	 * Business logic to validate adModel value, if it is correct its left as it or updated to default 0  
	 * @param adModelValue AdModel value to check
	 * @return boolean value
	 */
    private boolean isAdModelValue(String adModelValue) {
    	
        // if given value equals to supported values of adModel
	    if (adModelValue != null && Arrays.asList(adModelValues).contains(adModelValue)) {
	        return true;
	    }
	    
	    return false;
	}
	
	/**
	 * This interface is used to initialize linear ad flag.
	 * @param jsonMetaDataObj : Json Metadata. Also to be modified by this function.
	 * @param dictionary : ad dictionary.
	 * @param defaultMeta : Default Meta Data from onStart.
	 */
	void resolveLinearAdLoadFlag(JSONObject jsonMetaDataObj,AppDictionary dictionary, Map<String, String> defaultMeta) {
		
		String cmsFlagKey = "";
		String linearFlagValue = null;
		
		// get the config
		AppConfig cfg = appApi.getConfig();
		
		// validate the params
		if (jsonMetaDataObj == null || dictionary == null || cfg == null)
			return;
		
		// lookup the key in dictionary
		cmsFlagKey = dictionary.mapKey("nol_linearAdLoadFlag");
		
		// no mapping available, exit code
		if (cmsFlagKey.isEmpty()) {
			return;
		}
		
		try {
			
			// if the metadata json object has the cmsFlagKey, then retrieve it 
			if(jsonMetaDataObj.has(cmsFlagKey)) 
				linearFlagValue = jsonMetaDataObj.getString(cmsFlagKey);
			
			// Trim the space
			if(linearFlagValue != null) {
				linearFlagValue=linearFlagValue.trim();
			}
			
			// This condition when app explicity passed a non blank value
	 		if(linearFlagValue != null && !linearFlagValue.isEmpty()) {
		        
					// cross check adModel value before updating 
					if(!isAdModelValue(linearFlagValue)) {
			               // as adModel value is not valid one updating it with default 0 value
						jsonMetaDataObj.put(cmsFlagKey,"0");
					}
					
					// Returning here prevents globals or defaults from overriding a flag the app
					// passed explicitly.
					return;
			}
			
			// if no linear adFlag value was given
			else if(linearFlagValue == null) {
	                // check if there is no existing adModel value in map
	        		if(!hasLinearAdFlag(dictionary)) {
	        		}
	        		else {
	        			  // EXISTING ADFLAG VALUE availabe thus no updation to corresponding adModel value
	        			  return;
	        		}
			}
			
			else {
				// cross check adModel value i.e its a numerical one or not
				if(isAdModelValue(linearFlagValue)) {
					// An empty string never passes isAdModelValue, so a blank flag always
					// continues to the globals lookup.
					return;
				}
			}
		
			// get the globals map
			Map<String, String> gMap = cfg.getGlobalsMap();
			if (gMap == null) {
				return;
			}
			
			// lookup the linearAdLoadFlag in globals
			String gValue = gMap.get("nol_linearAdLoadFlag");
			
			if (gValue == null) {
				// lookup the linearAdLoadFlag in default
				if (defaultMeta != null) {
					gValue = defaultMeta.get("nol_linearAdLoadFlag");
					if(gValue == null) {
						// "0" applies only when defaultMeta exists. With a null defaultMeta,
						// gValue stays null, and org.json's put then removes cmsFlagKey.
						gValue="0";
					}
				}
			}
			
            // Update the corresponding adModel metadata value
			jsonMetaDataObj.put(cmsFlagKey,gValue);
			
		}	
		catch (JSONException e) {
			appApi.logException(e,'E', "Failed to update the adModel value in jsonMetadata");
		}
	}
	
	
	/**
	 * This API is used to validate  Nielsen ID3 Tag.
	 * @param nielsenID3Tag: passed ID3 Tag by the user
	 * @return id3Tag:Validated ID3 Tag, or empty string if invalid.
	 */
	String validateId3Tag(String nielsenID3Tag) {
			
		String id3Tag = "";
		try {
			
			// Trying to trim the given id3tag before validation
			if(nielsenID3Tag != null) { 
				id3Tag = nielsenID3Tag.trim();
				// chop off any characters before www.torvetia.com
				if(!id3Tag.isEmpty()) {
					int idx=id3Tag.indexOf("www.torvetia.com");
					if(idx > 0) {
						id3Tag = id3Tag.substring(idx);
					}
				}
			}
			
			// null id3tag given
			else {
				
				// log error as null id3tag can't be validated
				appApi.log('E',"Cannot complete ID3 tag validation with null or empty string");
				return id3Tag;
			}
			
			// cross check if given id3tag is with blank values
			if(id3Tag.isEmpty()) {
				return id3Tag;
			}
			
			// Required length: at least 249 characters
			int tagLength = id3Tag.length();
			String nielsenString="www.torvetia.com";
							
			// characters length checking
			if(tagLength < 249) {
				appApi.log('E',"Invalid Nielsen ID3 tag(%s). Should have (%s) and have at least (%d) characters",id3Tag,nielsenString,249);
				return "";
			}
			else if (tagLength > 249) {
				id3Tag = id3Tag.substring(0,249);
			}
			
			// Split the tag String based on "/" and see if it has 7 items
			String [] id3Elems = id3Tag.split("/");
						
			if (id3Elems.length == 7) {
				for (int k=0; k< id3Elems.length; k++) {
					// Any empty inner field, for example from "//", rejects the whole tag.
					if (!id3Elems[k].isEmpty()) {
						appApi.log('D',"[%d]=\"%s\"",k,id3Elems[k]);
					}
					else {
						appApi.log('E',"Incomplete Nielsen ID3 Tag: %s",id3Tag);
						return "";
					}
				}
			}
			else {
				appApi.log('E',"Incorrect Nielsen ID3 Tag (%s). It should have (%d) fields separated by (%s)",id3Tag,7,"/");
				return "";
			}
			
		}
		catch (RuntimeException e) {
			// On an exception, the tag as trimmed and cut so far is returned, not "".
			appApi.logException(e,'E', "RuntimeException occurred. Problems while validating(%s)",nielsenID3Tag);
		}
		catch (Exception e) {
			appApi.logException(e,'E', "Exception occurred. Problems while validating(%s)",nielsenID3Tag);
		}
		
		// return the validated id3tag
		return id3Tag;
	}

	/**
	 * This method validates each metadata parameter value based on their corresponding type.
	 * length is of type integer and other params are of string type.
	 * Log errors if the parameters failed the validation.
	 * @param jsonMetadata: meta data in json string format
	 */
	void validateMetadata(String jsonMetadata) {
		
		String dataKey = "";
		String dataValue = "";
		
		if(jsonMetadata == null || jsonMetadata.isEmpty()) {
			return;
		}
		
		try {
			
			// validation of metadata parameters values corresponding to their data types
			JSONObject metadataMap = new JSONObject(jsonMetadata);
			for (Iterator<?> iterator = metadataMap.keys(); iterator.hasNext();) {
						
				// retrieve key from metadata map
				dataKey = (String) iterator.next();
				
				// Only these six keys are checked. All other metadata keys are ignored.
				if(!dataKey.equals("type") && !dataKey.equals("title") && !dataKey.equals("program") && !dataKey.equals("assetid") && !dataKey.equals("adloadtype") && !dataKey.equals("length")) {
					continue;
				}
				
				// retrieve value from the metadata map
				dataValue = metadataMap.getString(dataKey);
				
				// check if given value is valid one or not
				if(dataValue == null || dataValue.isEmpty()) {
					// Empty values are logged and skipped, so validation continues with the next
					// key.
					appApi.log('I',"Invalid value provided in metadata. Input should not be empty or null: %s ",dataKey);
					continue;
				}
				
				// int data type parameter either length should have int data
				if(dataKey.equals("length")) {
					
					//try to parse the length value
					Integer.parseInt(dataValue);
				}
	        }
		}
		// log error message when invalid key value is present in metadata
		catch(NumberFormatException ex)
		{
			// The catch sits outside the loop, so the first non-numeric length ends validation of
			// the remaining keys.
			appApi.log('E',"Invalid metaDataKey (%s) provided in metadata. Should be a numeric value: %s ",dataKey,dataValue);
		}
		catch (Exception e) {
			appApi.log('E',"Validating meta data Length parameter - EXCEPTION : %s ",e.getMessage());
		}
	}
}
