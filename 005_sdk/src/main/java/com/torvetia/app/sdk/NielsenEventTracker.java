package com.torvetia.app.sdk;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>NielsenEventTracker</code> class tracks playhead position details for
 * the current asset/content dynamically to detect any changes in content, ad or pause etc.
 * It also applies the appropriate JSON to the current asset
 * based on the current asset details.
 */
public class NielsenEventTracker extends AppSdkBase
{
    /**
     * Starts NielsenEventTracker class and API
     *
     * @param context the application context
     * @param appId JSON formatted string containing app name and channel name of the content.
     * @param appNotifier IAppNotifier instance for callbacks
     * @deprecated replaced by {@link #NielsenEventTracker(Context context, JSONObject appInfo, IAppNotifier appNotifier)}
     */
    @Deprecated
    public NielsenEventTracker(Context context, String appId, IAppNotifier appNotifier) {
        super(context, appId, appNotifier, true);
    }
    
    /**
     * Starts NielsenEventTracker class and API
     *
     * @param context the application context
     * @param appInfo JSON object containing app name and channel name of the content.
     * @param appNotifier IAppNotifier instance for callbacks
     */
    public NielsenEventTracker(Context context, JSONObject appInfo, IAppNotifier appNotifier) {
        super(context, appInfo, appNotifier, true);
    }
    
    /**
     * Reserved field for JSON event node 
     */
    public static final String TRACK_EVENT_PARAM_EVENT                = "event";
    /**
     * Reserved field for JSON type node
     */
    public static final String TRACK_EVENT_PARAM_TYPE                 = "type";
    /**
     * Reserved field for JSON metadata node
     */
    public static final String TRACK_EVENT_PARAM_METADATA             = "metadata";
    /**
     * Reserved field for JSON playheadPosition node
     */
    public static final String TRACK_EVENT_PARAM_PLAYHEADPOSITION     = "playheadPosition";
    /**
     * Reserved field for JSON optOut node
     */
    public static final String TRACK_EVENT_PARAM_OPTOUT               = "optout";
    /**
     * Reserved field for JSON ottData node
     */
    public static final String TRACK_EVENT_PARAM_OTTDATA              = "ottData";
    /**
     * Reserved field for JSON id3Data node
     */
    public static final String TRACK_EVENT_PARAM_ID3DATA              = "id3Data";
    
    /**
     * Reserved field for playhead event
     */
    public static final String TRACK_EVENT_PARAM_EVENT_PLAYHEAD       = "playhead";
    /**
     * Reserved field for pause event
     */
    public static final String TRACK_EVENT_PARAM_EVENT_PAUSE          = "pause";
    /**
     * Reserved field for complete event
     */
    public static final String TRACK_EVENT_PARAM_EVENT_COMPLETE       = "complete";
    /**
     * Reserved field for adStop event
     */
    public static final String TRACK_EVENT_PARAM_EVENT_ADSTOP         = "adStop";
    
    /**
     * Reserved field for content type
     */
    public static final String TRACK_EVENT_PARAM_TYPE_CONTENT         = "content";
    /**
     * Reserved field for ad type
     */
    public static final String TRACK_EVENT_PARAM_TYPE_AD              = "ad";
    /**
     * Reserved field for static type
     */
    public static final String TRACK_EVENT_PARAM_TYPE_STATIC          = "static";
    
    /**
     * Reserved field for content metadata
     */
    public static final String TRACK_EVENT_PARAM_METADATA_CONTENT     = "content";
    /**
     * Reserved field for ad metadata
     */
    public static final String TRACK_EVENT_PARAM_METADATA_AD          = "ad";
    /**
     * Reserved field for static metadata
     */
    public static final String TRACK_EVENT_PARAM_METADATA_STATIC      = "static";
    
    // playhead tracking states
    private static final int STATE_IDLE      = 0, STATE_CONTENT    = 1, STATE_AD   = 2, STATE_PAUSED  = 3, STATE_COMPLETED = 4;
    /**
     * The state drives which handler runs. It only changes inside the handlers and in
     * ACTION_RESET, never on rejected payloads.
     */
    private int state = STATE_IDLE;
    
    // List of actions that can be taken
    private static final int ACTION_CONTINUE = 1,  ACTION_SKIP = 2,     ACTION_STOP_OR_END = 3, ACTION_HOLD  = 4,   ACTION_STOP = 5;
    private static final int ACTION_END      = 6,  ACTION_LOAD_METADATA = 7,     ACTION_RESET = 8,   ACTION_SEND_ID3  = 9, ACTION_PLAY = 10;
    
    private static final int TYPE_POSTROLL = 0, TYPE_PREROLL = 1, TYPE_MIDROLL = 2, TYPE_CONTENT = 3;
    private static final String PREROLL_TYPE_VALUE = "preroll", MIDROLL_TYPE_VALUE = "midroll", POSTROLL_TYPE_VALUE = "postroll";
    
    // Json utility
    private JsonUtil jsonUtil = null;
    
    // Last received metadata
    private JSONObject lastContentMetadata;
    /**
     * This may alias adMetadata. ACTION_RESET empties it in place, which also empties that shared
     * object.
     */
    private JSONObject lastAdMetadata;
    /**
     * This is a shared empty object passed to every play call, so it must not be modified.
     */
    private JSONObject emptyMetadata = new JSONObject();
    
    // Current event
    private JSONObject currentEvent;
    
    // Current metadata
    private JSONObject currentMetadata;
    
    // Content-related fields
    private JSONObject contentMetadata;
    
    // Ad-related fields
    private JSONObject adMetadata;
    
    // Static-related fields
    private JSONObject staticMetadata;
    
    // Other fields
    private String playheadPosition;
    /**
     * Both fields are overwritten from each accepted payload and may be null when the key is
     * absent.
     */
    private String id3Data;
    
    // Flag for adstop
    private boolean adStopPending = false;
    
    // Flag for ad
    private boolean adEnabled = true;
    
    /**
     *  Reports user event and/or media playhead position for the currently loaded media asset.
     *  <p/>
     *  The parameter should reference a JSONObject that contains an {@code event} key.
     *  The {@code event} key references the type of event that is to be reported, where valid event values are:
     *  <pre>{@code
     *      playhead  - reports the playhead position and metadata of the current asset
     *      pause     - stop playhead reporting
     *      complete  - signals that playback is complete
     *      adStop    - signals that the current ad has stopped
     *    }
     *  </pre>
     *  Below is an example JSONObject, showing how arguments to this API method may be passed:
     *  <pre>{@code 
     *      JSONObject data = new JSONObject();
     *      try
     *      {
     *          data.put("event", "playhead");              // event: playhead, pause, complete or adStop
     *          data.put("playheadPosition", "5000");       // playhead position
     *          data.put("optout", "y");                    // optout parameter
     *      } 
     *      catch(JSONException e)
     *      {
     *          log('E', "Exception occurred putting JSON object data in trackEvent API. Exception Message : %s ", e.getMessage());
     *      }
     *      trackEvent(data);   
     *  }</pre>
     *
     * @param data    JSONObject containing event and optionally type, metadata, playheadPosition, id3Data, optout and ottData parameters
     */
    @SuppressWarnings("unused")
	public void trackEvent(JSONObject data) {
    	if (data != null && getAppApi() != null)
    	{
    		// Reset flag
    		adEnabled = true;
    		
    		// Log tracking event request in Appcat
    		AppCatLogger catLog = getAppCatApiLogger();
    		if (catLog != null) catLog.logApiCall("trackEvent", data);
    		
    		getAppApi().log('I', "trackEvent Called: %s ", data.toString());
    		
    		// Cache json utility
    		jsonUtil = getAppApi().getJsonUtil();
    		
    		if (jsonUtil != null)
    		{
	    		// Retrieve event value
	    		String event = jsonUtil.getString(data, TRACK_EVENT_PARAM_EVENT);
	    		int type = getTypeCode(jsonUtil.getString(data, TRACK_EVENT_PARAM_TYPE));
	    		
	    		// Add dummy type param if event is playhead and type is invalid
	    		if (event != null && !event.isEmpty() && event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD) && (type == 8 || type == 7))
	    		try {
	    			data.put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
	    			getAppApi().log('W', "No video type passed or video type value is empty or it's invalid ! SDK will consider the video type as content.", new Object[]{});
	    		} catch (Exception e) {
	    			getAppApi().logException(e, 'E', "Exception occurred while inserting default type in JSON data.", new Object[]{});
	    		}
	    		
	    		// Retrieve optout value
	    		String optout = jsonUtil.getString(data, TRACK_EVENT_PARAM_OPTOUT);
	    		// An opt-out value is applied even when the event itself is later rejected.
	    		if (optout != null && !optout.isEmpty())
	    		{
	    			// Set user opt out
	    			userOptOut(optout);
	    		}
	    		
	    		// Retrieve ottData value
	    		JSONObject ottData = jsonUtil.getJSONObject(data,TRACK_EVENT_PARAM_OTTDATA);
	    		// OTT data is likewise applied before the event is validated, so it takes effect
	    		// regardless of the event's outcome.
	    		if (ottData != null && ottData.length() != 0)
	    		{
	    			// Update ott data
	    			updateOTT(ottData);
	    		}
	    		
	    		// Proceed with processing if event value exists & payload is valid after calibration
	    		if (event != null && !event.isEmpty() && isPayloadValid(data)) {
	    			// Add current event data
	    			currentEvent = data;
	    			
	    			// Add playhead position and id3 data
	    			playheadPosition = jsonUtil.getString(currentEvent, TRACK_EVENT_PARAM_PLAYHEADPOSITION);
	    			id3Data = jsonUtil.getString(currentEvent, TRACK_EVENT_PARAM_ID3DATA);
	    			
	    			// Check for ID3 only messages
	    			if (needsId3Update()) {
	    				sendPlayheadId3(event);
	    				return;
	    			}
	    				
	    			// Process according to state
	    			switch(state) {
	    				case STATE_IDLE: handleIdleState(event); break;
	    				case STATE_CONTENT: handleContentState(event); break;
	    				case STATE_AD: handleAdState(event); break;
	    				case STATE_PAUSED: handlePausedState(event); break;
	    				case STATE_COMPLETED: handleCompletedState(event); break;
	    			}
	    		}
	    		else
	    		{
	    			getAppApi().log('W',"Unable to process trackEvent api call.", new Object[]{});
	    		}
    		}
    	}
    }
    
    /**
     * Update the metadata values if they are not passed in the trackEvent JSON string payload
     * based on the current asset details to avoid redundant operations
     * @param json the trackEvent payload
     * @return true if valid, false if invalid
     */
	private boolean isPayloadValid(JSONObject json) {
		try {
			// With nothing to check, the payload is treated as valid. Any exception caught below
			// also falls through to return true, so only the two explicit false returns reject a
			// payload.
			if (json == null || jsonUtil == null) return true;

			// Retrieve event value
			String event = jsonUtil.getString(json, TRACK_EVENT_PARAM_EVENT);
			// Control events carry no type or metadata to calibrate, so they are accepted as they
			// are.
			if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)
			 || event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE)
			 || event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_ADSTOP)) return true;
			
			// Retrieve type and metadata
			String type = jsonUtil.getString(json, TRACK_EVENT_PARAM_TYPE);
    		JSONObject metadata = jsonUtil.getJSONObject(json, TRACK_EVENT_PARAM_METADATA);

    		// Retrieve metadata children
    		JSONObject content = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
    		JSONObject ad = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
    		JSONObject staticData = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);

    		// Check type
    		if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT))
    		{
    			// Check conditions for content data
    			if (content != null && content.length() > 0)
    			{
    				// Check for content type
    				if (getTypeCode(jsonUtil.getString(content, TRACK_EVENT_PARAM_TYPE)) != 3)
    				{
    					// The type field inside the content metadata is overwritten with "content"
    					// whenever it is missing or is anything other than content.
    					jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
    				}
    				
    				return true;
    			}
    			else
    			{
    				// Check if value passed in is valid
    				String id3 = jsonUtil.getString(json, TRACK_EVENT_PARAM_ID3DATA);
    				// A content event without content metadata is valid only if it carries ID3
    				// data. The tracker then reuses the previously loaded content.
    				if (id3 == null || id3.isEmpty()) return false;
    				return true;
    			}
    		}
    		else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD))
    		{
    			if (ad != null && ad.length() > 0)
    			{
    				int adType = getTypeCode(jsonUtil.getString(ad, TRACK_EVENT_PARAM_TYPE));
    				// On the getTypeCode scale, 1, 2 and 0 are preroll, midroll and postroll. Any
    				// other ad type disables ad handling for this call through adEnabled, while
    				// the payload is still accepted so the playhead keeps flowing.
    				if (adType != 1 && adType != 2 && adType != 0)
    				{
    					// Set ad flag to false
    					adEnabled = false;
    					
    					getAppApi().log('W', "Unable to process the ad metadata in the trackEvent api call as the passed type is invalid.", new Object[]{});
    					return true;
    				}

    				if (content != null)
    				{
    					if (content.length() > 0)
    					{
    						if (getTypeCode(jsonUtil.getString(content, TRACK_EVENT_PARAM_TYPE)) != 3)
    							jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
    					}
    					else
    					{
    						// Reuse the last content metadata while the ad is unchanged
    						if (lastContentMetadata != null && lastAdMetadata != null && !jsonUtil.isDifferent(lastAdMetadata, ad))
    						jsonUtil.getJSONObject(json, TRACK_EVENT_PARAM_METADATA).put(TRACK_EVENT_PARAM_METADATA_CONTENT, lastContentMetadata);
    					}
    				}
    			}
    		}
    		else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
    		{
    			if (staticData != null && staticData.length() > 0)
    			{
    				// Check for static type
    				if (getTypeCode(jsonUtil.getString(staticData, TRACK_EVENT_PARAM_TYPE)) != 4)
    					jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_STATIC);
    			}
    			else
    			{
    				// Static type without static metadata is invalid
    				return false;
    			}
    		}
		} catch (JSONException e) {
			getAppApi().logException(e, 'E', "JSONException occurred while calibrating the trackEvent Json payload. EXCEPTION : %s ", e.getMessage());
		} catch (Exception e) {
			getAppApi().logException(e, 'E', "Exception occurred while calibrating the trackEvent Json payload. EXCEPTION : %s ", e.getMessage());
		}

		return true;
	}

    /**
     * Checks whether the event only carries ID3 data for absent or unchanged content metadata
     */
	private boolean needsId3Update() {
		// Returns true only when ID3 data is present and the content metadata is absent, or is
		// identical to the last loaded content once the new keys are merged over it. For example,
		// if last is {a:1,b:2} and new is {b:2}, the merge equals last and the call is ID3 only.
		// If new is {b:3}, the merge differs and the full state handling runs.
		if (jsonUtil != null) {
			// Get current metadata
			JSONObject metadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
			JSONObject contentData = jsonUtil.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
			
			if (id3Data != null && !id3Data.isEmpty()) {
				
				// Check current content
				if (contentData == null) return true;

				// Merge with existing metadata
				contentData = mergeMetadata(lastContentMetadata, contentData);

				// Check for an update in metadata
				return !jsonUtil.isDifferent(lastContentMetadata, contentData);

			}
		}
		return false;
	}
    
    /**
     * Takes an action based on input
     */
	void runAction(int action, boolean stopCurrent, boolean sendPlayCall, boolean updateLastAd, boolean updateLastContent) {
		try {
			switch (action) {

			// The cases from here down to ACTION_HOLD deliberately fall through, so each entry
			// point runs every later step as well. STOP_OR_END stops or ends, then may play, load
			// content and load the ad, then updates the playhead. CONTINUE skips the stop or end
			// step, SKIP only loads the ad and updates the playhead, and HOLD only updates the
			// playhead.
			case ACTION_STOP_OR_END:
				// With stopCurrent set, stop() is skipped once if adStopPending is true, and the
				// flag is always cleared afterwards, so a pending hold suppresses exactly one
				// stop.
				if (stopCurrent) {
					if (!adStopPending) stop();
					adStopPending = false;
				} else {
					end();
				}
				// fall through

			case ACTION_CONTINUE:
				if (sendPlayCall) {
					play(emptyMetadata);
				}
				if (updateLastContent) {
					loadMetadata(contentMetadata);
					// The reference is kept rather than a copy, so later comparisons against
					// lastContentMetadata see the same object that was loaded.
					lastContentMetadata = contentMetadata;
				}
				// fall through
				
			case ACTION_SKIP:
				if (updateLastAd) {
					loadMetadata(adMetadata);
					lastAdMetadata = adMetadata;
				}
				// fall through

			case ACTION_HOLD:
				if (playheadPosition != null && !playheadPosition.isEmpty()) {
					// A playhead value that is not a decimal long throws NumberFormatException
					// here. The catch below logs it, so no playhead is set for this call.
					setPlayheadPosition(Long.parseLong(playheadPosition));
				}
				break;

			case ACTION_STOP:
				stop();
				break;

			case ACTION_END:
				end();
				break;
				
			case ACTION_LOAD_METADATA:
				loadMetadata(staticMetadata);
				break;

			case ACTION_RESET:
				if (getAppApi() != null) {
					getAppApi().onAdStop();
				}

				// Completed after a postroll ad, paused otherwise
				state = getAdType(lastAdMetadata) == 3 ? STATE_COMPLETED : STATE_PAUSED;
				
				// The ad metadata is emptied in place rather than set to null, so every holder of
				// the same object, including adMetadata when it was assigned from it, also sees an
				// empty object. Each pass removes the first key from a fresh key iterator until
				// length() reaches 0.
				if (lastAdMetadata != null) {
					Iterator<?> keys = lastAdMetadata.keys();
					while (keys.hasNext() && lastAdMetadata.length() > 0) {
						lastAdMetadata.remove((String) lastAdMetadata.keys().next());
					}
				}
				break;
				
			case ACTION_SEND_ID3:
				if (id3Data != null && !id3Data.isEmpty()) {
					sendID3(id3Data);
				}
				break;
				
			case ACTION_PLAY:
				play(emptyMetadata);
				break;
			}
		} catch (Exception e) {
			if (getAppApi() != null) {
				getAppApi().logException(e, 'E',"Exception occurred while handling track event idle state", new Object[]{});
			}
		}
	}
    
    /**
     * Handles an idle state for playhead event
     */
    private void handleIdleState(String event) {
    	
    	try {
    		// Retrieve type
    		String type = jsonUtil.getString(currentEvent, TRACK_EVENT_PARAM_TYPE);
    		
    		if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
			{
				// Check type
				if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT))
				{
					// A playhead event with neither a position nor ID3 data is ignored, and the
					// state stays idle.
					if (((playheadPosition != null && !playheadPosition.isEmpty() || (id3Data != null && !id3Data.isEmpty()))))
					{
						// Set metadata
						currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);

						// Start content
						runAction(ACTION_PLAY, false, false, false, false);
							
						// Continue content if metadata exists
						if (contentMetadata != null && contentMetadata.length() != 0)
						{
							runAction(ACTION_CONTINUE, false, false, false, true);
						}
						
						// Process ID3 message
						runAction(ACTION_SEND_ID3, false, false, false, false);

						// Update state
						state = STATE_CONTENT;
					}
				}
				// Check type
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD))
				{
					if (((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
					{
						// Set metadata
						currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
						adMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_AD);

						// Start content
						runAction(ACTION_PLAY, false, false, false, false);
						
						// Allow content & ad playback if metadata exists
						if (contentMetadata != null && contentMetadata.length() != 0
								&& (adMetadata != null && adMetadata.length() != 0)
								&& adEnabled)
						{
							// Content and ad are loaded only when both are non-empty and the ad
							// type was valid. The state still becomes AD otherwise, so the next
							// event is judged from the ad state.
							runAction(ACTION_CONTINUE, false, false, true, true);
						}
						
						// Process ID3 message
						runAction(ACTION_SEND_ID3, false, false, false, false);

						// Update state
						state = STATE_AD;
					}
				}
				// Check type
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					// Set metadata
					currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
					// The static object is read with the type constant as key, which has the same
					// value "static" as the metadata key.
					staticMetadata = jsonUtil.getJSONObject(currentMetadata,TRACK_EVENT_PARAM_TYPE_STATIC);

					if (staticMetadata != null && staticMetadata.length() != 0)
					{
						// Load static metadata
						runAction(ACTION_LOAD_METADATA, false, false, false, true);
					}
				}
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE))
			{
				// Stop processing
				runAction(ACTION_STOP, false, false, false, true);
				
				// Update state to paused
				state = STATE_PAUSED;
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
			{
				// End processing
				runAction(ACTION_END, false, false, false, true);

				// Update state
				state = STATE_COMPLETED;
			}
		} catch (RuntimeException re) {
			if (getAppApi() != null) {
				getAppApi().logException(re, 'E',"RuntimeException occured while handling track event idle state", new Object[]{});
			}
		} catch (Exception e) {
			if (getAppApi() != null) {
				getAppApi().logException(e, 'E',"Exception occured while handling track event idle state", new Object[]{});
			}
		}
    }
    
    /**
     * Handles a content state for playhead event
     */
    void handleContentState(String event) {
    	try {
    		// Retrieve type
    		String type = jsonUtil.getString(currentEvent, TRACK_EVENT_PARAM_TYPE);
    		
    		if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
			{
    			String metadataName = getAssetId();
    			
				// Check type
				if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT))
				{
					if (((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
					{
						// Set metadata
						currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
						
						// With known content and no new content object, only the playhead moves
						// and the loaded metadata is kept.
						if (lastContentMetadata != null && lastContentMetadata.length() != 0 && (contentMetadata == null || contentMetadata.length() == 0))
						{
							// Only update the playhead position
							runAction(ACTION_HOLD, false, false, false, false);
						}
						else if (contentMetadata != null && contentMetadata.length() != 0)
						{
							// Determine if content or ad metadata
							String previousMetadataName = jsonUtil.getString(lastContentMetadata, metadataName);
							String currentMetadataName = jsonUtil.getString(contentMetadata, metadataName);
							
							if (lastContentMetadata != null && lastContentMetadata.length() != 0)
							{
								if (!jsonUtil.isDifferent(lastContentMetadata, contentMetadata))
								{
									// Metadata unchanged, only update the playhead position
									runAction(ACTION_HOLD, false, false, false, false);
								}
								else if (lastContentMetadata.length() != 0 && (previousMetadataName.equals(currentMetadataName) || previousMetadataName.isEmpty() || currentMetadataName.isEmpty()))
								{
									// Update metadata if required
									if (previousMetadataName.equals(currentMetadataName) || currentMetadataName.isEmpty()) { 
										// Replace metadata references with existing payload
										contentMetadata = mergeMetadata(lastContentMetadata, contentMetadata);
										runAction(ACTION_CONTINUE, false, false, false, true);
									}
								}
								else
								{
									// Send play message before calling continue to process new content
									runAction(ACTION_CONTINUE, false, true, false, true);
								}
							}
							else
							{
								// Continue content playback without sending play message as its already been started
								runAction(ACTION_CONTINUE, false, false, false, true);
							}
						}

						// Process ID3 message
						runAction(ACTION_SEND_ID3, false, false, false, false);
					}
				}
				// Check type
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD))
				{
					if (((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
					{
						// Set metadata
						currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
						adMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_AD);
						
						if (adMetadata != null && adMetadata.length() != 0 && adEnabled)
						{
							if (contentMetadata == null || contentMetadata.length() == 0)
							{
								// Fallback to existing metadata if available
								if (lastContentMetadata != null) contentMetadata = lastContentMetadata;
							}
							
							if (contentMetadata != null && contentMetadata.length() != 0)
							{
								// Determine if content or ad metadata
								String previousMetadataName = jsonUtil.getString(lastContentMetadata, metadataName);
								String currentMetadataName = jsonUtil.getString(contentMetadata, metadataName);
								
								if (lastContentMetadata == null)
								{
									// Process content and ad
									runAction(ACTION_CONTINUE, false, false, true, true);
								}
								else if (!jsonUtil.isDifferent(lastContentMetadata, contentMetadata))
								{
									// Postroll is code 3 on the getAdType scale. The content is
									// ended first and the ad is then loaded without reloading the
									// content.
									if (getAdType(adMetadata) == 3)
									{
										// End current content before the postroll ad
										runAction(ACTION_END, false, false, false, false);
										runAction(ACTION_CONTINUE, false, false, true, false);
									}
									else
									{
										// Process ad directly without ending current content
										runAction(ACTION_SKIP, false, false, true, false);
									}
								}
								else if (lastContentMetadata.length() != 0 && (previousMetadataName.equals(currentMetadataName) || previousMetadataName.isEmpty() || currentMetadataName.isEmpty()))
								{
									if (getAdType(adMetadata) == 3)
									{
										// End current content before the postroll ad
										runAction(ACTION_END, false, false, false, false);
									}
									// Process content and ad metadata
									runAction(ACTION_CONTINUE, false, false, true, true);
								}
								else
								{
									if (getAdType(adMetadata) == 3)
									{
										// End current content before the postroll ad
										runAction(ACTION_END, false, false, false, false);
									}
									
									// Send play message before calling continue to process ad
									runAction(ACTION_CONTINUE, false, true, true, true);
								}
							}
						}

						// Process ID3 message
						runAction(ACTION_SEND_ID3, false, false, false, false);
					
						// Update state
						state = STATE_AD;
					}
				}
				// Check type
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					// Set metadata
					currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
					staticMetadata = jsonUtil.getJSONObject(currentMetadata,TRACK_EVENT_PARAM_TYPE_STATIC);

					if (staticMetadata != null && staticMetadata.length() != 0)
					{
						// Load static metadata
						runAction(ACTION_LOAD_METADATA, false, false, false, true);
					}
				}
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE))
			{
				// Stop processing
				runAction(ACTION_STOP, false, false, false, true);
				
				// Update state
				state = STATE_PAUSED;
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
			{
				// End processing
				runAction(ACTION_END, false, false, false, true);

				// Update state
				state = STATE_COMPLETED;
			}
		} catch (RuntimeException re) {
			if (getAppApi() != null) {
				getAppApi().logException(re, 'E',"RuntimeException occurred while handling track event content state", new Object[]{});
			}
		} catch (Exception e) {
			if (getAppApi() != null) {
				getAppApi().logException(e, 'E',"Exception occurred while handling track event content state", new Object[]{});
			}
		}
    }
    
    /**
     * Handles an ad state for playhead event
     */
    void handleAdState(String event) {
    	try {
    		// Retrieve type
    		String type = jsonUtil.getString(currentEvent, TRACK_EVENT_PARAM_TYPE);
    		
    		if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
			{
    			String metadataName = getAssetId();
    			
				// Check type
				if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT))
				{
					if (((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
					{
						// Set metadata
						currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
						
						// Determine if content or ad metadata
						String previousMetadataName = jsonUtil.getString(lastContentMetadata, metadataName);
						String currentMetadataName = jsonUtil.getString(contentMetadata, metadataName);
						
						if (contentMetadata != null && contentMetadata.length() != 0)
						{
							if (lastContentMetadata == null)
							{
								// Process content metadata
								runAction(ACTION_CONTINUE, false, false, false, true);
							}
							else if (!jsonUtil.isDifferent(lastContentMetadata, contentMetadata))
							{
								// With unchanged content, an empty current asset id means no
								// action except ID3. After a postroll the session is stopped,
								// restarted with play and the content reloaded. Otherwise the
								// content is simply reloaded.
								if (!currentMetadataName.isEmpty())
								{
									if (getAdType(lastAdMetadata) == 3)
									{
										// Reset processing as new content is waiting to be processed
										adStopPending = false;
										runAction(ACTION_STOP_OR_END, true, true, false, true);
									}
									else
									{
										// Process new content
										runAction(ACTION_CONTINUE, false, false, false, true);
									}
								}
							}
							else if (lastContentMetadata.length() != 0 && previousMetadataName.equals(currentMetadataName))
							{
								if (!currentMetadataName.isEmpty())
								{
									if (getAdType(lastAdMetadata) == 3)
									{
										// Reset processing as new content is waiting to be processed
										adStopPending = false;
										runAction(ACTION_STOP_OR_END, true, true, false, true);
									}
									else
									{
										// Process new content
										runAction(ACTION_CONTINUE, false, false, false, true);
									}
								}
							}
							else
							{
								if (!currentMetadataName.isEmpty())
								{
									if (getAdType(lastAdMetadata) == 3)
									{
										// Reset processing as new content is waiting to be processed
										adStopPending = false;
										runAction(ACTION_STOP_OR_END, true, true, false, true);
									}
									else
									{
										// Continue new content and send play message
										runAction(ACTION_STOP_OR_END, false, true, false, true);
									}
								}
							}
						}
						else if (lastContentMetadata != null && lastContentMetadata.length() != 0)
						{
							if (!previousMetadataName.isEmpty())
							{
								// Replace metadata references with existing payload
								contentMetadata = mergeMetadata(lastContentMetadata, contentMetadata);
								// A continue is issued only when the merged metadata differs from
								// what is loaded.
								boolean notSame = jsonUtil.isDifferent(contentMetadata, lastContentMetadata);
								if (notSame) runAction(ACTION_CONTINUE, false, false, false, true);
							}
						}

						// Process ID3 message
						runAction(ACTION_SEND_ID3, false, false, false, false);

						// Update state
						state = STATE_CONTENT;
					}
				}
				// Check type
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD))
				{
					if (((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
					{
						// Set metadata
						currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
						adMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_AD);
						
						if (adMetadata != null && adMetadata.length() != 0 && adEnabled)
						{
							if (contentMetadata == null || contentMetadata.length() == 0)
							{
								// Fallback to existing content metadata if available
								if (lastContentMetadata != null) contentMetadata = lastContentMetadata;
							}
							
							if (contentMetadata != null && contentMetadata.length() != 0)
							{
								// Determine if content or ad metadata
								String previousMetadataName = jsonUtil.getString(lastContentMetadata, metadataName);
								String currentMetadataName = jsonUtil.getString(contentMetadata, metadataName);
								
								// Both previous content and a previous ad are needed to decide
								// between hold, a new ad or new content. Without them, content and
								// ad are loaded fresh.
								if (lastContentMetadata != null && lastAdMetadata != null)
								{
									// Content and ad unchanged, only update the playhead position
									if (!jsonUtil.isDifferent(lastContentMetadata, contentMetadata) && !jsonUtil.isDifferent(lastAdMetadata, adMetadata))
									{
										// Both are unchanged, so only the playhead moves. The last
										// flag is irrelevant because HOLD does not load metadata.
										runAction(ACTION_HOLD, false, false, false, true);
									}
									// Content unchanged but a new ad
									else if (!jsonUtil.isDifferent(lastContentMetadata, contentMetadata) && jsonUtil.isDifferent(lastAdMetadata, adMetadata))
									{
										if (getAdType(adMetadata) == 3)
										{
											// Stop current ad and process new ad directly
											runAction(ACTION_STOP, false, false, false, false);
											runAction(ACTION_STOP_OR_END, false, false, true, false);
										}
										else
										{
											// For a new preroll or midroll, the current ad is
											// stopped unless a hold is pending, and then the new
											// ad is loaded.
											runAction(ACTION_STOP_OR_END, true, false, true, false);
										}
									}
									else if (lastContentMetadata.length() != 0 && (previousMetadataName.equals(currentMetadataName) || previousMetadataName.isEmpty() || currentMetadataName.isEmpty()))
									{
										// Set flag to hold processing
										adStopPending = true;
										runAction(ACTION_STOP_OR_END, true, false, true, true);
									}
									else
									{
										// A different asset: the session is ended, play is sent,
										// and both content and ad are loaded.
										runAction(ACTION_STOP_OR_END, false, true, true, true);
									}
								}
								else
								{
									// Process content and ad
									runAction(ACTION_CONTINUE, false, false, true, true);
								}
							}
						}

						// Process ID3 message
						runAction(ACTION_SEND_ID3, false, false, false, false);
					}
				}
				// Check type
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					// Set metadata
					currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
					staticMetadata = jsonUtil.getJSONObject(currentMetadata,TRACK_EVENT_PARAM_TYPE_STATIC);

					if (staticMetadata != null && staticMetadata.length() != 0)
					{
						// Load static metadata
						runAction(ACTION_LOAD_METADATA, false, false, false, true);
					}
				}
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE))
			{
				// Stop processing
				runAction(ACTION_STOP, false, false, false, true);
				
				// Update state to paused
				state = STATE_PAUSED;
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
			{
				// End processing
				runAction(ACTION_END, false, false, false, true);

				// Update state
				state = STATE_COMPLETED;
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_ADSTOP))
			{
				// Reset ad details
				runAction(ACTION_RESET,false, false, false, false);
			}
		} catch (RuntimeException re) {
			if (getAppApi() != null) {
				getAppApi().logException(re, 'E',"RuntimeException occurred while handling track event ad state", new Object[]{});
			}
		} catch (Exception e) {
			if (getAppApi() != null) {
				getAppApi().logException(e, 'E',"Exception occurred while handling track event ad state", new Object[]{});
			}
		}
    }
    
    /**
     * Handles a complete state for playhead event
     */
    private void handleCompletedState(String event) {
    	try {
    		// Retrieve type
    		String type = jsonUtil.getString(currentEvent, TRACK_EVENT_PARAM_TYPE);
    		
    		if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
			{
    			String metadataName = getAssetId();
    			
				if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT))
				{
					if (((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
					{
						// Set metadata
						currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
						
						// Play content from the start
						runAction(ACTION_PLAY, false, false, false, false);
							
						// Continue content if metadata exists
						if (contentMetadata != null && contentMetadata.length() != 0)
						{
							runAction(ACTION_CONTINUE, false, false, false, true);
						}

						// Process ID3 message
						runAction(ACTION_SEND_ID3, false, false, false, false);

						// Update state
						state = STATE_CONTENT;
					}
				}
				// Check type
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD))
				{
					if (((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
					{
						// Set metadata
						currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
						adMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_AD);
						
						if (adMetadata != null && adMetadata.length() != 0)
						{
							// Determine if stop or continue
							if (lastContentMetadata != null && adEnabled)
							{
								if (contentMetadata == null || contentMetadata.length() == 0)
								{
									contentMetadata = lastContentMetadata;
								}
								
								if (contentMetadata != null && contentMetadata.length() != 0)
								{
									// Determine if content or ad metadata
									String previousMetadataName = jsonUtil.getString(lastContentMetadata, metadataName);
									String currentMetadataName = jsonUtil.getString(contentMetadata, metadataName);
									
									if (!jsonUtil.isDifferent(lastContentMetadata, contentMetadata))
									{
										// With unchanged content, a non-postroll ad restarts with
										// play. A postroll is loaded only if it differs from the
										// last ad or no ad was loaded yet, which avoids resending
										// the same postroll.
										if (getAdType(adMetadata) != 3)
										{
											// Send play message and process content and ad
											runAction(ACTION_CONTINUE, false, true, true, true);
										}
										else
										{
											if (lastAdMetadata != null)
											{
												if (jsonUtil.isDifferent(adMetadata, lastAdMetadata)) { 
													runAction(ACTION_SKIP, false, false, true, true);
												}
											}
											else
											{
												runAction(ACTION_SKIP, false, false, true, true);
											}
										}
									}
									else if (!previousMetadataName.equals(currentMetadataName) && !previousMetadataName.isEmpty() && !currentMetadataName.isEmpty())
									{
										// Send play message and process new content and ad
										runAction(ACTION_CONTINUE, false, true, true, true);
									}
									else
									{
										// Process directly without play
										runAction(ACTION_CONTINUE, false, false, true, true);
									}
								}
							}
						}

						// Process ID3 message
						runAction(ACTION_SEND_ID3, false, false, false, false);

						// Update state
						state = STATE_AD;
					}
				}
				// Check type
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					// Set metadata
					currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
					staticMetadata = jsonUtil.getJSONObject(currentMetadata,TRACK_EVENT_PARAM_TYPE_STATIC);

					if (staticMetadata != null && staticMetadata.length() != 0)
					{
						// Load static metadata
						runAction(ACTION_LOAD_METADATA, false, false, false, true);
					}
				}
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE))
			{
				// Stop processing
				runAction(ACTION_STOP, false, false, false, true);
				
				// Update state to paused
				state = STATE_PAUSED;
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
			{
				// End processing
				runAction(ACTION_END, false, false, false, true);

				// Update state
				state = STATE_COMPLETED;
			}
		} catch (RuntimeException re) {
			if (getAppApi() != null) {
				getAppApi().logException(re, 'E',"RuntimeException occurred while handling track event completed state", new Object[]{});
			}
		} catch (Exception e) {
			if (getAppApi() != null) {
				getAppApi().logException(e, 'E',"Exception occurred while handling track event completed state", new Object[]{});
			}
		}
    }
    
    /**
     * Handles a paused state for playhead event
     */
    void handlePausedState(String event) {
    	try {
    		// Retrieve type
    		String type = jsonUtil.getString(currentEvent, TRACK_EVENT_PARAM_TYPE);
    		
    		if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
			{
    			String metadataName = getAssetId();
    			
				// Check type
				if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT))
				{
					if (((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
					{
						// Set metadata
						currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
					
						if (contentMetadata != null && contentMetadata.length() != 0)
						{
							// Determine if content or ad metadata
							String previousMetadataName = jsonUtil.getString(lastContentMetadata, metadataName);
							String currentMetadataName = jsonUtil.getString(contentMetadata, metadataName);
							
							if (lastContentMetadata == null)
							{
								// Process content metadata
								runAction(ACTION_CONTINUE, false, false, false, true);
							}
							else if (!jsonUtil.isDifferent(lastContentMetadata, contentMetadata))
							{
								// Resume current content
								runAction(ACTION_CONTINUE, false, false, false, true);
							}
							else if (lastContentMetadata.length() != 0 && (previousMetadataName.equals(currentMetadataName) || previousMetadataName.isEmpty() || currentMetadataName.isEmpty()))
							{
								// Update metadata if required
								runAction(ACTION_CONTINUE, false, false, false, true);
							}
							else
							{
								// A different non-empty asset id resumes with play so that the new
								// content starts a fresh session.
								runAction(ACTION_CONTINUE, false, true, false, true);
							}
						}

						// Process ID3 message
						runAction(ACTION_SEND_ID3, false, false, false, false);

						// Update state
						state = STATE_CONTENT;
					}
				}
				// Check type
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD))
				{
					if (((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
					{
						// Set metadata
						currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
						adMetadata = jsonUtil.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_AD);
						
						if (adMetadata != null && adMetadata.length() != 0 && adEnabled)
						{
							if (contentMetadata == null || contentMetadata.length() == 0)
							{
								// Fallback to existing metadata if available
								if (lastContentMetadata != null) contentMetadata = lastContentMetadata;
							}
							
							if (contentMetadata != null && contentMetadata.length() != 0)
							{
								// Determine if content or ad metadata
								String previousMetadataName = jsonUtil.getString(lastContentMetadata, metadataName);
								String currentMetadataName = jsonUtil.getString(contentMetadata, metadataName);
								
								if (lastContentMetadata == null)
								{
									// Process content and ad
									runAction(ACTION_CONTINUE, false, false, true, true);
								}
								else if (!jsonUtil.isDifferent(lastContentMetadata, contentMetadata))
								{
									if (getAdType(adMetadata) == 3)
									{
										// End current content and process new ad
										runAction(ACTION_STOP_OR_END, false, false, true, false);
									}
									else
									{
										// Process directly without stopping
										runAction(ACTION_SKIP, false, false, true, false);
									}
								}
								else if (lastContentMetadata.length() != 0 && (previousMetadataName.equals(currentMetadataName) || previousMetadataName.isEmpty() || currentMetadataName.isEmpty()))
								{
									// Process new ad directly without stopping current content
									runAction(ACTION_CONTINUE, false, false, true, true);
								}
								else
								{
									// Send play message before calling continue on content to process ad
									runAction(ACTION_CONTINUE, false, true, true, true);
								}
							}
						}

						// Process ID3 message
						runAction(ACTION_SEND_ID3, false, false, false, false);

						// Update state
						state = STATE_AD;
					}
				}
				// Check type
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					// Set metadata
					currentMetadata = jsonUtil.getJSONObject(currentEvent, TRACK_EVENT_PARAM_METADATA);
					staticMetadata = jsonUtil.getJSONObject(currentMetadata,TRACK_EVENT_PARAM_TYPE_STATIC);

					if (staticMetadata != null && staticMetadata.length() != 0)
					{
						// Load static metadata
						runAction(ACTION_LOAD_METADATA, false, false, false, true);
					}
				}
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE))
			{
				// Stop processing
				runAction(ACTION_STOP, false, false, false, true);
				
				// Update state to paused
				state = STATE_PAUSED;
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
			{
				// End processing
				runAction(ACTION_END, false, false, false, true);

				// Update state
				state = STATE_COMPLETED;
			}
		} catch (RuntimeException re) {
			if (getAppApi() != null) {
				getAppApi().logException(re, 'E',"RuntimeException occurred while handling track event paused state", new Object[]{});
			}
		} catch (Exception e) {
			if (getAppApi() != null) {
				getAppApi().logException(e, 'E',"Exception occurred while handling track event paused state", new Object[]{});
			}
		}
    }
    
    /**
     * Handles sending of id3 info
     */
    private void sendPlayheadId3(String event) {
    	// Make a call if event exists
    	if (event != null && event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
    		runAction(ACTION_SEND_ID3, false, false, false, false);
    	}
    }
    
    /**
     * Retrieves the current asset id
     */
    String getAssetId() {
    	// Returns an empty string when no asset context or asset data is available. The handlers
    	// use this value as the key for comparing old and new content metadata.
    	String assetId = "";
    	if (getAppApi() != null) {
			AssetContext assetContext = getAppApi().getAssetContext();
			if (assetContext != null) {
				AssetData assetData = assetContext.getAssetData();
				if (assetData != null) {
					assetId = assetData.getValue("nol_assetid");
				}
			}
		}
    	return assetId;
    }
    
    /**
     * Retrieves the ad type value based on the json object passed
     * (0 unknown, 1 preroll, 2 midroll, 3 postroll)
     */
    int getAdType(JSONObject data) {
    	// Codes returned: 1 preroll, 2 midroll, 3 postroll, and 0 for anything else, including
    	// null, empty or untyped metadata. For example, {"type":"POSTROLL"} yields 3 because the
    	// match ignores case.
    	int type = 0;

    	if (data != null && data.length() != 0) {
    		try {
        		String dataValue = data.getString(TRACK_EVENT_PARAM_TYPE);
        		if (dataValue.equalsIgnoreCase(PREROLL_TYPE_VALUE)) {
        			type = 1;
        		} else if (dataValue.equalsIgnoreCase(MIDROLL_TYPE_VALUE)) {
        			type = 2;
        		} else if (dataValue.equalsIgnoreCase(POSTROLL_TYPE_VALUE)) {
        			type = 3;
        		}
        	} catch (JSONException je) {
        		if (getAppApi() != null)
        			getAppApi().logException(je, 'E', "Exception occurred while fetching ad type from metadata", new Object[]{});
        	}
    	}

    	return type;
    }
    
    /**
     * Checks if ad type is postroll
     */
    boolean isPostrollAd() {
    	// Unlike getAdType, this looks only at the last loaded ad and answers only postroll or
    	// not.
    	boolean postrollAd = false;

    	if (lastAdMetadata != null && lastAdMetadata.length() != 0 && lastAdMetadata.has(TRACK_EVENT_PARAM_TYPE)) {
    		try {
    			if (lastAdMetadata.getString(TRACK_EVENT_PARAM_TYPE).equalsIgnoreCase(POSTROLL_TYPE_VALUE)) {
    				postrollAd = true;
    			}
    		} catch (JSONException je) {
    			if (getAppApi() != null)
    				getAppApi().logException(je, 'E', "Exception occurred while fetching ad type from metadata", new Object[]{});
    		}
    	}

    	return postrollAd;
    }
    
    /**
     * Retrieves the corresponding type code of the string passed
     */
    int getTypeCode(String type) {
    	// Codes used here: 8 when null or unrecognised, 7 when empty, 3 content, 6 ad, 1 preroll,
    	// 2 midroll, 0 postroll, 4 static. This scale differs from getAdType, where postroll is 3
    	// and 0 means unknown, so compare each result only against its own method's codes.
    	int typeCode = 8;
    	if (type != null) {
    		if (type.isEmpty()) {
    			typeCode = 7;
    		} else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT)) {
    			typeCode = 3;
    		} else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD)) {
    			typeCode = 6;
    		} else if (type.equalsIgnoreCase(PREROLL_TYPE_VALUE)) {
    			typeCode = 1;
    		} else if (type.equalsIgnoreCase(MIDROLL_TYPE_VALUE)) {
    			typeCode = 2;
    		} else if (type.equalsIgnoreCase(POSTROLL_TYPE_VALUE)) {
    			typeCode = 0;
    		} else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
    			typeCode = 4;
    		}
    	}
    	return typeCode;
    }
    
    /**
     * Merges the metadata sent with the existing metadata
     */
    private JSONObject mergeMetadata(JSONObject existing, JSONObject current) {
    	// Keys from current override keys from existing. If one side is null, the other is
    	// returned as is without copying, and both null yields null. A JSON error mid-merge
    	// returns the partially filled result.
    	JSONObject merged = null;
    	
    	if (existing != null && current != null) {
    		// Initialize object
    		merged = new JSONObject();

    		try {
    		    // Grab existing metadata
        		for (Iterator<?> i = existing.keys(); i.hasNext();) {
        		    String key = (String) i.next();
        		    merged.put(key, existing.get(key));
        		}

        		// Replace with current metadata
        		for (Iterator<?> i = current.keys(); i.hasNext();) {
        		    String key = (String) i.next();
        		    merged.put(key, current.get(key));
        		}
    		} 
    		catch (JSONException je) {
    			if (getAppApi() != null) {
    			    getAppApi().logException(je, 'E', "Exception occurred while merging the metadata", new Object[]{});
    			}
    		}
    	} else if (existing == null) {
			merged = current;
		} else {
			merged = existing;
		}
    	
    	return merged;
    }
}
