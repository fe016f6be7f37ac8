/*
 * Bridges JSON messages posted from JavaScript in a WebView (the BSDK) to native AppSdk and event
 * tracker instances, and hands back a JSON string, an empty string or "false" to the caller.
 * postMessage checks that the owner field matches the class name, then processMessageFromBSDK
 * dispatches on the action: init builds and registers an instance under the payload id, trackEvent
 * and ggPM forward events to a registered instance, and timeout closes and drops one. The apiType
 * given to the constructor picks which kind of instance init builds. Two maps keyed by payload id
 * are the only state shared across calls, so an init for an id must come before events for that
 * id, and close releases everything. Helper methods rewrite the init parameters (app id key, debug
 * key, integration code) before an instance is constructed.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This is a JavaScript interface class which will interact with Basic SDK to perform many functions of nielsen app sdk
 * api based on message. Any one who intended to use this class either through this integration or existing
 * integrations, it must comply with format defined for BSDK and follow implementation style used for BSDK.
 * 
 */
public class NielsenAppSDKJSHandler
{
    // Payload action
    private final static String KEY_ACTION = "action";
    // Payload
    private final static String KEY_PAYLOAD = "payload";
    // Payload values
    private final static String KEY_DATA = "data";
    /**
     * Keys read from messages: id names the instance, data holds event or init parameters,
     * ggParams holds the init parameters inside data, param1 is the event argument, event is the
     * event name, and owner is checked at the top level of the message.
     */
    private final static String KEY_ID = "id";
    private final static String KEY_GG_PARAMS = "ggParams";
    private final static String KEY_PARAM1 = "param1";
    private final static String KEY_EVENT = "event";
    private final static String KEY_OWNER = "owner";
    // Class name
    private final static String CLASS_NAME = "NielsenAppSDKJSHandler";
    // Media type
    private final static String KEY_TYPE = "type";
    // Media content type
    private final static String VALUE_CONTENT = "content";
    // App id value
    private final static String KEY_DROID_ID = "droidid";

    /**
     * Action names written into init replies; the first is used when apiType is trackEvent, the
     * second for every other apiType.
     */
    private final static String ACTION_INIT_TRACK_EVENT = "init-trackEvent";
    private final static String ACTION_INIT_GG_PM = "init-ggPM";
    private final static String KEY_RESULT = "result";
    // Platform
    private final static String KEY_PLATFORM = "platform";
    /**
     * Keys and values for value replies and for the optout init parameter; true, 1 and yes mean
     * opt out, and false, 0 and no mean opt in, all compared without case.
     */
    private final static String KEY_VALUE = "value";
    private final static String KEY_OPTOUT = "optout";
    private final static String PLATFORM_ANDROID = "android";
    private final static String VALUE_YES = "yes";
    private final static String VALUE_NO = "no";
    private final static String VALUE_ONE = "1";
    private final static String VALUE_ZERO = "0";
    /**
     * A flush sent through the trackEvent action reaches the tracker as an event with this name.
     */
    private final static String EVENT_PAUSE = "pause";
    private final static String VALUE_TRUE = "true";
    private final static String VALUE_FALSE = "false";

    /**
     * The BSDK sends the debug flag under nol_sdkDebug and the app id under apid; before the init
     * data reaches an SDK constructor both are renamed, to nol_devDebug and appid.
     */
    private final static String KEY_SDK_DEBUG = "nol_sdkDebug";
    private final static String KEY_DEV_DEBUG = "nol_devDebug";
    private final static String KEY_APID = "apid";
    private final static String KEY_APPID = "appid";
    // Integration type keys
    private final static String KEY_INT_TYPE = "intType";
    // Integration type values
    private final static String INT_TYPE_HYBRID = "HybridWebview";
    private final static String INT_TYPE_REACT = "ReactWebview";
    // Integration type codes
    private final static String INT_CODE_HYBRID = "h";
    /**
     * Codes stored under intType in the init data: h for HybridWebview and w for ReactWebview,
     * matched without case by handleIntegrationType, which returns "" for any other value.
     */
    private final static String INT_CODE_REACT = "w";

    /**
     * init, trackEvent, ggPM and timeout are compared without case against the top-level action
     * field; trackEvent also selects the tracker flavour of init through apiType. The remaining
     * names are event names, matched after lower-casing, handled on the ggPM path or, for the four
     * value queries, on the trackEvent path too.
     */
    private final static String ACTION_TRACK_EVENT = "trackEvent";
    private final static String ACTION_INIT = "init";
    private final static String ACTION_GG_PM = "ggPM";
    private final static String ACTION_TIMEOUT = "timeout";
    private final static String ACTION_UPDATE_OTT = "updateott";
    private final static String ACTION_OPT_OUT_STATUS = "optoutstatus";
    private final static String ACTION_OPT_OUT_URL = "optouturl";
    private final static String ACTION_METER_VERSION = "meterversion";
    private final static String ACTION_DEMOGRAPHIC_ID = "demographicid";
    private final static String ACTION_LOAD_METADATA = "loadmetadata";
    private final static String ACTION_SET_PLAYHEAD_POSITION = "setplayheadposition";
    private final static String ACTION_SEND_ID3 = "sendid3";
    private final static String ACTION_END = "end";
    private final static String ACTION_STOP = "stop";
    private final static String ACTION_FLUSH = "flush";
    private final static String ACTION_STATIC_START = "staticstart";
    private final static String ACTION_STATIC_END = "staticend";

    /**
     * Log texts; when logMessage gets a non-empty id that names a registered AppSdk, they go
     * through that instance's logger instead of the platform log.
     */
    private final static String MSG_UNKNOWN_OWNER = "Unknown owner :";
    private final static String MSG_JSON_SERIALIZATION = "JSON serialization message :";
    private final static String MSG_EXCEPTION = "Exception :";
    private final static String MSG_RECEIVED_POST_MESSAGE = "Received postMessage : ";
    private final static String MSG_RETURNING_RESPONSE = "Returning response to BSDK :";
    private final static String MSG_TRACKER_ALREADY_CREATED = "NielsenEventTracker instance already created with id ";
    private final static String MSG_TRACKER_INVALID = "NielsenEventTracker instance is created but it's invalid ";
    private final static String MSG_TRACKER_CREATE_FAILURE = "Failure to create NielsenEventTracker instance: ";
    private final static String MSG_TRACKER_NOT_CREATED = "NielsenEventTracker instance not created for id : ";
    private final static String MSG_APPSDK_ALREADY_CREATED = "AppSdk instance already created with id ";
    private final static String MSG_APPSDK_INVALID = "AppSdk instance is created but it's invalid ";
    private final static String MSG_APPSDK_CREATE_FAILURE = "Failure to create AppSdk instance: ";
    private final static String MSG_TRACKER_UNKNOWN_EVENT = "NielsenEventTracker Unknown event ";
    private final static String MSG_APPSDK_UNKNOWN_EVENT = "AppSdk Unknown event ";
    private final static String MSG_APPSDK_NOT_CREATED = "AppSdk instance not created for id : ";
    private final static String MSG_UNKNOWN_ACTION = "Unknown action : ";
    private final static String MSG_INVALID_PAYLOAD = " Invalid payload ";
    private final static String MSG_INVALID_ACTION = " Invalid action ";
    private final static String MSG_INVALID_JSON = "Invalid json data received from BSDK";
    private final static String MSG_INVALID_DATA = " Invalid data ";
    private final static String MSG_INVALID_ID = " Invalid id ";
    private final static String MSG_INVALID_APP_ID = "Invalid app id passed by BSDK : ";

    /** class name for logging. */
    private final String logTag = getClass().getName();

    /**
     * Passed unchanged to every AppSdk and event tracker constructor.
     */
    private Context context = null;
    /**
     * Registries keyed by payload id. Each id holds at most one instance per map; a later init for
     * the same id replaces the entry and closes the earlier instance, while timeout and close
     * remove entries.
     */
    private HashMap<String, NielsenEventTracker> eventTrackers = null;
    private HashMap<String, AppSdk> appSdks = null;
    /**
     * Compared without case against trackEvent on each init to choose which map and which
     * constructor are used.
     */
    private String apiType = null;

    /**
     * Opt-out arguments: passed to AppSdk.userOptOut, or wrapped as an optout field of a tracker
     * event, when the init parameters carry an optout flag.
     */
    private String optOutTrueUrl = "nielsenappsdk://1";
    private String optOutFalseUrl = "nielsenappsdk://0";

    // template for the response to an init request
    private String initResponseTemplate = "{\"action\" : \"init-ggPM\",\"payload\" : { \"id\" : \"player_id\", " +
            "\"result\" : \"true\",\"platform\":\"android\"}}";
    // template for the response to a command that returns a value (opt out status, meter version, ...)
    private String miscResponseTemplate = "{\"action\" : \"\",\"payload\" : { \"id\" : \"\", \"value\" : \"\"}}";

    /**
     * Kept private so instances come only from the two-argument constructor, which creates both
     * maps.
     */
    private NielsenAppSDKJSHandler() {
    }

    /**
     * Both registries start empty and are keyed by the payload id that the BSDK sends. apiType
     * decides whether an "init" action builds a NielsenEventTracker (when it equals "trackEvent",
     * any case) or an AppSdk. apiType must be non-null, because processMessageFromBSDK calls
     * equalsIgnoreCase on it.
     */
    public NielsenAppSDKJSHandler(Context cntx, String apiType)
    {
        context = cntx;
        eventTrackers = new HashMap<String, NielsenEventTracker>();
        appSdks = new HashMap<String, AppSdk>();
        this.apiType = apiType;
    }

    /**
     * Runs one ggPM event on an AppSdk and returns the reply for the BSDK: a JSON value reply for
     * the four query events, "false" when a required field is missing or has the wrong type, and
     * "" otherwise, including for a null argument, an empty name or an unknown event.
     */
    private String processAppSdkLegacyEvent(String event, JSONObject data, AppSdk instance, String id)
    {
        String response = "";
        String eventName = event;
        
        if (null == instance || null == eventName || eventName.isEmpty() || null == data)
        {
            return response;
        }

        // Lower-casing with a fixed locale keeps matching independent of the device language, so
        // LoadMetadata and loadmetadata take the same case even where the default locale changes
        // how letters fold.
        eventName = eventName.toLowerCase(Locale.ENGLISH);

        try
        {
            switch (eventName)
            {
                case ACTION_SET_PLAYHEAD_POSITION:
                {
                    // param1 must be readable as a long; otherwise the JSONException below turns
                    // the reply into "false".
                    instance.setPlayheadPosition(data.getLong(KEY_PARAM1));
                }
                break;
    
                case ACTION_LOAD_METADATA:
                {
                    // param1 must be an object with a type field; a missing type throws and the
                    // reply becomes "false" before loadMetadata is called.
                    JSONObject metaData = data.getJSONObject(KEY_PARAM1);
                    // Content metadata is preceded by a play call.
                    String mediaType = metaData.getString(KEY_TYPE);
                    if (null != mediaType && (mediaType.equalsIgnoreCase(VALUE_CONTENT)))
                    {
                        // Only type content, in any case, triggers play with an empty object
                        // before the metadata is loaded; any other type only loads metadata.
                        instance.play(new JSONObject());
                    }
                    instance.loadMetadata(metaData);
                }
                break;
    
                case ACTION_SEND_ID3:
                {
                    // param1 is read as a string and passed on as the ID3 payload.
                    instance.sendID3(data.getString(KEY_PARAM1));
                }break;
    
                case ACTION_END:
                {
                    instance.end();
                }
                break;
    
                // flush and stop share one branch, and both end in stop.
                case ACTION_FLUSH:
                case ACTION_STOP:
                {
                    instance.stop();
                }
                break;
    
                case ACTION_OPT_OUT_URL:
                {
                    // If the AppSdk returns null for the URL, prepareMiscCmdResponse yields "",
                    // so the BSDK gets an empty response.
                    response = prepareMiscCmdResponse(ACTION_OPT_OUT_URL, id, instance.userOptOutURLString());
                }
                break;
    
                case ACTION_METER_VERSION:
                {
                    // The meter version comes from a static AppSdk call, so the reply is the same
                    // whichever instance the id names.
                    response = prepareMiscCmdResponse(ACTION_METER_VERSION, id, AppSdk.getMeterVersion());
                }
                break;
    
                case ACTION_DEMOGRAPHIC_ID:
                {
                    response = prepareMiscCmdResponse(ACTION_DEMOGRAPHIC_ID, id, instance.getDemographicId());
                }
                break;
    
                // Sample response to BSDK
                // {"action":"optoutstatus","payload":{"id":"<id>","value":"false"}}
                case ACTION_OPT_OUT_STATUS:
                {
                    // The boolean is sent as the text true or false in the value field of the
                    // reply.
                    String optOutStatus = (instance.getOptOutStatus()) ? VALUE_TRUE : VALUE_FALSE;
                    response = prepareMiscCmdResponse(ACTION_OPT_OUT_STATUS, id, optOutStatus);
                }
                break;

                case ACTION_STATIC_START:
                {
                    // staticstart loads the param1 metadata without the play call that
                    // loadmetadata adds for content.
                    instance.loadMetadata(data.getJSONObject(KEY_PARAM1));
                }
				break;

                case ACTION_STATIC_END:
                {
                    instance.staticEnd();
                }
                break;

                case ACTION_UPDATE_OTT:
                {
                    instance.updateOTT(data.getJSONObject(KEY_PARAM1));
                }
                break;

                // An unknown event is only logged, and the reply stays "".
                default:
                {
                    logMessage(MSG_APPSDK_UNKNOWN_EVENT + eventName, null);
                }
                break;
            }
        }
        catch (JSONException jEx)
        {
            logMessage(MSG_EXCEPTION + " processAppSdkLegacyEvent() :: "
                    + jEx.getLocalizedMessage(), null);
            // Any JSON read failure inside the switch yields "false", which processMessageFromBSDK
            // passes back unchanged.
            response = "false";
        }

        return response;
    }

    /**
     * Android exposes methods with this annotation to JavaScript once the object is added to a
     * WebView as a JavaScript interface, so this is the entry point the BSDK calls.
     */
    @JavascriptInterface
    public String postMessage(String messageString)
    {
        // Default reply: it stays "false" for a null or empty message, bad JSON, a wrong owner or
        // any exception, and otherwise becomes whatever processMessageFromBSDK returns, which may
        // be "".
        String response = "false";
        Log.d(logTag, MSG_RECEIVED_POST_MESSAGE + messageString);
        
        if (null == messageString || messageString.isEmpty())
        {
            Log.d(logTag, MSG_RETURNING_RESPONSE + response);
            return response;
        }

        try
        {
            JSONObject appInfo = new JSONObject(messageString);
            // The owner field must equal CLASS_NAME, compared without case; messages addressed to
            // any other owner are only logged.
            if (appInfo.has(KEY_OWNER) && appInfo.getString(KEY_OWNER).equalsIgnoreCase(CLASS_NAME))
            {
                response = processMessageFromBSDK(appInfo);
            }
            else
            {
                // The payload id, if present, routes this log line to that id's AppSdk logger.
                logMessage(MSG_UNKNOWN_OWNER + messageString, getIdFromPayload(appInfo));
                response = "false";
            }
        }
        catch (JSONException e)
        {
            logMessage("postMessage::" + MSG_JSON_SERIALIZATION + "::" + e.getLocalizedMessage(), null);
            response = "false";
        }
        catch (Exception e)
        {
            logMessage(MSG_EXCEPTION + "::postMessage : " + e.getLocalizedMessage(), null);
            response = "false";
        }

        Log.d(logTag, MSG_RETURNING_RESPONSE + response);
        return response;
    }

    /**
     * 
     * @param appInfo json object contains all info about Nielsen SDK initialization and events.
     * @return response for BSDK, or an empty string
     */
    String processMessageFromBSDK(JSONObject appInfo)
    {
        // Most failure paths return this empty string; the init paths replace it with a result
        // false reply as soon as the id is known, so a later failure still answers with a result
        // field.
        String response = "";
        boolean retVal = false;
        String bsdkAction = "";

        if (null == appInfo)
        {
            logMessage(MSG_INVALID_JSON, null);
            return response;
        }
        // If action is missing, log with the id from the payload.
        if (false == appInfo.has(KEY_ACTION))
        {
            logMessage(MSG_INVALID_ACTION, getIdFromPayload(appInfo));
            return response;
        }
        else if (false == appInfo.has(KEY_PAYLOAD))
        {
            logMessage(MSG_INVALID_PAYLOAD, null);
            return response;
        }

        try
        {
            // action must be a string and payload an object; otherwise the JSONException below
            // ends the call with the reply built so far, here "".
            bsdkAction = appInfo.getString(KEY_ACTION);
            JSONObject payLoad = appInfo.getJSONObject(KEY_PAYLOAD);

            // Check which api used
            if (bsdkAction.equalsIgnoreCase(ACTION_INIT) && apiType.equalsIgnoreCase(ACTION_TRACK_EVENT))
            {
                // Tracker init, reached only when the action is init and apiType is trackEvent,
                // both compared without case.
                if (isValidPayload(payLoad))
                {
                    String pId = payLoad.getString(KEY_ID);
                    // payload json data object
                    JSONObject pData = payLoad.getJSONObject(KEY_DATA);

                    // The reply starts from the template with result false, and only a valid new
                    // tracker flips it to true. Example: id p1 whose app id fails the check
                    // answers with action init-trackEvent and a payload carrying id p1, result
                    // false and platform android.
                    JSONObject responseObject = new JSONObject(initResponseTemplate);
                    responseObject.put(KEY_ACTION, ACTION_INIT_TRACK_EVENT);
                    JSONObject responsePayload = responseObject.getJSONObject(KEY_PAYLOAD);
                    responsePayload.put(KEY_ID, pId);
                    responsePayload.put(KEY_RESULT, "false");
                    responsePayload.put(KEY_PLATFORM, PLATFORM_ANDROID);
                    response = responseObject.toString();

                    // An existing id is only logged; the request still goes on, and the put below
                    // closes the instance it replaces.
                    if (eventTrackers.containsKey(pId))
                    {
                        logMessage(MSG_TRACKER_ALREADY_CREATED + pId, pId);
                    }

                    // droidid must sit on the payload and ggParams inside data; if either is
                    // missing no tracker is built and the result stays false.
                    if (payLoad.has(KEY_DROID_ID) && pData.has(KEY_GG_PARAMS))
                    {
                        String appId = payLoad.getString(KEY_DROID_ID);

                        // An empty droidid is dropped without a log line, and the reply keeps
                        // result false.
                        if (!appId.isEmpty())
                        {
                            JSONObject initData = pData.getJSONObject(KEY_GG_PARAMS);
                            // The app id is written under apid so handleBsdkApId can validate it
                            // and then move it to appid.
                            initData.put(KEY_APID, appId);
                            // Here the app id is checked before the debug key is renamed; the
                            // AppSdk branch does it the other way round, but the two helpers touch
                            // different keys.
                            retVal = handleBsdkApId(initData);

                            if (true == retVal)
                            {
                                handleBsdkDebug(initData);
                                // Find and add integration type to init data.
                                String intCode = handleIntegrationType(payLoad);
                                if (false == intCode.isEmpty())
                                {
                                    initData.put(KEY_INT_TYPE, intCode);
                                }
                                                                
                                // The tracker is built from the rewritten ggParams object: appid,
                                // nol_devDebug and intType set where available, apid and
                                // nol_sdkDebug removed.
                                NielsenEventTracker evtTracker = new NielsenEventTracker(context, initData, null);
                                // put hands back the instance previously registered under this id,
                                // if any, which is closed so only the new one stays active. The
                                // new instance is registered even if it turns out invalid below.
                                NielsenEventTracker oldTracker = eventTrackers.put(pId, evtTracker);
                                if (null != oldTracker)
                                {
                                    oldTracker.close();
                                }

                                // Opt-out is applied only to a valid tracker; the AppSdk branch
                                // applies it before its validity check.
                                if(evtTracker.isValid())
                                {
                                    boolean hasOptOut = initData.has(KEY_OPTOUT);

                                    if (hasOptOut)
                                    {
                                        // Example: optout YES lower-cases to yes and sends the
                                        // true URL; optout 2 matches neither list and sends
                                        // nothing.
                                        String optOut = initData.getString(KEY_OPTOUT).toLowerCase(Locale.ENGLISH);

                                        if (optOut.equalsIgnoreCase(VALUE_TRUE) || optOut.equalsIgnoreCase(VALUE_ONE)
                                                || optOut.equalsIgnoreCase(VALUE_YES))
                                        {
                                            // The tracker receives the opt-out choice as an event
                                            // whose optout field holds the chosen URL.
                                            evtTracker.trackEvent(new JSONObject("{\"optout\":\"" + optOutTrueUrl
                                                    + "\"}"));
                                        }
                                        else if (optOut.equalsIgnoreCase(VALUE_FALSE) ||
                                                optOut.equalsIgnoreCase(VALUE_ZERO) || optOut.equalsIgnoreCase(VALUE_NO))
                                        {
                                            evtTracker.trackEvent(new JSONObject("{\"optout\":\"" + optOutFalseUrl
                                                    + "\"}"));
                                        }
                                    }
                                    // The only point on this path where the reply becomes result
                                    // true.
                                    responsePayload.put(KEY_RESULT, "true");
                                    response = responseObject.toString();
                                }
                                else
                                {
                                    logMessage(MSG_TRACKER_INVALID, pId);
                                }                                
                            }
                        }
                    }
                    else
                    {
                        // Reached when droidid or ggParams is missing; the reply keeps result
                        // false.
                        logMessage(MSG_TRACKER_CREATE_FAILURE, pId);
                    }
                }
                else
                {
                    logMessage(MSG_TRACKER_CREATE_FAILURE, null);
                }
            }
            else if (bsdkAction.equalsIgnoreCase(ACTION_INIT))
            {
                if (isValidPayload(payLoad))
                {
                    String pId = payLoad.getString(KEY_ID);
                    // payload json data object
                    JSONObject pData = payLoad.getJSONObject(KEY_DATA);

                    JSONObject responseObject = new JSONObject(initResponseTemplate);
                    responseObject.put(KEY_ACTION, ACTION_INIT_GG_PM);
                    JSONObject responsePayload = responseObject.getJSONObject(KEY_PAYLOAD);
                    responsePayload.put(KEY_ID, pId);
                    responsePayload.put(KEY_RESULT, "false");
                    responsePayload.put(KEY_PLATFORM, PLATFORM_ANDROID);
                    response = responseObject.toString();

                    // An existing id is only logged; the request still goes on, and the put below
                    // closes the instance it replaces.
                    if (appSdks.containsKey(pId))
                    {
                        logMessage(MSG_APPSDK_ALREADY_CREATED + pId, pId);
                    }

                    if (payLoad.has(KEY_DROID_ID) && pData.has(KEY_GG_PARAMS))
                    {
                        String appId = payLoad.getString(KEY_DROID_ID);

                        if (!appId.isEmpty())
                        {
                            JSONObject initData = pData.getJSONObject(KEY_GG_PARAMS);
                            initData.put(KEY_APID, appId);
                            // nol_sdkDebug is changed to nol_devDebug
                            handleBsdkDebug(initData);
                            // Only proceed if valid app id is passed
                            retVal = handleBsdkApId(initData);

                            // If the app id check fails, no AppSdk is built, the map is unchanged
                            // and the reply keeps result false.
                            if (true == retVal)
                            {
                                // Find and add integration type to init data.
                                String intCode = handleIntegrationType(payLoad);
                                if (false == intCode.isEmpty())
                                {
                                    initData.put(KEY_INT_TYPE, intCode);
                                }
                                
                                AppSdk appSdk = new AppSdk(context, initData, null);
                                AppSdk oldAppSdk = appSdks.put(pId, appSdk);
                                if (null != oldAppSdk)
                                {
                                    oldAppSdk.close();
                                }

                                boolean hasOptOut = initData.has(KEY_OPTOUT);

                                if (hasOptOut)
                                {
                                    String optOut = initData.getString(KEY_OPTOUT).toLowerCase(Locale.ENGLISH);

                                    if (optOut.equalsIgnoreCase(VALUE_TRUE) || optOut.equalsIgnoreCase(VALUE_ONE)
                                            || optOut.equalsIgnoreCase(VALUE_YES))
                                    {
                                        // userOptOut runs before isValid is checked, so even an
                                        // instance that proves invalid receives the opt-out URL.
                                        appSdk.userOptOut(optOutTrueUrl);
                                    }
                                    else if (optOut.equalsIgnoreCase(VALUE_FALSE) || optOut.equalsIgnoreCase(VALUE_ZERO) || 
                                            optOut.equalsIgnoreCase(VALUE_NO))
                                    {
                                        appSdk.userOptOut(optOutFalseUrl);
                                    }
                                }

                                // An invalid instance stays registered, and later ggPM calls for
                                // its id are refused with an invalid-instance log line.
                                if(appSdk.isValid())
                                {
                                    responsePayload.put(KEY_RESULT, "true");
                                    response = responseObject.toString();
                                }
                                else
                                {
                                    logMessage(MSG_APPSDK_INVALID, pId);
                                }                                
                            }
                        }
                    }
                    else
                    {
                        logMessage(MSG_APPSDK_CREATE_FAILURE, pId);
                    }
                }
                else
                {
                    logMessage(MSG_APPSDK_CREATE_FAILURE, null);
                }
            }
            else if (bsdkAction.equalsIgnoreCase(ACTION_TRACK_EVENT))
            {
                // Forwards an event to the tracker registered under the id; without an earlier
                // tracker init for that id the call is only logged and returns "".
                if (isValidPayload(payLoad))
                {
                    String pId = payLoad.getString(KEY_ID);
                    JSONObject pData = payLoad.getJSONObject(KEY_DATA);
                    NielsenEventTracker evtTracker;

                    if (eventTrackers.containsKey(pId))
                    {
                        evtTracker = eventTrackers.get(pId);
                        // Check that the NielsenEventTracker instance is valid
                        if (null != evtTracker && evtTracker.isValid())
                        {
                            JSONObject eventData = new JSONObject();
                            // event is read with getString here, so a missing event throws and
                            // ends the call with "".
                            String evtName = pData.getString(KEY_EVENT);

                            // A flush reaches the tracker as an event named pause; every other
                            // name forwards the param1 object unchanged, so param1 must be present
                            // even for the four value queries.
                            if (evtName.equalsIgnoreCase(ACTION_FLUSH))
                            {
                                eventData.put(KEY_EVENT, EVENT_PAUSE);
                            }
                            else
                            {
                                eventData = pData.getJSONObject(KEY_PARAM1);
                            }

                            if (pData.has(KEY_EVENT))
                            {
                                evtName = pData.getString(KEY_EVENT).toLowerCase(Locale.ENGLISH);
                                // Value queries answer with a value reply and send nothing to the
                                // tracker; any other name, flush included, falls to default and
                                // tracks eventData.
                                switch (evtName)
                                {
                                    case ACTION_OPT_OUT_STATUS:
                                    {
                                        response = evtTracker.getOptOutStatus() ? VALUE_TRUE : VALUE_FALSE;
                                        response =
                                                prepareMiscCmdResponse(ACTION_OPT_OUT_STATUS, pId, response);
                                    }
                                    break;

                                    case ACTION_OPT_OUT_URL:
                                    {
                                        // A null URL makes prepareMiscCmdResponse return "".
                                        response = evtTracker.userOptOutURLString();
                                        response =
                                                prepareMiscCmdResponse(ACTION_OPT_OUT_URL, pId, response);
                                    }
                                    break;

                                    case ACTION_METER_VERSION:
                                    {
                                        // The meter version is read from AppSdk even on the
                                        // tracker path.
                                        response = AppSdk.getMeterVersion();
                                        response =
                                                prepareMiscCmdResponse(ACTION_METER_VERSION, pId, response);
                                    }
                                    break;

                                    case ACTION_DEMOGRAPHIC_ID:
                                    {
                                        response = evtTracker.getDemographicId();
                                        response =
                                                prepareMiscCmdResponse(ACTION_DEMOGRAPHIC_ID, pId, response);
                                    }
                                    break;

                                    default:
                                    {
                                        evtTracker.trackEvent(eventData);
                                    }
                                    break;
                                }
                            }
                            else
                            {
                                logMessage(MSG_TRACKER_UNKNOWN_EVENT, pId);
                            }
                        }
                        else
                        {
                            logMessage(MSG_TRACKER_INVALID, pId);
                        }
                    }
                    else
                    {
                        logMessage(MSG_TRACKER_NOT_CREATED + pId, pId);
                    }
                }
            }
            else if (bsdkAction.equalsIgnoreCase(ACTION_GG_PM))
            {
                // ggPM sends an event to the AppSdk under the id; the reply is whatever
                // processAppSdkLegacyEvent returns.
                if (isValidPayload(payLoad))
                {
                    String pId = payLoad.getString(KEY_ID);
                    JSONObject pData = payLoad.getJSONObject(KEY_DATA);
                    AppSdk appSdk;

                    if (appSdks.containsKey(pId))
                    {
                        appSdk = appSdks.get(pId);

                        // Check that the AppSdk instance is valid
                        if (null != appSdk && appSdk.isValid())
                        {
                            String evtName = pData.getString(KEY_EVENT);

                            // Any non-empty event name reaches processAppSdkLegacyEvent. Unknown
                            // names are logged there.
                            if (null != evtName && (false == evtName.isEmpty()))
                            {
                                response = processAppSdkLegacyEvent(evtName, pData, appSdk, pId);
                            }
                            else
                            {
                                logMessage(MSG_APPSDK_UNKNOWN_EVENT, pId);
                            }
                        }
                        else
                        {
                            logMessage(MSG_APPSDK_INVALID, pId);
                        }
                    }
                    else
                    {
                        logMessage(MSG_APPSDK_NOT_CREATED + pId, pId);
                    }
                }
            }
            else if (bsdkAction.equalsIgnoreCase(ACTION_TIMEOUT))
            {
                // A timeout closes and drops the map entry. If one id exists in both maps, only
                // the AppSdk entry is removed.
                if (isValidPayload(payLoad))
                {
                    // Example: an id held in both maps loses its AppSdk entry on the first timeout
                    // and its tracker entry only on a second one.
                    String pId = payLoad.getString(KEY_ID);

                    if (appSdks.containsKey(pId))
                    {
                        AppSdk appSdk = appSdks.remove(pId);
                        if (null != appSdk)
                        {
                            appSdk.close();
                        }
                        logMessage("Timeout from bsdk hence deactivated AppSdk instance with id :" + pId, pId);
                    }
                    else if (eventTrackers.containsKey(pId))
                    {
                        NielsenEventTracker eventTracker = eventTrackers.remove(pId);
                        if (null != eventTracker)
                        {
                            eventTracker.close();
                        }
                        logMessage("Timeout from bsdk hence deactivated NielsenEventTracker instance with id :" + pId,
                                pId);
                    }
                    else
                    {
                        logMessage("AppSdk instance not exist for id :" + pId, pId);
                    }
                }
            }
            else
            {
                // Unrecognised actions are only logged, and the reply stays "".
                logMessage(MSG_UNKNOWN_ACTION + bsdkAction, getIdFromPayload(appInfo));
            }
        }
        catch (JSONException jEx)
        {
            // The catch keeps whatever reply was built before the failure, so an init that fails
            // after building its reply still answers result false.
            logMessage(MSG_EXCEPTION + " : processMessageFromBSDK() :: "
                    + jEx.getLocalizedMessage(), null);
        }

        return response;
    }

    /**
     * Returns true only when the payload has a non-empty id and an object under data. A missing
     * id, a missing data or a data value that is not an object throws inside the try and gives
     * false; an empty data object still passes.
     */
    boolean isValidPayload(JSONObject payload)
    {
        boolean retVal = false;

        if (null == payload)
        {
            return retVal;
        }

        try
        {
            String pId = payload.getString(KEY_ID);
            JSONObject pData = payload.getJSONObject(KEY_DATA);

            if (null == pId || pId.isEmpty())
            {
                logMessage(MSG_INVALID_ID, null);
                retVal = false;
            }
            else if (null == pData || pData.keys() == null)
            {
                logMessage(MSG_INVALID_DATA, pId);
                retVal = false;
            }
            else
            {
                retVal = true;
            }
        }
        catch (Exception e)
        {
            logMessage(MSG_EXCEPTION + " isvalidPayload() :: "
                    + e.getLocalizedMessage(), null);
            retVal = false;
        }

        return retVal;
    }

    /**
     * 
     * @param metadata
     *            json object to hold data which provide by BSDK
     * @return true if the app id is valid and was moved to key appid, false otherwise
     */
    boolean handleBsdkApId(JSONObject metadata)
    {
        boolean retVal = false;

        if (null == metadata)
        {
            return retVal;
        }

        try
        {
            // A missing apid throws and is caught, giving false.
            String bsdkAppId = metadata.getString(KEY_APID);

            // The whole id must match: P or T, then 8 upper-case letters or digits, three groups
            // of a dash and 4 such characters, then a dash and 12 such characters. For example
            // P1234ABCD-1A2B-3C4D-5E6F-1234567890AB matches, while any lower-case letter makes it
            // fail.
            Pattern pattern = Pattern.compile("([PT])([A-Z0-9]{8})((-([A-Z0-9]{4})){3})-([A-Z0-9]{12})");
            Matcher matcher = pattern.matcher(bsdkAppId);
            if (!matcher.matches())
            {
                logMessage(MSG_INVALID_APP_ID + bsdkAppId, null);
                retVal = false;
            }
            else
            {
                // Change the key for the app id from apid to appid.
                metadata.remove(KEY_APID);
                // The key changes only after a match, so a rejected id leaves apid in place and
                // appid unset.
                metadata.put(KEY_APPID, bsdkAppId);
                retVal = true;
            }
        }
        catch (Exception e)
        {
            logMessage(MSG_EXCEPTION + " handleBsdkApId() :: "
                    + e.getLocalizedMessage(), null);
            retVal = false;
        }

        return retVal;

    }

    /**
     * 
     * @param metadata
     *            json object in which change key of debug flag and its value with lib supported
     */
    void handleBsdkDebug(JSONObject metadata)
    {

        if (null == metadata)
        {
            return;
        }

        try
        {
            // If nol_sdkDebug is absent, getString throws before anything is removed, so the
            // object is left unchanged and only a log line results.
            String sdkDebug = metadata.getString(KEY_SDK_DEBUG);
            // Remove property nol_sdkDebug from metaData
            metadata.remove(KEY_SDK_DEBUG);
            // Store the value under nol_devDebug
            metadata.put(KEY_DEV_DEBUG, sdkDebug);
        }
        catch (Exception e)
        {
            logMessage(MSG_EXCEPTION + " handleBsdkDebug() :: "
                    + e.getLocalizedMessage(), null);
        }
    }

    /**
     * Fetch id from payload
     * 
     * @param metadata
     *            message json object holding the payload
     * @return id from payload
     */
    String getIdFromPayload(JSONObject metadata)
    {
        // Stays null when the message has no payload, the payload has no id, or reading fails;
        // logMessage then falls back to the platform log.
        String id = null;

        try
        {
            if (null != metadata && metadata.has(KEY_PAYLOAD))
            {
                JSONObject payload = metadata.getJSONObject(KEY_PAYLOAD);
                if (null != payload && payload.has(KEY_ID))
                {
                    id = payload.getString(KEY_ID);
                }
            }
            else
            {
                // Logged only when the payload key itself is missing, not when only the id is
                // missing.
                logMessage(MSG_INVALID_PAYLOAD, null);
            }
        }
        catch (Exception e)
        {
            logMessage(MSG_EXCEPTION + " getIdFromPlayload() :: "
                    + e.getLocalizedMessage(), null);
        }

        return id;
    }

    // Returns the AppApi of the AppSdk registered under id, or null.
    AppApi findAppApi(String id)
    {
        AppApi appApi = null;

        if (null == id || id.isEmpty())
        {
            return appApi;
        }

        // Only the AppSdk map is searched, so ids that belong to event trackers get null.
        if (appSdks.containsKey(id))
        {
            AppSdk appSdk = appSdks.get(id);
            if (null != appSdk)
            {
                appApi = appSdk.getAppApi();
            }
        }

        return appApi;
    }

    /**
     * Logs msg at error level. With a non-empty id that names a registered AppSdk, the line goes
     * to that instance's AppApi logger, prefixed with logTag; otherwise, including null, empty and
     * tracker-only ids, it goes to the Android log under logTag.
     */
    void logMessage(String msg, String id)
    {
        AppApi appApi = null;

        if (null == id || id.isEmpty())
        {
            Log.e(logTag, msg);
            return;
        }

        appApi = findAppApi(id);
        if (null != appApi)
        {
            appApi.log('E', logTag + " :: " + msg, new Object[0]);
        }
        else
        {
            Log.e(logTag, msg);
        }
    }

    /**
     * Builds {"action":cmd,"payload":{"id":id,"value":value}}. For example, optoutstatus for id
     * "p1" with "false" gives {"action":"optoutstatus","payload":{"id":"p1","value":"false"}}. A
     * null value returns "" instead of a reply.
     */
    String prepareMiscCmdResponse(String cmd, String id, String value)
    {
        String response = "";

        if (null == value)
        {
            return response;
        }

        try
        {
            JSONObject responseObject = new JSONObject(miscResponseTemplate);
            responseObject.put(KEY_ACTION, cmd);

            JSONObject responsePayload = responseObject.getJSONObject(KEY_PAYLOAD);
            responsePayload.put(KEY_ID, id);
            responsePayload.put(KEY_VALUE, value);

            response = responseObject.toString();
        }
        catch (Exception e)
        {
            // The failure is logged through the id's AppSdk logger when one exists, and the reply
            // falls back to "".
            logMessage("Exception : prepareMiscCmdResponse() :: " + e.getLocalizedMessage(), id);
            response = "";
        }

        return response;
    }

    /**
     * Closes all NielsenEventTracker and AppSdk instances and clears them.
     */
    public void close()
    {

        // Each instance is closed before the maps are cleared, so no registered instance is
        // dropped while still open.
        if (null != eventTrackers)
        {
            for (Map.Entry<String, NielsenEventTracker> evtTracker : eventTrackers.entrySet())
            {
                NielsenEventTracker eventTracker = evtTracker.getValue();
                if (null != eventTracker)
                {
                    eventTracker.close();
                }
            }

            // After clearing, later messages for these ids are logged as not created until a new
            // init registers them again.
            eventTrackers.clear();
        }

        if (null != appSdks)
        {
            for (Map.Entry<String, AppSdk> sdk : appSdks.entrySet())
            {
                AppSdk appSdk = sdk.getValue();
                if (null != appSdk)
                {
                    appSdk.close();
                }
            }

            appSdks.clear();
        }
    }

    /**
     * Reads intType from the payload itself, not from ggParams, and returns h for HybridWebview or
     * w for ReactWebview, compared without case. A missing key returns "" silently; any other
     * value returns "" with a log line, and callers then leave intType out of the init data.
     */
    String handleIntegrationType(JSONObject payLoad)
    {
        String intCode = "";

        if (null == payLoad)
        {
            return intCode;
        }

        try
        {
            boolean hasIntType = payLoad.has(KEY_INT_TYPE);

            if (hasIntType)
            {
                String intType = payLoad.getString(KEY_INT_TYPE);

                if (intType.equalsIgnoreCase(INT_TYPE_HYBRID))
                {
                    intCode = INT_CODE_HYBRID;
                }
                else if (intType.equalsIgnoreCase(INT_TYPE_REACT))
                {
                    intCode = INT_CODE_REACT;
                }
                else
                {
                    logMessage(" Invalid integration type passed by BSDK " + intType, null);
                }
            }
        }
        catch (Exception e)
        {
            logMessage(MSG_EXCEPTION + " handleIntegrationType() :: "
                    + e.getLocalizedMessage(), null);
        }

        return intCode;
    }
}
