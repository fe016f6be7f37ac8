package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processor for the VRI video loop product.
 * Sends a 'loop' ping on playhead updates and an 'ended' ping on stop.
 */
class PlaybackProcessor extends ProcessorBase {

	// Local variables
	private long lastPlayhead = 0;
	private long mediaLength = 0;
	private String playheadEvent = "";
	private boolean resumePending = false;

	/**
	 * Video loop processor constructor.
	 *
	 * @param appId
	 *            Application Id
	 * @param configStore
	 *            Application configuration store
	 * @param clientQueue
	 *            Client queue
	 * @param processorQueue
	 *            Processor queue
	 * @param parentTag
	 *            Parent/creator's context
	 */
	public PlaybackProcessor(int appId, ConfigStore configStore, ClientQueue clientQueue,
								 ProcessorQueue processorQueue, SdkContext parentTag) {
		super(appId, 9, 7, configStore, clientQueue, processorQueue, parentTag);
	}

	@Override
	boolean isAdBreak() {
		// Ad types 0, 1, 2 and 6 count as ad breaks. Content (3), static (4) and radio (5) do not.
		boolean bResult = false;
		switch (adType)
		{
			case 0: // Post roll
			case 1: // Preroll
			case 2: // Midroll
			case 6: // Other ad types
				bResult = true;
				break;
		}
		
		return bResult;
	}
	
	@Override
	boolean requiresContent() {
		// Return always as false for VideoLoop
		return false;
	}

	@Override
	boolean isReady(AppEvents.ProcessData oProcessData) {
		return true;
	}

	@Override
	boolean process(AppEvents.ProcessData oProcessData) {
		boolean bResult = false;

		if (oProcessData == null) {
			Log.log('E', "Received null AppProcessorData on execute");
			return bResult;
		}
		
		if (null == dictionary) {
			Log.log('E', "(%s) There is no data dictionary object", tag);
			return bResult;
		}

		int nEvent = 18;

		try {
			nEvent = oProcessData.getEvent();

			// Only event 0 returns true. Handled events such as start, metadata, playhead and end
			// return false after they are dispatched.
			switch (nEvent) {
				case 1:
					startSession(oProcessData);
					return bResult;
				case 2:
				case 3:
				case 6:
				case 9:
				case 10:
				case 11:
				case 12:
				case 17:
					// Ignoring this call.
					return bResult;
				case 5:
					loadMetadata(oProcessData);
					return bResult;
				case 4:
					updatePlayhead(oProcessData);
					return bResult;
				case 8:
					endSession(oProcessData);
					return bResult;
				case 0:
					// Only this event reports success
					break;
				default:
					// An event outside the NAMES table is logged by its number, so the index
					// cannot throw here or again in the Exception handler below.
					Log.log('W', "(%s) Failed processing (%s)", tag, (nEvent >= 0 && nEvent < AppEvents.NAMES.length) ? AppEvents.NAMES[nEvent] : String.valueOf(nEvent));
					return bResult;
			}

			bResult = true;
		} catch (Exception ex) {
			Log.logError(22, 'E', "(%s) Failed processing (%s)", tag, AppEvents.NAMES[nEvent]);
			Log.logException(ex, 'E', "(%s) Failed processing (%s)", tag, AppEvents.NAMES[nEvent]);
		} catch (Error ex) {
			Log.logException(ex, 'E', "An unrecoverable error encountered inside AppVriVideoLoopProcessor#execute : %s ", ex.getMessage());
		}
		
		return bResult;
	}

	@Override
	String buildPing() {
		String strPing = "";
		
		if (null == dictionary) {
			Log.log('E', "(%s) Cannot prepare ping without accessing dictionary object", tag);
			return strPing;
		}

		// Check PING filter (onPingSend) to block if required
		boolean bDisabled = false;
		List<String> filterList = dictionary.getFilters("onPingSend");
		if (null != filterList) {
			// Call the processing method now
			dictionary.runFilters(filterList, null, true);

			bDisabled = dictionary.getBoolean("nol_disabled");
			if (bDisabled) {
				Log.log('W', "(%s) Upload ping disabled by onPingSend filter", tag);
			}
		}

		// Even though ping filter didn't disable, check if the App SDK is disabled
		if (dictionary.getBoolean("nol_appdisable")) {
			bDisabled = true;
			Log.log('W', "(%s) Upload ping disabled by App SDK disabled", tag);
		}		
		
		// Update the global variable that it is disabled.
		disabled = bDisabled;
		if (!disabled) {
			// Get the ping body
			String strPostBody = getPingBody();

			// Generate the ping from the body
			strPing = dictionary.generatePing(strPostBody);
			if (!strPing.isEmpty()) {
				Log.log('I', "(%s) PING generated", tag);				
			} else {
				strPing = "";
			}	
		}
		
		return strPing;
	}

	@Override
	public void close() {
		// No specific implementation
	}

	/**
	 * Starts a session based on provided play data.
	 * - parses the play data and stores it in the dictionary
	 * 
	 * @param oProcessData
	 *            Process data
	 */
	void startSession(AppEvents.ProcessData oProcessData) {
		String strPlay = "";

		if (oProcessData == null) {
			Log.log('E', "(%s) Received empty process data on start session", tag);
			return;
		}
		
		try {
			strPlay = oProcessData.getData();
			if (null == strPlay || strPlay.isEmpty()) {
				Log.log('E', "(%s) Received empty data on start session", tag);
				return;
			}
			
			if (dictionary == null) {
				Log.log('E', "(%s) Failed to start session (%s). Missing dictionary object", tag, strPlay);
				return;
			}
			
			JSONObject playObj = new JSONObject(strPlay);

			// Update dictionary with the play data.
			dictionary.storeJson(playObj);

			//Set json object to session object
			sessionData = playObj;
		} catch (JSONException je) {
			Log.log('D', "Failed parsing play JSON - " + strPlay + " - " +je.getMessage());
			Log.logException(je, 'E', "(%s) Failed to start session(%s)", tag, strPlay);
		} catch (Exception ex) {
			Log.logException(ex, 'E', "(%s) Failed to start session(%s)", tag, strPlay);
		}
	}

	/**
	 * Load content metadata.
	 * - process metadata and store in dictionary object
	 * - notify registered filters and track asset id changes
	 *
	 * @param oProcessData - process data
	 */
	void loadMetadata(AppEvents.ProcessData oProcessData) {
		String strMetadata = "";
		String strAssetId = "";
		String strType = "content";
		int nLength = 0;
		long loadDelay = 0;

		if (oProcessData == null) {
			Log.log('E', "Received empty process data on load metadata");
			return;
		}
		
		int nVidType = 8;
		// The data is parsed once here only to choose the keys; it is parsed again below after the
		// empty and dictionary checks. dictionary is used here before its null check further down.
		JSONObject metadataObject = parseJson(oProcessData.getData());
		if (metadataObject != null) {
			// Determine the video type of the provided metadata
	        String playbackType = dictionary.getKey("nol_vidtype");
	        String playbackValue = LaunchPingDetails.getString(metadataObject, playbackType);
	        nVidType = getVideoType(playbackValue);

	        // Types 7 and 8 are mapped to 3 so that the full key set is built below; 8 is also the
	        // fallback when the data does not parse.
	        if (nVidType == 7 || nVidType == 8) {
            	nVidType = 3;
            }
		}

	    // Generate keys
		List<String> metadataKeys = buildMetadataKeys(nVidType);

		// Store metadata keys in the dictionary
		storeMetadataKeys(oProcessData, metadataKeys);

		try {
			strMetadata = oProcessData.getData();
			long timeStamp = oProcessData.getTimestamp();
			
			if (null == strMetadata || strMetadata.isEmpty()) {
				Log.log('E', "Received empty data on load metadata");
				return;
			}

			if (null == dictionary) {
				Log.log('E',
						"Failed to process metadata (" + strMetadata + "). Missing data dictionary object");
				return;
			}
	        
			// Parse the metadata into JSON
			JSONObject jsonMetadata = parseJson(strMetadata);
			if (null == jsonMetadata) {
				Log.log('E', "Received invalid metadata (%s) ", strMetadata);
				return;
			}
			
			// Check to see if metadata has valid video types. If not, simply drop/ignore this metadata.
			if (!hasValidVideoType(jsonMetadata)) {
				Log.log('E', "Invalid video type detected in metadata (%s) ", strMetadata);
				return;
			}
			
			// Store the metadata to dictionary
			strMetadata = jsonMetadata.toString();
			String playbackType = dictionary.getKey("nol_vidtype");
			String playbackValue = LaunchPingDetails.getString(jsonMetadata, playbackType);
			String lengthKey = dictionary.getKey("nol_length");
			String lengthValue = LaunchPingDetails.getString(jsonMetadata, lengthKey);
			// Float.parseFloat throws NumberFormatException on a missing or non-numeric length;
			// the handler below only logs it, so the rest of metadata processing (ad type, nol_ac,
			// asset id, content/non-content handling) is skipped for that call. Duration is
			// rounded to whole seconds, e.g. 119.6 becomes 120.
			float seconds = Float.parseFloat(lengthValue);
			mediaLength = Math.round(seconds);

			handleVideoType(jsonMetadata, playbackValue);
			
			// Check if content and static types are predefined. If not, initialize them with default values
			String types = dictionary.getValue("nol_contentType");
			if (null == types || types.isEmpty()) {
				types = "radio,content";
				dictionary.setValue("nol_contentType", types);
			}
	
			String[] valueList = types.split(",");
	
			types = dictionary.getValue("nol_staticType");
			if (null == types || types.isEmpty()) {
				types = "static,text";
				dictionary.setValue("nol_staticType", types);
			}
	
			// Map the video type value to the ad type
			if (null != playbackValue && !playbackValue.isEmpty()) {
				if (playbackValue.equalsIgnoreCase("postroll"))
					adType = 0;
				else if (playbackValue.equalsIgnoreCase("midroll"))
					adType = 2;
				else if (playbackValue.equalsIgnoreCase("preroll"))
					adType = 1;
				else if (playbackValue.equalsIgnoreCase("content"))
					adType = 3;
				else if (playbackValue.equalsIgnoreCase("static"))
					adType = 4;
				else if (playbackValue.equalsIgnoreCase("radio"))
					adType = 5;
				else
					adType = 6;
			} else {
				// With no video type in the metadata, content is assumed and written back to the
				// dictionary, so later lookups see it too.
				playbackValue = "content"; // Default value
				dictionary.setValue("nol_vidtype", playbackValue);
				adType = 3;
			}
	
			// Check if the new nol_vidtype belongs to content, static or ad by checking with the content and static types
			strType = "ad";
			if (valueList.length > 0) {
				for (String value : valueList) {
					if (value.equalsIgnoreCase(playbackValue)) {
						strType = "content";
						break;
					}
				}
			}
	
			// The static-type check runs after the content check, so a value listed in both lists
			// ends up classified as static.
			valueList = types.split(",");
			if (valueList.length > 0) {
				for (String value : valueList) {
					if (value.equalsIgnoreCase(playbackValue)) {
						strType = "static";
						break;
					}
				}
			}
	
			// Store 'strType' in dictionary
			if (strType.equalsIgnoreCase("content"))
				dictionary.setValue("nol_ac", "content");
			else if (strType.equalsIgnoreCase("static"))
				dictionary.setValue("nol_ac", "static");
			else
				dictionary.setValue("nol_ac", "ad");			

			// Get the asset id cached in dictionary
			strAssetId = dictionary.getValue("nol_assetid");
			if (strAssetId == null) {
				strAssetId = "";
			}

			// Notify the app developer with either 'onCmsDetected' or 'onLoadMetadata'
			List<String> filterList = dictionary.getFilters("onCmsDetected");
			if (filterList == null) {
				// Try onLoadMetadata instead since app developer didn't register with onCmsDetected
				filterList = dictionary.getFilters("onLoadMetadata");
			}
	
			if (null != filterList) {
				// Call the processing method now
				dictionary.runFilters(filterList, null, true);
	
				// Check if this is disabled currently by filter method
				disabled = dictionary.getBoolean("nol_disabled");
				if (disabled) {
					this.assetId = strAssetId;
					return;
				}
			}			

			// Check and notify 'onAssetIdChanged' and/or 'onComplete' if assetId had changed
	        if (!strAssetId.equalsIgnoreCase(this.assetId)) {
	            // Check if dev registered for notifications of assetId change for client processing
				filterList = dictionary.getFilters("onAssetIdChanged");
	            if (null != filterList) {
	            	// Call 'onAssetIdChanged'
	                dictionary.runFilters(filterList, null, true);
	            }

	            // Check if we have to notify onComplete
				filterList = dictionary.getFilters("onComplete");
	            if (null != filterList) {
	            	// Call the processing method now
	                dictionary.runFilters(filterList, null, true);
	            }
	                
	            // Check if this is disabled currently by filter method (onAssetIdChanged or onComplete)
	            disabled = dictionary.getBoolean("nol_disabled");
	            if (disabled) {
	                this.assetId = strAssetId;
	                return; // Don't continue any further
	            }
	        }

			// Check if this is disabled currently by filter method
			if (disabled) {
				this.assetId = strAssetId;
				Log.log('I', "(%s) Product is disabled on metadata processing", tag);
				return;
			}

			if (strType.equalsIgnoreCase("content")) {
				// A new asset restarts the playhead at 0, so loop timing begins fresh for that
				// asset.
				if (strAssetId.compareToIgnoreCase(this.assetId) != 0) {
					this.assetId = strAssetId;

					// Update playhead to 0 since this is new content
					lastPlayhead = 0;
				}

				processContent(timeStamp);
			} else {
				processNonContent(timeStamp);
			}
	
			// Check nol_isContentResumed
	        String contentResumed = dictionary.getKey("nol_isContentResumed");
	        if (LaunchPingDetails.hasKey(jsonMetadata, contentResumed)) {
				String value = LaunchPingDetails.getString(jsonMetadata, contentResumed);
				if (AppUtils.isTrue(value))
					this.resumePending = true;
	        }
		} catch (NumberFormatException nfe) {
			Log.log('W', "NumberFormatException occurred --> %s ", nfe.getMessage());
		} catch (Exception ex) {
			Log.logException(ex, 'E', "(%s) Failed to load metadata(%s)", tag, strMetadata);
		}
	}

	/**
	 * Update playhead provided
	 * - send a loop ping every 60 seconds of playhead within the content length
	 * - store the new playhead value
	 *
	 * @param oProcessData - process data
	 */
	void updatePlayhead(AppEvents.ProcessData oProcessData) {
		if (oProcessData == null) {
			Log.log('E', "(%s) Received empty process data", tag);
			return;
		}
		
		long nPlayhead = 0;
		
		try {
			String strPlayhead = oProcessData.getData();
			nPlayhead = Long.parseLong(strPlayhead);

			// Check if bogus playhead detected
			if (nPlayhead < 0) {
				Log.log('W', "(%s) Negative playhead detected ! Rejecting the playhead (%d)", tag, nPlayhead);
				return;
			} else if (null == this.dictionary) {
				Log.log('E', "(%s) There is no data dictionary object", tag);
				return;
			} else if (disabled) {
				// Product is disabled. No further processing needed
				Log.log('W', "(%s) Product is disabled on playhead processing", tag);
				return;
			} else if (paused) {
				// Product is paused. No further processing needed
				Log.log('W', "(%s) Product is paused on playhead processing", tag);
				return;
			} else if (nonCmsControllers != 0) {
				// We are using non-CMS timers, so won't process PLAYHEAD
				Log.log('W', "(%s) Ignoring non-CMS timer controllers for PLAYHEAD driven controllers", tag);
				return;
			}			

			// New playhead detected - now check it (limit is one day in seconds)
			if (nPlayhead > 86400)
			{
				Log.log('W', "(%s) VOD playhead limit crossed! Rejecting the playhead (%d)", tag, nPlayhead);
				return;
			}
			else if (nPlayhead != 0 && nPlayhead % 60 == 0 && nPlayhead < mediaLength && !resumePending)
			{
				// Send loop ping
				playheadEvent = "loop";
				sendPlayheadPing(oProcessData.getTimestamp(), nPlayhead);
			}
			else if (resumePending)
			{
				resumePending = false;
			}

			// Store it
			lastPlayhead = nPlayhead;
		} catch (Exception ex) {
			Log.logException(ex, 'E', "(%s) Failed to process playhead(%d)", tag, nPlayhead);
		}
	}

	/**
	 * Generate 'end' call ping for Video Loop product.
	 *
	 * @param oProcessData - process data
	 */
	void endSession(AppEvents.ProcessData oProcessData) {
		if (oProcessData == null) {
			Log.log('E', "(%s) Received empty process data", tag);
			return;
		}
				
		// The ended ping is sent only when the last stored playhead reached the content length, so
		// stopping early sends nothing. With the default duration of 0 and no metadata loaded, any
		// stop sends it. Playhead is reset either way.
		if (lastPlayhead >= mediaLength)
		{
			// Send end ping
			playheadEvent = "ended";
			sendPlayheadPing(oProcessData.getTimestamp(), lastPlayhead);
		}

		// Reset
		lastPlayhead = 0;
	}

	/**
	 * Generate ping for video loop vri product
	 *
	 * @param nTimeStamp - time at which the original event was already created
	 * @param nPlayhead - playhead
	 */
	private void sendPlayheadPing(long nTimeStamp, long nPlayhead)
	{
		// Without a session id or dictionary, no values are stored, no ping is built and the
		// callback is not run.
		if (sessionId != null && dictionary != null)
		{
			// Generate keys
			Map<String, String> tempVRIMetadata = new HashMap<String, String>();
			tempVRIMetadata.put("nol_currPos", String.valueOf(nPlayhead));
			tempVRIMetadata.put("nol_vriEvent", playheadEvent);
			if (pingDetails != null)
			{
				// Add random value
				tempVRIMetadata.put("nol_random", pingDetails.getRandom());

				// Use opt-out values when the user opted out
				if (Log.isOptedOut())
				{
					tempVRIMetadata.put("nol_uid", "optout");
					tempVRIMetadata.put("nol_vriIDFA", "optout");
				}
				else
				{
					tempVRIMetadata.put("nol_uid", pingDetails.getUid());
					tempVRIMetadata.put("nol_vriIDFA", pingDetails.getAdId(false));
				}
			}

			// Update dictionary
			dictionary.storeValues(tempVRIMetadata);

			// Upload ping
			String strPing = buildPing();
			// buildPing returns an empty string when filters or the SDK disable the ping, so
			// nothing is uploaded in that case. The callback below still runs.
			if (!strPing.isEmpty())
			{
				// Send the ping to background processor only if sender is not null
				if (sender != null) {
					String postParams = buildPostParams(dictionary, sessionId);
					sender.upload(1, productId, 4, nTimeStamp, strPing, postParams, null);
				}
			}

			if (pingCallback != null)
			{
				pingCallback.execute();
			}
		}

		return;
	}


	/**
	 * Store metadata in the dictionary if its video type is 3.
	 */
	private void handleVideoType(JSONObject jsonMetadata, String strVidType) {
		if (dictionary != null) {
			// Metadata is stored and state may be reset only when the given video type maps to 3.
			if (getVideoType(strVidType) == 3) {
				// Reset internal state if required
				if (shouldReset(jsonMetadata)) {
					reset();
				}

				// Now, proceed to store metadata
				dictionary.storeJson(jsonMetadata);

			}
		} else {
			Log.log('E', "Failed to store metadata to dictionary due to missing data dictionary object");
		}
	}
	

	/**
	 * Helper method to generate keys based on vidType.
	 * 
	 * @param vidType - Video type
	 * @return List<String> - List of keys constructed
	 */
	private List<String> buildMetadataKeys(int vidType) {
		List<String> keys = new ArrayList<String>();

		// For video types 6 and 4 no keys are generated
		if (dictionary != null && vidType != 6 && vidType != 4)	{
			keys.add(dictionary.getKey("nol_programId"));
			keys.add(dictionary.getKey("nol_tvStationId"));
			keys.add(dictionary.getKey("nol_length"));
			keys.add(dictionary.getKey("nol_vidtype"));
			keys.add(dictionary.getKey("nol_assetid"));
			keys.add(dictionary.getKey("nol_isFullEpisode"));
			keys.add(dictionary.getKey("nol_title"));
			keys.add(dictionary.getKey("nol_airDate"));
			keys.add(dictionary.getKey("nol_adLoadType"));
			keys.add(dictionary.getKey("nol_category"));
		}

		return keys;
	}
}
