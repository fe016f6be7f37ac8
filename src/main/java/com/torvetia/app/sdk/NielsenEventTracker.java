package com.torvetia.app.sdk;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NielsenEventTracker class enables publishers to track various events during video playback efficiently.
 * In addition to the AppSDK methods this includes methods to load metadata, control playback, and ID3 tag support. 
 */
public class NielsenEventTracker extends AppSdk {

    /**
     * Event ( @TrackEvent: "event" ) is the name of the event that can be used to track state of the app video playback (Required)
     */
    public static final String TRACK_EVENT_PARAM_EVENT = "event";

    /**
     * Video Type ( @TrackEvent: "type" ) is the value to specify whether the given video is a content or an ad (Required)
     */
    public static final String TRACK_EVENT_PARAM_TYPE = "type";
    
    /**
     * Video Metadata ( @TrackEvent: "metadata" ) is the value to specify the metadata info (Required)
     */
    public static final String TRACK_EVENT_PARAM_METADATA = "metadata";

    /**
     * Playhead Position ( @TrackEvent: "playheadPosition" ) is the value to specify the playhead position (Optional)
     */
    public static final String TRACK_EVENT_PARAM_PLAYHEADPOSITION = "playheadPosition";

    /**
     * Opt out ( @TrackEvent: "optout" ) is the value to set opt out (Optional)
     */
    public static final String TRACK_EVENT_PARAM_OPTOUT = "optout";

    /**
     * OTT Data ( @TrackEvent: "ottData" ) is the value to update the ott data (Optional)
     */
    public static final String TRACK_EVENT_PARAM_OTTDATA = "ottData";

    /**
     * ID3 Data ( @TrackEvent: "id3Data" ) is the value to specify the id3 Data (Optional)
     */
    public static final String TRACK_EVENT_PARAM_ID3DATA = "id3Data";

    /**
     * Event Playhead( @TrackEvent: "playhead" ) is one of the supported values for event ( @TrackEvent: "event" ) that specifies the playing state
     */
    public static final String TRACK_EVENT_PARAM_EVENT_PLAYHEAD = "playhead";

    /**
     * Event Pause( @TrackEvent: "pause" ) is one of the supported values for event ( @TrackEvent: "event" ) that specifies the pause state
     */
    public static final String TRACK_EVENT_PARAM_EVENT_PAUSE = "pause";

    /**
     * Event Complete( @TrackEvent: "complete" ) is one of the supported values for event ( @TrackEvent: "event" ) that specifies the complete state
     */
    public static final String TRACK_EVENT_PARAM_EVENT_COMPLETE = "complete";

    /**
     * Event adStop( @TrackEvent: "adStop" ) is one of the supported values for event ( @TrackEvent: "event" ) that specifies the ad stop state
     */
    public static final String TRACK_EVENT_PARAM_EVENT_ADSTOP = "adStop";

    /**
     * Type Content( @TrackEvent: "content" ) is one of the supported values of the parameter video type ( @TrackEvent: "type" ) that specifies the given videos is type content
     */
    public static final String TRACK_EVENT_PARAM_TYPE_CONTENT = "content";

    /**
     * Type Ad( @TrackEvent: "ad" ) is one of the supported values of the parameter video type ( @TrackEvent: "type" ) that specifies the given videos is type ad
     */
    public static final String TRACK_EVENT_PARAM_TYPE_AD = "ad";

    /**
     * Type Static( @TrackEvent: "static" ) is one of the supported values of the parameter video type ( @TrackEvent: "type" ) that specifies the given metadata as static data
     */
    public static final String TRACK_EVENT_PARAM_TYPE_STATIC = "static";

    /**
     * Content Metadata( @TrackEvent: "content" ) is one of the supported values of the parameter metadata ( @TrackEvent: "metadata" ) that specifies the given content metadata
     */
    public static final String TRACK_EVENT_PARAM_METADATA_CONTENT = "content";

    /**
     * Ad Metadata( @TrackEvent: "ad" ) is one of the supported values of the parameter metadata ( @TrackEvent: "metadata" ) that specifies the given ad metadata
     */
    public static final String TRACK_EVENT_PARAM_METADATA_AD = "ad";

    /**
     * Static Metadata( @TrackEvent: "static" ) is one of the supported values of the parameter metadata ( @TrackEvent: "metadata" ) that specifies the given static metadata
     */
    public static final String TRACK_EVENT_PARAM_METADATA_STATIC = "static";


    

    /** Current State of the Event Tracker */

    /** @brief Idle State of the Event Tracker */

    private static final int STATE_IDLE = 0;

    /** @brief Content State of the Event Tracker */

    private static final int STATE_CONTENT = 1;

    /** @brief AD State of the Event Tracker */

    private static final int STATE_AD = 2;

    /** @brief Paused State of the Event Tracker */

    private static final int STATE_PAUSED = 3;

    /** @brief Complete State of the Event Tracker */

    private static final int STATE_COMPLETED = 4;

    /** Action codes are used to represent the actions to perform depending upon the current state of the event Tracker and the current event (playhead, stop, complete and adstop) */

    /** @brief Code that represents the load action */

    private static final int ACTION_CONTENT_LOAD = 1;

    /** @brief Code that represents the load action */

    private static final int ACTION_AD_LOAD = 2;

    /** @brief Code that represents the end action */

    private static final int ACTION_AD_END = 3;

    /** @brief Code that represents the content switch process */

    private static final int ACTION_CONTENT_SWITCH = 4;

    /** @brief Code that represents the stop action */

    private static final int ACTION_STOP = 5;

    /** @brief Code that represents the end action */

    private static final int ACTION_END = 6;

    /** @brief Code that represents the load static data action */

    private static final int ACTION_LOAD_STATIC = 7;

    /** @brief Code that represents the end and clean the previous ad info */

    private static final int ACTION_CLEAR_AD = 8;

    /** @brief Code that represents the action to send the ID3 data */

    private static final int ACTION_SEND_ID3 = 9;

    /** @brief Code that represents the action to send the play API call */

    private static final int ACTION_PLAY = 10;

    /** @brief Code that represents the action to send the static end API call */

    private static final int ACTION_STATIC_END = 11;

    /** Ad position Code. */

    /** @brief Code that represents the Postroll advert */

    private static final int AD_POSITION_POST = 0;

    /** @brief Code that represents the Preroll advert */

    private static final int AD_POSITION_PRE = 1;

    /** @brief Code that represents the Midroll advert */

    private static final int AD_POSITION_MID = 2;

    /** @brief Code that represents the content type */

    private static final int TYPE_CODE_CONTENT = 3;

    /** @brief Code that represents an empty type */

    private static final int TYPE_CODE_EMPTY = 7;

    /** @brief Code that represents a missing or unknown type */

    private static final int TYPE_CODE_UNKNOWN = 8;

    /** Keywords used to represent the advert types preroll, midroll and postroll */

    private static final String PREROLL_VALUE = "preroll";
    
    private static final String MIDROLL_VALUE = "midroll";
    
    private static final String POSTROLL_VALUE = "postroll";

    private int currentState = STATE_IDLE;
    private Utils jsonHelper = null;
    
    private JSONObject previousContentMetadata, previousAdMetadata;
    private JSONObject emptyMetadata = new JSONObject();
    private JSONObject eventData, metadata, contentMetadata, adMetadata, staticMetadata;
    private String playheadPosition, id3Data;
    private boolean skipStop = false;
    
    /**
     * @brief Determines if the ad metadata passed by the user is valid or not.
     */
    private boolean adMetadataValid = true;
    
    /**
     * @deprecated use {@link #NielsenEventTracker(Context, JSONObject, IAppNotifier )} instead
     */
    @Deprecated
    public NielsenEventTracker(Context context, String appInfo, IAppNotifier notifier) {
        super(context, appInfo, notifier, true);
    }

    /**
     * @brief Constructor that initializes the Event Tracker.
     * @param context Activity's Context
     * @param appInfo App info as JSON Object supplied by the Tagging Console
     * @param notifier Notification interface
     */
    public NielsenEventTracker(Context context, JSONObject appInfo, IAppNotifier notifier) {
        super(context, appInfo, notifier, true);
    }
    
    /**
     * @brief Determines whether the JSON payload passed in the trackEvent API call is valid or not.
     * @param jsonPayload JSON payload
     * @return boolean value representing the JSON passed is valid or not.
     */
    private boolean isPayloadValid(JSONObject jsonPayload)
    {
        // Only a return of false rejects the event. Most paths, including null input, a missing
        // helper and any exception, return true and let the event through.
        try
        {
            if (null == jsonPayload || null == jsonHelper) return true;
            
            // pause, complete and adStop need no metadata, so they pass without further checks.
            String event = jsonHelper.getString(jsonPayload, TRACK_EVENT_PARAM_EVENT);            
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) return true;
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE)) return true;
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_ADSTOP)) return true;            
            
            String type = jsonHelper.getString(jsonPayload, TRACK_EVENT_PARAM_TYPE);
            JSONObject metadata = jsonHelper.getJSONObject(jsonPayload, TRACK_EVENT_PARAM_METADATA);
            // The content lookup uses the TYPE_CONTENT constant; it has the same text as
            // METADATA_CONTENT.
            JSONObject contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
            JSONObject adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
            JSONObject staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);
            
            // Type matching ignores case.
            if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT))
            {
                /** Return true if content metadata is valid */
                if(null != contentMetadata && contentMetadata.length() > 0)
                {
                    int typeCode = getTypeCode(jsonHelper.getString(contentMetadata, TRACK_EVENT_PARAM_TYPE));
                    if (TYPE_CODE_CONTENT != typeCode)
                    {
                        /** Content type is invalid in the content metadata, so updating it to valid one */
                        jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    }
                    return true;
                }
            }
            else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD))
            {
                /** Return if ad metadata is valid */
                if(null != adMetadata && adMetadata.length() > 0)
                {
                    int typecode = getTypeCode(jsonHelper.getString(adMetadata, TRACK_EVENT_PARAM_TYPE));
                    
                    // Only preroll, midroll or postroll (codes 1, 2, 0 from getTypeCode) are
                    // accepted as an ad type.
                    if(AD_POSITION_PRE != typecode && AD_POSITION_MID != typecode && AD_POSITION_POST != typecode)
                    {
                        // The event is not rejected here. Clearing adMetadataValid makes each
                        // handler skip the ad and content loads but still send play and ID3 and
                        // change state.
                        adMetadataValid = false;
                        getAppApi().log('W', "Unable to process the ad metadata in the trackEvent api call as the passed type is invalid.");
                        return true;
                    }
                    else
                    {
                        /** Check if content meta data is valid */
                        if(null != contentMetadata)
                        {
                            if(contentMetadata.length() > 0)
                            {
                                if (TYPE_CODE_CONTENT != getTypeCode(jsonHelper.getString(contentMetadata, TRACK_EVENT_PARAM_TYPE)))
                                {
                                    /** Content type is invalid in the content metadata, so updating it to valid one */
                                    jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
                                }
                            }
                            else if(null != previousContentMetadata && null != previousAdMetadata && !jsonHelper.isEqual(previousAdMetadata, adMetadata))
                            {
                                /** Add last content metadata to track event payload as the passed one is empty */
                                jsonHelper.getJSONObject(jsonPayload, TRACK_EVENT_PARAM_METADATA).put(TRACK_EVENT_PARAM_TYPE_CONTENT, previousContentMetadata);
                            }
                        }
                        
                        return true;
                    }
                }
                else
                {
                    return true;
                }
            }
            else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
            {
                /** Return false, if static metadata is invalid */
                if(null != staticMetadata && staticMetadata.length() > 0)
                {
                    int statTypeCode = getTypeCode(jsonHelper.getString(staticMetadata, TRACK_EVENT_PARAM_TYPE));
                    // 4 is the static code from getTypeCode. Any other value is overwritten with
                    // "static" in the payload.
                    if (4 != statTypeCode)
                    {
                        /** Static type is invalid in the static metadata, so updating it to valid one */
                        jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_STATIC).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_STATIC);
                    }
                    
                    return true;
                }
                else
                {
                    /** Return false if static metadata is invalid */
                    return false;
                }

            }            
            else
            {
                /** For any case other than content, ad and static we consider passed type as a invalid one */
                return true;
            }    
            
            /** Return false if the content metadata is missing and id3Data is empty */
            if(jsonHelper.getString(jsonPayload, TRACK_EVENT_PARAM_ID3DATA).isEmpty())
            {
                return false;
            }
            
            return true;
        }   
        catch (JSONException e)
        {
            getAppApi().logException(e, 'E', "JSONException occurred while calibrating the trackEvent Json payload. EXCEPTION : %s ", e.getMessage());
        }
        catch (Exception e)
        {
            getAppApi().logException(e, 'E', "Exception occurred while calibrating the trackEvent Json payload. EXCEPTION : %s ", e.getMessage());
        }        
        // An exception while adjusting the payload still lets the event through, possibly
        // half-adjusted.
        return true;
    }
    
    /**
     * @brief Method that determines whether the ID3 tag contains valid content, different from previous, meta data or not.
     * @return Boolean value representing the ID3Data contains valid content, different from previous content data or not.
     */
    private boolean isId3ContentChanged()
    {
        // Without the helper, ID3 data never diverts the event from the state machine.
        if (null == jsonHelper) return false;

        JSONObject metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);            
        JSONObject contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
        // This is true only when ID3 data is present and the content block is absent or adds to
        // the remembered content. In that case trackEvent sends only the ID3 data and skips the
        // state handler entirely, so no load or state change occurs.
        if(null == id3Data || id3Data.isEmpty()) return false;
        if(null == contentMetadata) return true;
        // The merge keeps previous keys and overwrites them with current ones. Previous {a:1} with
        // current {b:2} merges to {a:1,b:2}, which differs, so the result is true. Current {a:1}
        // merges to {a:1}, which is equal, so the result is false. With no previous content, the
        // merge returns current, which is compared with null.
        return (!jsonHelper.isEqual(previousContentMetadata, mergeMetadata(previousContentMetadata, contentMetadata)));
    }
    
    /**
     * @brief Method used to change the state Idle after performing respective event specific action.
     * @param event Event
     */
    private void handleIdleState(String event)
    {
        try
        {
            // A playhead needs either a playhead position or ID3 data before content or ad is
            // started from idle. Without both, nothing happens and the state stays idle.
            String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);
            
            /** Check if event is equal to playhead */
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
            {
                /** Check if video type is content  */
                if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && (null != playheadPosition && !playheadPosition.isEmpty() || (null != id3Data &&  !id3Data.isEmpty())))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);

                    /** Calling for play */
                    performAction(ACTION_PLAY,false,false,false,false);

                    /** Calling load after null check */
                    if(null != contentMetadata && 0 != contentMetadata.length())
                    {
                        performAction(ACTION_CONTENT_LOAD,false,false,false,true);
                    }
                                   
                    /** Handle id3 tag if present */
                    performAction(ACTION_SEND_ID3,false,false,false,false);
                    
                    currentState = STATE_CONTENT;
                }
                else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && (null != playheadPosition && !playheadPosition.isEmpty() || (null != id3Data &&  !id3Data.isEmpty()))) /** Check if video type is ad and event is equal to playhead */
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);

                    /** Calling for play */
                    performAction(ACTION_PLAY,false,false,false,false);

                    /** Call load of last content and load of current ad after null check and if ad metadata is valid */
                    if(null != contentMetadata && 0 != contentMetadata.length())
                    {
                        // From idle, an ad is loaded only together with its content (content first
                        // via the fall-through). An ad event without content metadata sends only
                        // play and ID3 but still enters the ad state.
                        if(null != adMetadata && 0 != adMetadata.length() && adMetadataValid)
                        {
                            // With both load flags set, the fall-through loads content, then the
                            // ad, then sets the playhead.
                            performAction(ACTION_CONTENT_LOAD, false, false, true, true);
                        }
                    }
                    
                    /** Handle id3 tag if present */
                    performAction(ACTION_SEND_ID3,false,false,false,false);

                    currentState = STATE_AD;
                }
                else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    // Static data is loaded without changing state, so a later content or ad event
                    // still sees idle.
                    staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_STATIC);
                    /** Load the current static metadata after null check */
                    if(null != staticMetadata && 0 != staticMetadata.length())
                    {
                        performAction(ACTION_LOAD_STATIC,false, false, false, true);
                    }
                }
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) /** Check if event is equal to pause */
            {
                // A pause from idle still sends stop, and the tracker moves to paused.
                performAction(ACTION_STOP, false, false, false, true); //idle->paused
                currentState = STATE_PAUSED;
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) /** Check if event is equal to complete and video type is not static */
            {
                performAction(ACTION_END, false, false, false, true); //idle->completed
                currentState = STATE_COMPLETED;
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
            {
                performAction(ACTION_STATIC_END,false,false,false,false);
            }
        }
        catch(RuntimeException re)
        {
            if(null != getAppApi())
            {
                getAppApi().logException(re,'E', "RuntimeException occured while handling track event idle state");
            }
        }
        catch(Exception e)
        {
            if(null != getAppApi())
            {
                getAppApi().logException(e,'E', "Exception occured while handling track event idle state");
            }
        }
    }
    
    /**
     * @brief Method used to change the state Completed after performing respective event specific action.
     * @param event Event
     */
    private void handleCompletedState(String event)
    {
        try
        {        
            String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);
            /** Check if event is equal to playhead */
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
            {
                // The asset-id key comes from the app config. When the config or key is missing,
                // it is "", and the id comparisons below then see empty ids on both sides.
                String assetIdKey = getAssetId();

                /** Check if video type is content  */
                if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && (null != playheadPosition && !playheadPosition.isEmpty() || (null != id3Data &&  !id3Data.isEmpty())))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);

                    /** Calling for play */
                    performAction(ACTION_PLAY,false,false,false,false);
                    
                    /** Calling load after null check */
                    if(null != contentMetadata && 0 != contentMetadata.length())
                    {
                        performAction(ACTION_CONTENT_LOAD, false, false, false, true);
                    }
                    
                    /** Handle id3 tag if present */
                    performAction(ACTION_SEND_ID3, false, false, false, false);
                    
                    currentState = STATE_CONTENT;
                }
                else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && (null != playheadPosition && !playheadPosition.isEmpty() || (null != id3Data &&  !id3Data.isEmpty())))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
                    
                    // After completion, an ad is loaded only if some content was loaded before,
                    // because the previous content may stand in for a missing block.
                    if(null != adMetadata && 0 != adMetadata.length() && null != previousContentMetadata && adMetadataValid)
                    {
                        if(null == contentMetadata || 0 == contentMetadata.length())
                        {
                            contentMetadata = previousContentMetadata;
                        }
                        if (null != contentMetadata && 0 != contentMetadata.length())
                        {

                            String prevId = jsonHelper.getString(previousContentMetadata, assetIdKey);
                            String currentId = jsonHelper.getString(contentMetadata, assetIdKey);
                            // The content is different from the last one. A non-postroll ad
                            // restarts with play and loads content and ad. A postroll ad reuses
                            // the old content and loads only the ad.
                            if (!jsonHelper.isEqual(previousContentMetadata, contentMetadata))
                            {
                                if(3 != getAdPosition(adMetadata))
                                {
                                    /** Playhead state action*/
                                    performAction(ACTION_CONTENT_LOAD, false, true, true, true);
                                }
                                else
                                {
                                    /** If current ad is post-roll or not */
                                    if(null != previousAdMetadata)
                                    {
                                        /** Check if current ad metadata is equal to last ad metadata or not */
                                        if(!jsonHelper.isEqual(adMetadata, previousAdMetadata)){
                                            performAction(ACTION_AD_LOAD, false, false, true, true);
                                        }
                                    }
                                    else
                                    {
                                        performAction(ACTION_AD_LOAD, false, false, true, true);
                                    }

                                }

                            }
                            else 
                            {
                                /** Compare the asset ids of the previous and the current content */
                                if(!prevId.equals(currentId) && (!prevId.isEmpty() && !currentId.isEmpty()))
                                {
                                    /** Playhead state action */
                                    performAction(ACTION_CONTENT_LOAD, false, true, true, true);
                                }
                                else
                                {
                                    performAction(ACTION_CONTENT_LOAD, false, false, true, true);
                                }
                            }
                            
                        }
                    }
                    
                    /** Handle id3 tag if present */
                    performAction(ACTION_SEND_ID3, false, false, false, false);
                    
                    currentState = STATE_AD;
                }
                else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)){
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_STATIC);
    
                    /** Load the current static metadata after null check */
                    if(null != staticMetadata && 0 != staticMetadata.length())
                    {
                        performAction(ACTION_LOAD_STATIC,false, false, false, true);
                    }
                }
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) /** Check if event is equal to pause event */
            {
                performAction(ACTION_STOP, false, false, false, true);
                currentState = STATE_PAUSED;
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) /** Check if event is equal to complete event  */
            {
                performAction(ACTION_END, false, false, false, true);
                currentState = STATE_COMPLETED;
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
            {
                performAction(ACTION_STATIC_END,false,false,false,false);
            }
        }
        catch (RuntimeException re)
        {
            if(null != getAppApi())
            {   
                getAppApi().logException(re,'E', "RuntimeException occurred while handling track event completed state");
            }
        }
        catch (Exception e)
        {
            if(null != getAppApi())
            {
                getAppApi().logException(e,'E', "Exception occurred while handling track event completed state");
            }
        }
    }
    
    /**
     * @brief Sends the ID3 data for a playhead event.
     * @param event Event
     */    
    private void sendPlayheadId3(String event)
    {
        // This is used only for ID3-only updates. Non-playhead events carrying changed ID3 data
        // are therefore dropped without reaching a state handler.
        if(null == event) return;
        if(event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
        {
            /** Handle id3 tag if present */
            performAction(ACTION_SEND_ID3,false,false,false,false);
        }
    }
    
    /**
     * This returns the non-null argument when the other is null. When both are null, it returns
     * null.
     */
    private JSONObject mergeMetadata(JSONObject previousMetadata, JSONObject currentMetadata)
    {
        // When both are present, a new object is built and neither input is modified. On a
        // JSONException, the keys copied so far are returned.
        if(null== previousMetadata || null == currentMetadata) return previousMetadata == null ? currentMetadata: previousMetadata;
        
        JSONObject mergedJson = new JSONObject();
        try{
            Iterator<String> iter = previousMetadata.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                mergedJson.put(key,previousMetadata.get(key));
            }
            iter = currentMetadata.keys();
            // Current keys are copied second, so on a key collision the current value wins.
            while (iter.hasNext()) {
                String key = iter.next();
                mergedJson.put(key,currentMetadata.get(key));
            }
            
        }
        catch (JSONException e){
            if(null != getAppApi())
            {
                getAppApi().logException(e,'E', "Exception occurred while merging the metadata");
            }
        }
        
        return mergedJson;
    }
    
    /**
     * @brief SDK entry point for trackEvent calls.
     * @param data Data
     */
    public void trackEvent(JSONObject data)
    {
        // Without an app API nothing is logged or tracked, and the call is silently dropped.
        if(data == null || getAppApi() == null)
            return;
        
        // Reset on every call, because isPayloadValid only ever clears this flag. Otherwise one
        // bad ad type would block ad loads for all later events.
        adMetadataValid = true;
        
        AppCatApiLogger logger = getAppCatApiLogger();
        if(logger != null)
        {
            logger.logApi("trackEvent", data);
        }
        
        getAppApi().log('I',"trackEvent Called: %s ", data.toString());
        
        // The helper is refreshed on every call. The state handlers and isPayloadValid read the
        // field, so it must be set before either runs.
        jsonHelper = getAppApi().getUtils(); 
        if(null != jsonHelper)
        {
            String event = jsonHelper.getString(data, TRACK_EVENT_PARAM_EVENT);
            int type = getTypeCode(jsonHelper.getString(data, TRACK_EVENT_PARAM_TYPE));
            
            // getTypeCode returns 8 for a missing type and 7 for an empty one. So this test means
            // "playhead event with no usable type", and such an event is treated as content.
            if( null != event && !event.isEmpty() && event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD) && (type == TYPE_CODE_UNKNOWN || type == TYPE_CODE_EMPTY))
            {
                try{
                    /** Setting default value for type parameter as content in the JSON data */
                    data.put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    getAppApi().log('W',"No video type passed or video type value is empty or it's invalid ! SDK will consider the video type as content.");
                }
                catch(Exception e)
                {
                    getAppApi().logException(e,'E', "Exception occurred while inserting default type in JSON data.");
                }
            }
            
            // Opt-out and OTT data are applied before validation. They therefore take effect even
            // when the event itself is rejected below or has no event name.
            String optOutStatus = jsonHelper.getString(data, TRACK_EVENT_PARAM_OPTOUT);
            if(null != optOutStatus && !optOutStatus.isEmpty())
            {
                userOptOut(optOutStatus);
            }
            
            JSONObject ottData = jsonHelper.getJSONObject(data, TRACK_EVENT_PARAM_OTTDATA);
            if( null != ottData && ottData.length() != 0 )
            {
                updateOTT(ottData);
            }
            
            // isPayloadValid may rewrite types inside data, so eventData below sees the adjusted
            // payload.
            if( null != event && !event.isEmpty() && isPayloadValid(data))
            {
                // The caller's object is kept by reference and later read by the handlers. Changes
                // the caller makes after this call are visible on the next handler pass.
                eventData = data;
                // Both strings are taken from the current event only. A later event without them
                // clears them, and the handlers then skip playhead branches that need one of the
                // two.
                playheadPosition = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_PLAYHEADPOSITION);
                id3Data = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_ID3DATA);

                // A changed ID3 content takes priority over the event. Only the ID3 is sent and
                // currentState is left unchanged.
                if(isId3ContentChanged())
                    sendPlayheadId3(event);
                else
                {
                    /** Handle the event according to the current state */
                    switch (currentState) 
                    {
                        case STATE_IDLE:
                            handleIdleState(event);
                            break;
                        case STATE_CONTENT:
                            handleContentState(event);
                            break;
                        case STATE_AD:
                            handleAdState(event);
                            break;
                        case STATE_PAUSED:
                            handlePausedState(event);
                            break;
                        case STATE_COMPLETED:
                            handleCompletedState(event);
                            break;
                    }
                }
            }
            else
            {
                /** Insufficient data to process the trackEvent call. Returning */
                getAppApi().log('W',"Unable to process trackEvent api call.");
                return;
            }
        }       
    }
    
    /**
     * @brief Performs the given action code of the event tracker.
     */
    void performAction(int action, boolean stop, boolean playFlag, boolean adLoadFlag, boolean contentLoadFlag) 
    {
        try
        {
            // ACTION_AD_END, ACTION_CONTENT_LOAD and ACTION_AD_LOAD have no break, so each runs
            // every later step down to ACTION_CONTENT_SWITCH. For example, (ACTION_AD_END, true,
            // true, false, true) stops (unless skipStop is set), plays, loads contentMetadata and
            // then sets the playhead. (ACTION_AD_LOAD, ..., true, ...) only loads the ad and sets
            // the playhead.
            switch (action) 
            {
                /** The ad end, content load and ad load actions fall through to the following steps */
                case ACTION_AD_END:
                    // With stop set, the ad ends via stop(). Without it, the ad ends via end().
                    // Callers choose between the two by postroll position.
                    if(stop)
                    {
                        // skipStop suppresses exactly one stop. It is cleared here whether or not
                        // the stop was skipped, so a stale true cannot swallow a later stop.
                        if (!skipStop) 
                        {
                            stop();
                        }
                        skipStop = false;
                    }
                    else
                    {
                        end();
                    }
                    
                case ACTION_CONTENT_LOAD:
                    
                    if (playFlag) 
                    {
                        // play is always sent with an empty metadata object, never with the
                        // event's metadata.
                        play(emptyMetadata);
                    }
                    if(contentLoadFlag)
                    {
                        // loadMetadata must come before remembering the metadata. Later
                        // comparisons against previousContentMetadata then reflect what was
                        // actually loaded.
                        loadMetadata(contentMetadata);
                        // The field keeps a reference to the same object, so edits made to
                        // contentMetadata later are visible through previousContentMetadata too.
                        previousContentMetadata = contentMetadata;                        
                    }
                    
                case ACTION_AD_LOAD:
                    if (adLoadFlag) 
                    {
                        loadMetadata(adMetadata);
                        // The ad object is kept by reference. ACTION_CLEAR_AD empties it in place,
                        // which also empties any other holder of this reference.
                        previousAdMetadata = adMetadata;
                    }
                    
                // This is the last step of the fall-through chain. Called directly, it only moves
                // the playhead and loads nothing, even if contentLoadFlag is set.
                case ACTION_CONTENT_SWITCH:
                    if(null != playheadPosition && !playheadPosition.isEmpty())
                    {
                        // A non-numeric playhead such as "12s" makes parseLong throw. The
                        // exception is caught below and logged, but any loads earlier in the chain
                        // have already happened.
                        setPlayheadPosition(Long.parseLong(playheadPosition));
                    }
                    break;
                case ACTION_STOP:
                    stop();
                    break;
                case ACTION_END:
                    end();
                    break;
                case ACTION_LOAD_STATIC:
                    loadMetadata(staticMetadata);
                    break;
                case ACTION_CLEAR_AD:
                    // onAdStop is sent before the remembered ad is cleared. The position test
                    // below still needs that ad's type.
                    if(null != getAppApi())
                    {
                        getAppApi().onAdStop();
                    }

                    /** Set the state of tracker */                    
                    currentState = (3 == getAdPosition(previousAdMetadata)) ? STATE_COMPLETED : STATE_PAUSED;

                    if(previousAdMetadata != null)
                    {
                        // Keys are removed from the existing object rather than replacing it. The
                        // loop ends once the object has no keys, leaving an empty but non-null
                        // previousAdMetadata, which the null checks in the handlers treat
                        // differently from null.
                        Iterator<String> adKeys = previousAdMetadata.keys();
                        while(adKeys.hasNext() && previousAdMetadata.length() > 0)
                        {
                            previousAdMetadata.remove(previousAdMetadata.keys().next());
                        }
                    }

                    break;
                case ACTION_SEND_ID3:
                    // An ID3 action with no ID3 string does nothing. This lets every playhead path
                    // request it unconditionally.
                    if(null != id3Data && !id3Data.isEmpty())
                        sendID3(id3Data);
                    break;
                case ACTION_PLAY:
                    play(emptyMetadata);
                    break;
                case ACTION_STATIC_END:
                    staticEnd();
                    break;
            }
        }
        catch (Exception e)
        {
            // Any failure inside an action is logged and swallowed. State changes made by the
            // caller after performAction still take place.
            if(null != getAppApi())
            {   
                getAppApi().logException(e,'E', "Exception occurred while handling track event idle state");
            }
        }
    }

    /**
     * @brief Handle events in Content state of the Event Tracker.
     * @param event Event
     */
    void handleContentState(String event)
    {
        try
        {
            String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);
            
            /** Check if event is equal to playhead */
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
            {
                String assetIdKey = getAssetId();

                if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && (null != playheadPosition && !playheadPosition.isEmpty() || (null != id3Data &&  !id3Data.isEmpty())))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);

                    // A playhead with no content block, after content was loaded, only moves the
                    // playhead and sends ID3. Nothing is reloaded.
                    if (null != previousContentMetadata && 0 != previousContentMetadata.length() && (null == contentMetadata || 0 == contentMetadata.length()))
                    {
                        performAction(ACTION_CONTENT_SWITCH, false, false, false, false);
                        
                        /** Handle id3 tag if present */
                        performAction(ACTION_SEND_ID3, false, false, false, false);
                    }
                    else
                    {
                        if (null != contentMetadata && 0 != contentMetadata.length())
                        {

                            String prevId = jsonHelper.getString(previousContentMetadata, assetIdKey);
                            String currentId = jsonHelper.getString(contentMetadata, assetIdKey);

                            // previousContentMetadata is read for prevId before this null test.
                            // The helper's getString is relied on to cope with a null object.
                            if (null == previousContentMetadata || 0 == previousContentMetadata.length())
                            {
                                /** No previous content metadata, so load the current one */
                                performAction(ACTION_CONTENT_LOAD, false, false, false, true);
                            }
                            else 
                            {
                                // Changed content metadata only moves the playhead here and is not
                                // reloaded in the content state.
                                if (!jsonHelper.isEqual(previousContentMetadata, contentMetadata))
                                {
                                    performAction(ACTION_CONTENT_SWITCH, false, false, false, false);
                                }
                                else 
                                {
                                    if(0 != previousContentMetadata.length() && (prevId.equals(currentId) || (prevId.isEmpty() || currentId.isEmpty())))
                                    {
                                        // For equal metadata, a reload happens only when the ids
                                        // match or the current id is empty. The merged object is
                                        // loaded, so keys omitted from this event keep their
                                        // earlier values.
                                        if(prevId.equals(currentId) || currentId.isEmpty())
                                        {
                                            contentMetadata = mergeMetadata(previousContentMetadata,contentMetadata);
                                            performAction(ACTION_CONTENT_LOAD, false, false, false, true);
                                        }
                                    }
                                    else
                                    {
                                        /** Playhead state action*/
                                        performAction(ACTION_CONTENT_LOAD, false, true, false, true);
                                    }
                                }
                            }
                        }

                        /** Handle id3 tag if present */
                        performAction(ACTION_SEND_ID3, false, false, false, false);
                    }
                }
                else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && (null != playheadPosition && !playheadPosition.isEmpty() || (null != id3Data &&  !id3Data.isEmpty())))
                {                    
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
                    
                    // Ads with an invalid type skip every load here but still switch the state to
                    // ad.
                    if(null != adMetadata && 0 != adMetadata.length() && adMetadataValid)
                    {
                        /** Check if content metadata is null or not */
                        if(null == contentMetadata || 0 == contentMetadata.length())
                        {
                            /** Assigning last content data as its not available */
                            if(null != previousContentMetadata)
                            {
                                // A missing content block borrows the last content. Later equality
                                // tests against previousContentMetadata are then true by identity.
                                contentMetadata = previousContentMetadata;
                            }
                        }
                        if (null != contentMetadata && 0 != contentMetadata.length()) 
                        {
                            String prevId = jsonHelper.getString(previousContentMetadata, assetIdKey);
                            String currentId = jsonHelper.getString(contentMetadata, assetIdKey);

                            if(null == previousContentMetadata)
                            {
                                performAction(ACTION_CONTENT_LOAD, false, false, true, true);
                            }
                            else
                            {
                                if (!jsonHelper.isEqual(previousContentMetadata, contentMetadata)) 
                                {
                                    /** Check if current ad is post-roll or not */
                                    if(3 == getAdPosition(adMetadata))
                                    {
                                        performAction(ACTION_END, false, false, false, false);
                                        performAction(ACTION_CONTENT_LOAD, false, false, true, false);
                                    }
                                    else
                                    {
                                        // A non-postroll ad with changed content loads only the
                                        // ad. The new content metadata is not loaded.
                                        performAction(ACTION_AD_LOAD, false, false, true, false);
                                    }
                                }
                                else 
                                {
                                    // The same id, or an empty id on either side, counts as the
                                    // same content. Content and ad are loaded without a new play.
                                    if ( 0 != previousContentMetadata.length() && (prevId.equals(currentId) || (prevId.isEmpty() || currentId.isEmpty()))) 
                                    {
                                        
                                        /** Check if current ad is post-roll or not */
                                        if(3 == getAdPosition(adMetadata))
                                        {
                                            performAction(ACTION_END, false, false, false, false);
                                        }
                                        /** Playhead state action*/
                                        performAction(ACTION_CONTENT_LOAD, false, false, true, true);
                                    }
                                    else 
                                    {
                                        /** Check if current ad is post-roll or not */
                                        if(3 == getAdPosition(adMetadata))
                                        {
                                            performAction(ACTION_END, false, false, false, false);
                                        }
                                        
                                        /** Playhead state action*/
                                        performAction(ACTION_CONTENT_LOAD, false, true, true, true);
                                    }
                                }
                            }
                        }
                    }
                    
                    /** Handle id3 tag if present */
                    performAction(ACTION_SEND_ID3,false,false,false,false);
                    
                    currentState = STATE_AD;
                }
                else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_STATIC);

                    /** Load the current static metadata after null check */
                    if(null != staticMetadata && 0 != staticMetadata.length())
                    {
                        performAction(ACTION_LOAD_STATIC,false, false, false, true);
                    }
                }
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) /** Check if event is equal to pause event */
            {
                performAction(ACTION_STOP, false, false, false, true);
                currentState = STATE_PAUSED;
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) /** Check if event is equal to complete event  */
            {
                performAction(ACTION_END, false, false, false, true);
                currentState = STATE_COMPLETED;
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
            {
                performAction(ACTION_STATIC_END,false,false,false,false);
            }
        }
        catch (RuntimeException re)
        {
            if(null != getAppApi())
            {   
                getAppApi().logException(re,'E', "RuntimeException occurred while handling track event content state");
            }
        }
        catch (Exception e)
        {
            if(null != getAppApi())
            {
                getAppApi().logException(e,'E', "Exception occurred while handling track event content state");
            }
        }
    }
    
    /**
     * @brief Handle events in Ad state of the Event Tracker.
     * @param event Event
     */
    void handleAdState(String event)
    {   
        try
        {
            String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);
            
            /** Check if event is equal to playhead */
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
            {
                String assetIdKey = getAssetId();
                
                /** Check if video type is content  */
                if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && (null != playheadPosition && !playheadPosition.isEmpty() || (null != id3Data &&  !id3Data.isEmpty())))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    
                    String prevId = jsonHelper.getString(previousContentMetadata, assetIdKey);
                    String currentId = jsonHelper.getString(contentMetadata, assetIdKey);
                    
                    // Returning from an ad with no content block reloads the last content. This
                    // only happens when it had a non-empty asset id and the merge leaves it
                    // unchanged.
                    if(null == contentMetadata || 0 == contentMetadata.length())
                    {
                        if(null != previousContentMetadata && 0 != previousContentMetadata.length() && !prevId.isEmpty())
                        {
                            contentMetadata = mergeMetadata(previousContentMetadata,contentMetadata);
                            if (jsonHelper.isEqual(contentMetadata, previousContentMetadata)) //CM is not different compared to last data
                            {
                                performAction(ACTION_CONTENT_LOAD, false, false, false, true);
                            }
                        }
                    }
                    else
                    {
                        // If the first load was an ad, any content now is loaded directly, without
                        // ending the ad.
                        if (null == previousContentMetadata) /** If the first loadMetadata is not for the content */
                        {
                            performAction(ACTION_CONTENT_LOAD, false, false, false, true);
                        } 
                        else 
                        {
                            if (!jsonHelper.isEqual(previousContentMetadata, contentMetadata)) 
                            {
                                // Proceed only when the current content has an asset id
                                if(!currentId.isEmpty()){
                                    /** Check if last ad is post-roll or not */
                                    if(3 == getAdPosition(previousAdMetadata))
                                    {
                                        // Clearing skipStop guarantees that the stop inside
                                        // ACTION_AD_END is really sent after a postroll.
                                        skipStop = false;
                                        // Postroll back to content does stop, then play, then
                                        // content load, then playhead.
                                        performAction(ACTION_AD_END, true, true, false, true);
                                    }
                                    else
                                    {
                                        performAction(ACTION_CONTENT_LOAD, false, false, false, true);
                                    }
                                }
                            } 
                            else 
                            {
                                if (0 != previousContentMetadata.length() && prevId.equals(currentId)) 
                                {
                                    // Proceed only when the current content has an asset id
                                    if(!currentId.isEmpty()){
                                        /** Check if last ad is post-roll or not */
                                        if(3 == getAdPosition(previousAdMetadata))
                                        {
                                            skipStop = false;
                                            performAction(ACTION_AD_END, true, true, false, true);
                                        }
                                        else
                                        {
                                            performAction(ACTION_CONTENT_LOAD, false, false, false, true);
                                        }
                                    }
                                } 
                                else 
                                {
                                    // Proceed only when the current content has an asset id
                                    if(!currentId.isEmpty()) 
                                    {
                                        /** Check if last ad is post-roll or not */
                                        if(3 == getAdPosition(previousAdMetadata))
                                        {
                                            skipStop = false;
                                            performAction(ACTION_AD_END, true, true, false, true);
                                        }
                                        else
                                        {
                                            // Mismatched ids after a non-postroll end the ad with
                                            // end() and restart: play, content load, then
                                            // playhead.
                                            performAction(ACTION_AD_END, false, true, false, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    /** Handle id3 tag if present */
                    performAction(ACTION_SEND_ID3, false, false, false, false);
                    
                    currentState = STATE_CONTENT;
                }
                else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && (null != playheadPosition && !playheadPosition.isEmpty()  || (null != id3Data &&  !id3Data.isEmpty())))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);

                    if(null != adMetadata && 0 != adMetadata.length() && adMetadataValid)
                    {
                        /** Check if content metadata is null or not */
                        if(null == contentMetadata || 0 == contentMetadata.length())
                        {
                            /** Assigning last content data as its not available */
                            if(null != previousContentMetadata)
                            {
                                contentMetadata = previousContentMetadata;
                            }
                        }
                        
                        if(null != contentMetadata && 0 != contentMetadata.length())
                        {
                            /** Compare the current and last meta data check whether its a content switch or random change in the meatadata? */
                            String prevId = jsonHelper.getString(previousContentMetadata, assetIdKey);
                            String currentId = jsonHelper.getString(contentMetadata, assetIdKey);

                            // With no remembered content or ad, both are loaded fresh. This covers
                            // the first ad after a content-only session.
                            if(null == previousContentMetadata || null == previousAdMetadata)
                            {
                                performAction(ACTION_CONTENT_LOAD, false, false, true, true);
                            }
                            else 
                            {
                                if (!jsonHelper.isEqual(previousContentMetadata, contentMetadata) && !jsonHelper.isEqual(previousAdMetadata, adMetadata)) 
                                {
                                    /** Change in both content and Ad metadata */
                                    performAction(ACTION_CONTENT_SWITCH, false, false, false, true);
                                }
                                else if (!jsonHelper.isEqual(previousContentMetadata, contentMetadata) && jsonHelper.isEqual(previousAdMetadata, adMetadata)) 
                                {
                                    /** Change in content meta data only */ 
                                    if(3 == getAdPosition(adMetadata))
                                    {
                                        // For a postroll with new content, stop is sent first.
                                        // Because stop is false, ACTION_AD_END then calls end(),
                                        // loads the repeated ad and sets the playhead.
                                        performAction(ACTION_STOP, false, false, false, false);
                                        performAction(ACTION_AD_END, false, false, true, false);
                                    }
                                    else
                                    {
                                        // For a non-postroll, the ad is ended with stop() (subject
                                        // to skipStop), then the ad is reloaded.
                                        performAction(ACTION_AD_END, true, false, true, false);
                                    }
                                } 
                                else 
                                {
                                    if (0 != previousContentMetadata.length() && (prevId.equals(currentId) || (prevId.isEmpty() || currentId.isEmpty()))) 
                                    {
                                        // Same content and a continuing ad: the stop is suppressed
                                        // for this one call. Only the reloads and the playhead
                                        // take effect.
                                        skipStop = true;
                                        performAction(ACTION_AD_END, true, false, true, true);
                                    } 
                                    else
                                    {
                                        // A different asset id means a content switch. The ad ends
                                        // with end(), then play and both loads run.
                                        performAction(ACTION_AD_END, false, true, true, true);
                                    }
                                }
                            }
                        }
                    }
                    
                    /** Handle id3 tag if present */
                    performAction(ACTION_SEND_ID3, false, false, false, false);
                }
                else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_STATIC);
    
                    /** Load the current static metadata after null check */
                    if(null != staticMetadata && 0 != staticMetadata.length())
                    {
                        performAction(ACTION_LOAD_STATIC, false, false, false, true);
                    }
                }
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) /** Check if event is equal to pause event */
            {
                performAction(ACTION_STOP, false, false, false, true);
                currentState = STATE_PAUSED;
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) /** Check if event is equal to complete event  */
            {
                performAction(ACTION_END, false, false, false, true);
                currentState = STATE_COMPLETED;
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_ADSTOP)) 
            {
                // adStop is handled only in the ad state. In other states it is accepted but does
                // nothing.
                performAction(ACTION_CLEAR_AD, false, false, false, false); //adclear
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
            {
                performAction(ACTION_STATIC_END,false,false,false,false);
            }
        }
        catch (RuntimeException re)
        {
            if(null != getAppApi())
            {
                getAppApi().logException(re,'E', "RuntimeException occurred while handling track event ad state");
            }
        }
        catch (Exception e)
        {
            if(null != getAppApi())
            {
                getAppApi().logException(e,'E', "Exception occurred while handling track event ad state");
            }
        } 
    }    
    
    /**
     * @brief Handle events in Paused state of the Event Tracker.
     * @param event Event
     */
    void handlePausedState(String event)
    {        
        try
        {
            String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);

            /** Check if event is equal to playhead */
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
            {
                String assetIdKey = getAssetId();
                
                /** Check if video type is content  */
                if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && (null != playheadPosition && !playheadPosition.isEmpty() || (null != id3Data &&  !id3Data.isEmpty())))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    
                    // Resuming content without a content block sends only ID3 and switches to
                    // content. Nothing is loaded, and no play is sent.
                    if (null != contentMetadata && contentMetadata.length() != 0) 
                    {
                        String prevId = jsonHelper.getString(previousContentMetadata, assetIdKey);
                        String currentId = jsonHelper.getString(contentMetadata, assetIdKey);

                        if (null == previousContentMetadata) 
                        {
                            /** Playhead State action" */
                            performAction(ACTION_CONTENT_LOAD, false, false, false, true);
                        } 
                        else 
                        {
                            // Resuming with new or the same content reloads it without play. Only
                            // a differing non-empty asset id adds a play first.
                            if (!jsonHelper.isEqual(previousContentMetadata, contentMetadata)) 
                            {
                                /** Playhead State action" */
                                performAction(ACTION_CONTENT_LOAD, false, false, false, true);
                            } 
                            else 
                            {
                                /** Check if the key asset value */
                                if (0 != previousContentMetadata.length() && (prevId.equals(currentId) || (prevId.isEmpty() || currentId.isEmpty()))) 
                                {
                                    /** Playhead State action" */
                                    performAction(ACTION_CONTENT_LOAD, false, false, false, true);
                                } 
                                else 
                                {
                                    /** PlayheadState action"*/
                                    performAction(ACTION_CONTENT_LOAD, false, true, false, true);
                                }
                            }
                        }
                    }
                    
                    /** Handle id3 tag if present */
                    performAction(ACTION_SEND_ID3,false,false,false,false);

                    currentState = STATE_CONTENT;
                }
                else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && (null != playheadPosition && !playheadPosition.isEmpty()  || (null != id3Data &&  !id3Data.isEmpty())))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);

                    if(null != adMetadata && 0 != adMetadata.length() && adMetadataValid)
                    {
                        /** Check if content metadata is null or not */
                        if(null == contentMetadata || 0 == contentMetadata.length())
                        {
                            /** Assigning last content data as its not available */
                            if(null != previousContentMetadata)
                            {
                                contentMetadata = previousContentMetadata;
                            }
                        }
                        if (null != contentMetadata && 0 != contentMetadata.length()) 
                        {

                            String prevId = jsonHelper.getString(previousContentMetadata, assetIdKey);
                            String currentId = jsonHelper.getString(contentMetadata, assetIdKey);
                            if (null == previousContentMetadata)
                            {
                                performAction(ACTION_CONTENT_LOAD, false, false, true, true);
                            } 
                            else 
                            {
                                if (!jsonHelper.isEqual(previousContentMetadata, contentMetadata)) 
                                {
                                    // Changed content under a non-postroll ad loads only the ad.
                                    if(3 != getAdPosition(adMetadata))
                                    {
                                        /** Check if current ad is post-roll or not */
                                        performAction(ACTION_AD_LOAD, false, false, true, false);
                                    }
                                    else
                                    {
                                        /** AD end for post-roll */
                                        performAction(ACTION_AD_END, false, false, true, false);
                                    }
                                } 
                                else 
                                {
                                    if (0 != previousContentMetadata.length() && (prevId.equals(currentId) || (prevId.isEmpty() || currentId.isEmpty()))) 
                                    {
                                        performAction(ACTION_CONTENT_LOAD, false, false, true, true);
                                    }
                                    else 
                                    {
                                        performAction(ACTION_CONTENT_LOAD, false, true, true, true);
                                    }
                                }
                            }
                        }
                    }
                    
                    /** Handle id3 tag if present */
                    performAction(ACTION_SEND_ID3, false, false, false, false);
                    
                    currentState = STATE_AD;
                }
                else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
                {
                    metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_TYPE_STATIC);
    
                    /** Load the current static metadata after null check */
                    if(null != staticMetadata && 0 != staticMetadata.length())
                    {
                        performAction(ACTION_LOAD_STATIC,false, false, false, true);
                    }
                }
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) /** Check if event is equal to pause event */
            {
                performAction(ACTION_STOP, false, false, false, true);
                currentState = STATE_PAUSED;
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) /** Check if event is equal to complete event  */
            {
                performAction(ACTION_END, false, false, false, true);
                currentState = STATE_COMPLETED;
            }
            else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
            {
                performAction(ACTION_STATIC_END,false,false,false,false);
            }
        }
        catch (RuntimeException re)
        {
            if(null != getAppApi())
            {
                getAppApi().logException(re,'E', "RuntimeException occurred while handling track event paused state");
            }
        }
        catch (Exception e)
        {
            if(null != getAppApi())
            {
                getAppApi().logException(e,'E', "Exception occurred while handling track event paused state");
            }
        }
    }
    
    String getAssetId()
    {
        String keyAssetId = "";
        if(null != getAppApi())
        {
            AppConfig appConfig = getAppApi().getConfig();
            if(appConfig != null)
            {
                AppDictionary nolDictionary = appConfig.getDictionary();
                if(null != nolDictionary)
                {
                    // The asset-id key name is read from the config dictionary under
                    // "nol_assetid". When there is no API, config or dictionary, "" is returned.
                    keyAssetId = nolDictionary.getValue("nol_assetid");
                }                
            }
        }
        return keyAssetId;
    }
    
    /**
     * @brief Method to fetch the ad position with respect to the content.
     * @param jsonData JSON data
     * @return Returns 1 if The key value of type is preroll. Return 2 if the key value of type is midroll. Return 3 if the key value of type is postroll, else returns 0.
     */
    int getAdPosition(JSONObject jsonData)
    {
        // The default is 0, which is not a valid position on this scale. Preroll is 1, midroll 2
        // and postroll 3. Every caller that tests for postroll compares against the literal 3, not
        // AD_POSITION_POST.
        int result = AD_POSITION_PRE-1;
        if(null != jsonData && 0 != jsonData.length())
        {
            try
            {
                // getString throws when "type" is absent, so missing ad type is logged and yields
                // 0 (not postroll).
                String type = jsonData.getString(TRACK_EVENT_PARAM_TYPE);
                if(type.equalsIgnoreCase(PREROLL_VALUE))
                {
                    result = AD_POSITION_PRE;
                }
                else if(type.equalsIgnoreCase(MIDROLL_VALUE))
                {
                    result = AD_POSITION_MID;
                }
                else if(type.equalsIgnoreCase(POSTROLL_VALUE))
                {
                    // Postroll must stay 3 here because the state handlers test "3 ==
                    // getAdPosition(...)" to pick the end or stop sequence for postrolls.
                    result = 3;
                }
            }
            catch (JSONException e)
            {
                if(null != getAppApi())
                {
                    getAppApi().logException(e,'E', "Exception occurred while fetching ad type from metadata");
                }
            }            
        }
        return result;
    }
    
    /**
     * @brief Method to determine if the last ad played is a postroll or not.
     * @return Returns true if the value of "type" is postroll, else returns false.
     */
    boolean isPostrollAd()
    {
        boolean result = false;
        if (null != previousAdMetadata && 0 != previousAdMetadata.length() && previousAdMetadata.has(TRACK_EVENT_PARAM_TYPE))
        {
            try
            {
                result = previousAdMetadata.getString(TRACK_EVENT_PARAM_TYPE).equalsIgnoreCase(POSTROLL_VALUE);
            } 
            catch (JSONException e)
            {
                if(null != getAppApi())
                {
                    getAppApi().logException(e,'E', "Exception occurred while fetching ad type from metadata");
                }
            }
        }
        return result;
    }
    
    /**
     * @brief Method to return an integer value of the passed state type.
     * @param type Type
     * @return Integer value (Postroll = 0). Preroll = 1. Midroll = 2. Content = 3. Static = 4. Ad = 6. Empty string = 7, no state passed or unknown = 8.
     */
    int getTypeCode(String type)
    {
        // The codes use a different scale from
        // getAdPosition. Here postroll is 0 (AD_POSITION_POST), while getAdPosition returns 3 for
        // postroll. The default 8 means null or unrecognised, and the caller in trackEvent relies
        // on that exact value.
        int result = TYPE_CODE_UNKNOWN;
        if(null!= type)
        {
            if(type.isEmpty())
            {
                // An empty type gets its own code, 7, separate from the unknown code 8. trackEvent
                // checks for both.
                result = TYPE_CODE_EMPTY;
            }
            else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT))
            {
                result = TYPE_CODE_CONTENT;
            }
            else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD))
            {
                // Ad is 6, a value no other constant in this class names. It stays distinct from
                // the positions 0 to 2, from content 3 and from static 4.
                result = 6;
            }
            else if(type.equalsIgnoreCase(PREROLL_VALUE))
            {
                result = AD_POSITION_PRE;
            }
            else if(type.equalsIgnoreCase(MIDROLL_VALUE))
            {
                result = AD_POSITION_MID;
            }
            else if(type.equalsIgnoreCase(POSTROLL_VALUE))
            {
                result = AD_POSITION_POST;
            }
            else if(type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
            {
                // Static is 4. isPayloadValid compares against this literal, so it must not change
                // on its own.
                result = 4;
            }
        }
        return result;
    }
}
