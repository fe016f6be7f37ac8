package com.torvetia.app.sdk;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *   Class is interface between the Javascript and Nielsen's SDK.
 */
public class NielsenAppSDKJSHandler {

	/**
	 *  tag used to log with.
	 */
	private final String logTag = this.getClass().getName();

	/**
	 *  Member variable to store context.
	 */
	private Context context = null;

	/**
	 *  Member variable to store nielsen trackers.
	 */
	private HashMap<String, NielsenEventTracker> eventTrackers = null;

	/**
	 *  Member variable to store nielsen app sdks.
	 */
	private HashMap<String, AppSdk> appSdks = null;

	/**
	 *  Member variable to store api type from bsdk.
	 */
	private String apiType = null;
 
	/**
	 *  Constant used to hold optOut on.
	 */
	private String optOutTrueUrl = "nielsenappsdk://1"; 

	/**
	 *  Constant used to hold optOut off.
	 */
	private String optOutFalseUrl = "nielsenappsdk://0"; 

	/**
	 *  Constant used to hold init payload template.
	 */
	private String initResponseTemplate = "{\"action\" : \"init-ggPM\",\"payload\" : { \"id\" : \"player_id\", \"result\" : \"true\",\"platform\":\"android\"}}";

	/**
	 *  Constant used to hold other cmds payload template.
	 */
	private String miscResponseTemplate = "{\"action\" : \"\",\"payload\" : { \"id\" : \"\", \"value\" : \"\"}}";

	/**
	 *  Constant used to hold optout on json string
	 */
	private String optOutOnJson = "{\"optout\":\"" + optOutTrueUrl + "\"}";

	/**
	 *  Constant used to hold optout off json string
	 */
	private String optOutOffJson = "{\"optout\":\"" + optOutFalseUrl + "\"}";

	/**
	 *  Constant used to specify owner name.
	 */
	private final static String ownerName = "NielsenAppSDKJSHandler";

	/**
	 *  Constant used to get owner key.
	 */
	private final static String ownerKey = "owner";

	/**
	 *  Constant used to get action data.
	 */ 
	private final static String actionKey = "action";

	/**
	 *  Constant used to get id.
	 */
	private final static String idKey = "id"; 

	/**
	 *  Constant used to get " data " key.
	 */
	private final static String dataKey = "data"; 

	/**
	 *  Constant used for " ggParams " key.
	 */
	private final static String ggParamsKey = "ggParams"; 

	/**
	 *  Constant used for " event " key.
	 */
	private final static String eventKey = "event"; 
 
	/**
	 *  Constant used for " droidid " key.
	 */
	private final static String droidIdKey = "droidid"; 

	/**
	 *  Constant used to get payload.
	 */
	private final static String payloadKey = "payload"; 

	/**
	 *  const string for " result " 
	 */
	private final static String resultKey = "result"; 

	/**
	 *  constant used for platform key.
	 */
	private final static String platformKey = "platform"; 

	/**
	 *  constant used for value key.
	 */
	private final static String valueKey = "value"; 

	/**
	 *  constant used for optout key.
	 */
	private final static String optoutKey = "optout"; 

	/**
	 *  constant used for android.
	 */
	private final static String androidValue = "android"; 

	/**
	 *  constant used for const string for " yes "
	 */
	private final static String yesValue = "yes"; 

	/**
	 *  constant used for my string for " no "
	 */
	private final static String noValue = "no"; 

	/**
	 *  constant used for my string for " 1 "
	 */
	private final static String oneValue = "1"; 

	/**
	 *  constant used for my string for " 0 "
	 */
	private final static String zeroValue = "0"; 

	/**
	 *  constant used for const string for " pause "
	 */
	private final static String pauseValue = "pause";

	/**
	 *  constant used for true string
	 */
	private final static String trueValue = "true";

	/**
	 *  constant used for false string
	 */
	private final static String falseValue = "false";

	/**
	 *  constant used in post message
	 */
	private final static String initTrackEventAction = "init-trackEvent"; 

	/**
	 *  constant used in post message
	 */
	private final static String initGgPMAction = "init-ggPM"; 

	/**
	 *  constant used in post message
	 */
	private final static String contentValue = "content";

	/**
	 *  constant used in post message
	 */
	private final static String typeKey = "type";

	/**
	 *  constant used in post message
	 */
	private final static String param1Key = "param1";

	/**
	 *  constant used in post message
	 */
	private final static String sdkDebugKey = "nol_sdkDebug";

	/**
	 *  constant used in post message
	 */
	private final static String devDebugKey = "nol_devDebug";

	/**
	 *  constant used in post message
	 */
	private final static String apidKey = "apid";

	/**
	 *  constant used in post message
	 */
	private final static String appidKey = "appid";
	/**
	 *  constant used in post message
	 */
	private final static String intTypeKey = "intType";
	/**
	 *  constant used in post message
	 */
	private final static String hybridWebviewValue = "HybridWebview";

	/**
	 *  constant used in post message
	 */
	private final static String reactWebviewValue = "ReactWebview";

	/**
	 *  constant used in post message
	 */
	private final static String hValue = "h";

	/**
	 *  constant used in post message
	 */
	private final static String wValue = "w";

	/**
	 *  constant used for pass api name 
	 */
	private final static String trackEventAction = "trackEvent";

	private final static String initAction = "init";

	private final static String ggPMAction = "ggPM";

	private final static String timeoutAction = "timeout";

	private final static String updateOttAction = "updateott";

	private final static String optOutStatusAction = "optoutstatus";

	private final static String optOutUrlAction = "optouturl";

	private final static String meterVersionAction = "meterversion";

	private final static String demographicIdAction = "demographicid";

	private final static String loadMetadataAction = "loadmetadata";

	private final static String setPlayheadPositionAction = "setplayheadposition";

	private final static String sendId3Action = "sendid3";

	private final static String endAction = "end";

	private final static String stopAction = "stop";

	private final static String flushAction = "flush";

	private final static String staticStartAction = "staticstart";

	private final static String staticEndAction = "staticend";

	/**********************
	 *  - Strings for logging 
	 **********************/ 

	/**
	 *  String to add owner error message. (unknown owner)
	 */
	private final static String unknownOwnerMessage = "Unknown owner :";

	/**
	 *  String to add json error message. (json serializaion)
	 */
	private final static String jsonSerializationMessage = "JSON serialization message :";

	/**
	 *  String to add exception message. 
	 */
	private final static String exceptionMessage = "Exception :";

	/**
	 *  String to log a received post message. 
	 */
	private final static String receivedPostMessage = "Received postMessage : ";

	/**
	 *  String to log the returned response. 
	 */
	private final static String returningResponseMessage = "Returning response to BSDK :";

	/**
	 *  String to add exception message. 
	 */
	private final static String trackerAlreadyCreatedMessage = "NielsenEventTracker instance already created with id ";

	/**
	 *  String to add exception message. 
	 */
	private final static String trackerInvalidMessage = "NielsenEventTracker instance is created but it's invalid ";

	/**
	 *  String to add exception message. 
	 */
	private final static String trackerCreateFailureMessage = "Failure to create NielsenEventTracker instance: ";

	/**
	 *  String to add exception message. 
	 */
	private final static String trackerNotCreatedMessage = "NielsenEventTracker instance not created for id : ";

	/**
	 *  String to add exception message. 
	 */
	private final static String appSdkAlreadyCreatedMessage = "AppSdk instance already created with id ";
	/**
	 *  String to add exception message. 
	 */
	private final static String appSdkInvalidMessage = "AppSdk instance is created but it's invalid ";
	/**
	 *  String to add exception message. 
	 */
	private final static String appSdkCreateFailureMessage = "Failure to create AppSdk instance: ";

	/**
	 *  String to add exception message. 
	 */
	private final static String trackerUnknownEventMessage = "NielsenEventTracker Unknown event ";

	/**
	 *  String to add exception message. 
	 */
	private final static String appSdkUnknownEventMessage = "AppSdk Unknown event ";

	/**
	 *  String to add exception message. 
	 */
	private final static String appSdkNotCreatedMessage = "AppSdk instance not created for id : ";

	/**
	 *  String to add exception message. 
	 */
	private final static String unknownActionMessage = "Unknown action : ";

	/**
	 *  String to add exception message. 
	 */
	private final static String invalidPayloadMessage = " Invalid payload ";

	/**
	 *  String to add exception message. 
	 */
	private final static String invalidActionMessage = " Invalid action ";

	/**
	 *  String to add exception message. 
	 */
	private final static String invalidJsonMessage = "Invalid json data received from BSDK";

	/**
	 *  String to add exception message. 
	 */
	private final static String invalidDataMessage = " Invalid data ";

	/**
	 *  String to add exception message. 
	 */
	private final static String invalidIdMessage = " Invalid id ";

	/**
	 *  String to add exception message. 
	 */
	private final static String invalidAppIdMessage = "Invalid app id passed by BSDK : ";
	/**
	 *  Default constructor, not used.
	 *  @see #NielsenAppSDKJSHandler(Context , String)
	 */
	private NielsenAppSDKJSHandler() {
	}
	/**
	 *  Constructor for Java layer to handle all Javascript related communications.
	 *  @param ctx the context of Android application.
	 *  @param name api type used by BSDK.
	 *  @see #NielsenAppSDKJSHandler()
	 */
	public NielsenAppSDKJSHandler(Context ctx, String name) {

		// The maps are keyed by the player id sent by the BSDK. The api type chosen here decides
		// which map an init fills.
		context = ctx; 
		eventTrackers = new HashMap<String, NielsenEventTracker>();
		appSdks = new HashMap<String, AppSdk>();
		apiType = name;
	}
	/**
	 *  Process appsdk event(appsdk api commands) and return the response.
	 *  @param event event name to be processed
	 *  @param data event data passed from BSDK
	 *  @param sdk AppSdk instance
	 *  @param id player id
	 *  @return Response String.
	 */
	private String processAppSdkEvent(String event, JSONObject data, AppSdk sdk, String id) {

		String result = "";

		if (sdk != null && event != null && !event.isEmpty() && data != null) {
			try {
				// An English locale keeps the lower-casing independent of the device locale, so
				// event names still match the lower-case case labels.
				switch( event.toLowerCase(Locale.ENGLISH))
				{
					// Playhead commands

					case loadMetadataAction:
						JSONObject param1 = data.getJSONObject(param1Key);
						String type = param1.getString(typeKey);
						// A content type starts play with an empty object before its metadata is
						// loaded. Other types only load metadata.
						if (type.equalsIgnoreCase(contentValue)) {
							sdk.play(new JSONObject());
						}
						sdk.loadMetadata(param1);
						break;
					case setPlayheadPositionAction:
						sdk.setPlayheadPosition(data.getLong(param1Key));
						break;
					case sendId3Action:
						sdk.sendID3(data.getString(param1Key));
						break;
					case endAction:
						sdk.end();
						break;
					case stopAction:
					// For AppSdk, flush is handled exactly like stop.
					case flushAction:
						sdk.stop();
						break;

					// Meter info commands

					case optOutUrlAction:
						String optOutUrl = sdk.userOptOutURLString();
						// Reply commands wrap their value with prepareMiscCmdResponse. A null
						// value there yields an empty string.
						result = prepareMiscCmdResponse(optOutUrlAction, id, optOutUrl); 
						break;
					case meterVersionAction:
						String meterVersion = AppSdkBase.getMeterVersion();
						result = prepareMiscCmdResponse(meterVersionAction, id, meterVersion); 
						break;
					case demographicIdAction:
						String demoId = sdk.getDemographicId();
						result = prepareMiscCmdResponse(demographicIdAction, id, demoId); 
						break;
					case optOutStatusAction:
						boolean optOutStatus = sdk.getOptOutStatus();
						String optOutStatusStr = "false";
						if (optOutStatus) {
							optOutStatusStr = "true";
						}
						result = prepareMiscCmdResponse(optOutStatusAction, id, optOutStatusStr); 
						break;
					case staticStartAction:
						sdk.loadMetadata(data.getJSONObject(param1Key));
						break;
					case updateOttAction:
						JSONObject ottData = data.getJSONObject(param1Key);
						sdk.updateOTT(ottData);
						break;
					case staticEndAction:
						sdk.staticEnd();
						break;
					default:
						String logMsg = appSdkUnknownEventMessage + event.toLowerCase(Locale.ENGLISH);
						logMessage(logMsg, null);
						break;
				}
			}
			catch(JSONException e) {
				String errMsg = exceptionMessage + " processAppSdkLegacyEvent() :: " + e.getLocalizedMessage();
				logMessage(errMsg, null);
				// A missing or mistyped param1 gives "false". Commands that send no reply give an
				// empty string.
				result = falseValue;
			}
		}

		return result;
	}

	/**
	 *  Handle post message from BSDK
	 *  @param jsonData Javascript string passed from BSDK
	 */
	@JavascriptInterface
	public String postMessage(String jsonData) {

		// The bridge returns "false" for empty input, an unknown owner, or any exception.
		// Otherwise it returns whatever processMessageFromBsdk produced, which is an empty string
		// for most failures and for commands without a reply.
		String result = falseValue;
		String msg = receivedPostMessage + jsonData;
		Log.d(logTag, msg); 
		if (jsonData != null && !jsonData.isEmpty()) {
			try{
				JSONObject jData = new JSONObject(jsonData);

				// Validate the owner key in json
				if ((jData.has(ownerKey)) && ((jData.getString(ownerKey)).equalsIgnoreCase(ownerName))) {

					// Process jsondata further
					result = processMessageFromBsdk(jData);
				}
				else {
					String str = unknownOwnerMessage + jsonData;
					logMessage(str, getIdFromPayload(jData)); 
				}
			}
			catch (JSONException e) {
				msg = jsonSerializationMessage + "::" + e.getLocalizedMessage();
				logMessage("postMessage::" + msg, null); 
			}
			catch (Exception ex) {
				msg = exceptionMessage + "::postMessage : " + ex.getLocalizedMessage();
				logMessage(msg, null); 
			}
		}
		msg = returningResponseMessage + result; 
		Log.d(logTag, msg); 
		return result;
	}

	/**
	 *  Process post message from BSDK
	 *  @param jData the post message json data
	 */
	String processMessageFromBsdk(JSONObject jData) {
		String result = "";
		// Postmessage data to be handled
		if (jData != null) {

			// Fetch action
			// Action has to be present in the jData
			if (jData.has(actionKey)) {

				// Fetch payload
				// Payload has to be present in the jData
				if (jData.has(payloadKey)) {

					try {
						String action = jData.getString(actionKey);
						JSONObject payload = jData.getJSONObject(payloadKey);

						// init for the trackEvent api type creates a NielsenEventTracker
						if ((action.equalsIgnoreCase(initAction)) && (apiType.equalsIgnoreCase(trackEventAction))) {

							if (!isValidPayload(payload)) {
								logMessage(trackerCreateFailureMessage, null);
								return result;
							}

							String id = payload.getString(idKey);
							JSONObject metadata = payload.getJSONObject(dataKey);

							// The response starts with result "false". It is switched to "true"
							// only after every check passes, so each early return sends the
							// failure response for this id.
							JSONObject responsePayload = new JSONObject(initResponseTemplate);
							responsePayload.put(actionKey, initTrackEventAction);

							JSONObject payloadObj = responsePayload.getJSONObject(payloadKey);
							payloadObj.put(idKey, id);
							payloadObj.put(resultKey, falseValue);
							payloadObj.put(platformKey, androidValue);
							result = responsePayload.toString();

							// A repeated id is only logged. Creation still goes ahead, and the put
							// below replaces the earlier tracker in the map and closes it.
							if (eventTrackers.containsKey(id)) {

								// Nielsentracker is already created with same id. BSDK is trying to initialize again the tracker
								String logMsg = trackerAlreadyCreatedMessage  + id; 
								logMessage(logMsg, id);
							}
							if (payload.has(droidIdKey) && metadata.has(ggParamsKey)) {
								String apid = payload.getString(droidIdKey);
								// An empty droid id returns the failure response built above, and
								// no instance is created.
								if (apid.isEmpty()) {
									return result;
								}
								JSONObject customMetadata = metadata.getJSONObject(ggParamsKey);
								customMetadata.put(apidKey, apid);

								// Validate the app id format and change it from apid to app id
								if (!handleBsdkAppId(customMetadata)) { 
									return result;
								}

								// Handling nol_sdkDebug to nol_devDebug
								handleBsdkDebug(customMetadata);

								// An unknown or missing integration type gives an empty string,
								// and intType is then left out of the metadata.
								String intType = handleIntegrationType(payload);
								if (!intType.isEmpty())
								{
									customMetadata.put(intTypeKey, intType); 
								}

								NielsenEventTracker nielsenEventTracker = new NielsenEventTracker(context, customMetadata, null);

								// Store the instances for further operation
								NielsenEventTracker tracker = eventTrackers.put(id, nielsenEventTracker);
								if (tracker != null) {
									tracker.close();
								}

								if (!nielsenEventTracker.isValid()) {
									logMessage(trackerInvalidMessage, id);
									return result;
								}  
								// Checking optOut value present in init metadata
								if (customMetadata.has(optoutKey)) {

									// Only true/1/yes turns opt-out on and only false/0/no turns
									// it off, in any case. Any other value leaves the opt-out
									// state untouched.
									String optOutValue = customMetadata.getString(optoutKey).toLowerCase(Locale.ENGLISH);

									// Turn the optOut on or off
									if (optOutValue.equalsIgnoreCase(trueValue) || optOutValue.equalsIgnoreCase(oneValue) || optOutValue.equalsIgnoreCase(yesValue)) {
										nielsenEventTracker.trackEvent(new JSONObject(optOutOnJson));
									} else if (optOutValue.equalsIgnoreCase(falseValue) || optOutValue.equalsIgnoreCase(zeroValue) || optOutValue.equalsIgnoreCase(noValue)) {
										nielsenEventTracker.trackEvent(new JSONObject(optOutOffJson));
									}
								}
								payloadObj.put(resultKey, trueValue);
								result = responsePayload.toString();
							}
							else {
								logMessage(trackerCreateFailureMessage, id);
							}
						}
						// init for the ggPM api type creates an AppSdk
						else if (action.equalsIgnoreCase(initAction)) { 

							if (!isValidPayload(payload)) {
								logMessage(appSdkCreateFailureMessage, null);
								return result;
							}    
							String id = payload.getString(idKey);
							JSONObject metadata = payload.getJSONObject(dataKey);

							JSONObject responsePayload = new JSONObject(initResponseTemplate);
							responsePayload.put(actionKey, initGgPMAction);

							JSONObject payloadObj = responsePayload.getJSONObject(payloadKey);
							payloadObj.put(idKey, id);
							payloadObj.put(resultKey, falseValue);
							payloadObj.put(platformKey, androidValue);
							result = responsePayload.toString();

							if (appSdks.containsKey(id)) {

								// Appsdk is already created with same id. BSDK is trying to initialize again the appsdk
								String logMsg = appSdkAlreadyCreatedMessage + id;
								logMessage(logMsg, id);
							}
							if (payload.has(droidIdKey) && metadata.has(ggParamsKey)) {
								String apid = payload.getString(droidIdKey);
								if (apid.isEmpty()) {
									return result;
								}
								JSONObject customMetadata = metadata.getJSONObject(ggParamsKey);
								customMetadata.put(apidKey, apid);

								// Here the debug key is renamed before the app id is checked,
								// while the tracker path checks first. Either way, a failed check
								// returns before any instance is created.
								handleBsdkDebug(customMetadata);
								// Validate the app id format and change it from apid to app id
								if (!handleBsdkAppId(customMetadata)) {   
									return result;
								}

								String intType = handleIntegrationType(payload);
								if (!intType.isEmpty())
								{
									customMetadata.put(intTypeKey, intType); 
								}

								// Unlike the tracker path, opt-out is applied before the validity
								// check. The instance is also stored even when it later proves
								// invalid.
								AppSdk appSdk = new AppSdk(context, customMetadata, null);

								// Store the instances for further operation
								AppSdk appsdk = appSdks.put(id, appSdk);
								if (appsdk != null) {
									appsdk.close();
								}

								// Checking optOut value present in init metadata
								if (customMetadata.has(optoutKey)) {
									String optOutValue = customMetadata.getString(optoutKey).toLowerCase(Locale.ENGLISH);

									// Turn on the optout 
									if (optOutValue.equalsIgnoreCase(trueValue) || optOutValue.equalsIgnoreCase(oneValue) || optOutValue.equalsIgnoreCase(yesValue)) {
										appSdk.userOptOut(optOutTrueUrl);
									} 
									// Turn off the optout
									else if (optOutValue.equalsIgnoreCase(falseValue) || optOutValue.equalsIgnoreCase(zeroValue) || optOutValue.equalsIgnoreCase(noValue)) {

										appSdk.userOptOut(optOutFalseUrl);

									}
								}
								if (!appSdk.isValid()) {

									logMessage(appSdkInvalidMessage, id);
									return result;
								}  
								payloadObj.put(resultKey, trueValue);
								result = responsePayload.toString();
							}
							else {
								logMessage(appSdkCreateFailureMessage, id);
							}
						}
						// trackEvent is called for trackEvent API
						else if (action.equalsIgnoreCase(trackEventAction)) {

							if (!isValidPayload(payload)) {
								return result;
							}

							String id = payload.getString(idKey);
							JSONObject data = payload.getJSONObject(dataKey);

							if (!eventTrackers.containsKey(id)) {
								String logMsg = trackerNotCreatedMessage + id;    
								logMessage(logMsg, id);
								return result;
							}

							NielsenEventTracker nielsenEventTracker = eventTrackers.get(id);

							if (nielsenEventTracker == null || !nielsenEventTracker.isValid()) { 
								logMessage(trackerInvalidMessage, id);
								return result;
							}

							JSONObject eventMetadata = new JSONObject();

							// A flush event is sent as a pause event
							if ((data.getString(eventKey)).equalsIgnoreCase(flushAction)) {
								// For a tracker, flush is sent as a pause event built from
								// scratch. Every other event sends the param1 object unchanged,
								// and a missing param1 throws.
								eventMetadata.put(eventKey, pauseValue);
							} else {
								eventMetadata = data.getJSONObject(param1Key);
							}
							if (!data.has(eventKey)) {
								logMessage(trackerUnknownEventMessage, id);
								return result;
							}
							String event = data.getString(eventKey).toLowerCase(Locale.ENGLISH); 

							switch(event)
							{
								case optOutStatusAction:  
									// These meter queries return a JSON reply. Every other event
									// goes to trackEvent and the method returns an empty string.
									String optOutStatus = nielsenEventTracker.getOptOutStatus() ? trueValue : falseValue;
									result = prepareMiscCmdResponse(optOutStatusAction, id, optOutStatus); 
									break;

								case optOutUrlAction:
									String optOutUrl = nielsenEventTracker.userOptOutURLString();
									result = prepareMiscCmdResponse(optOutUrlAction, id, optOutUrl); 
									break;

								case meterVersionAction:
									String meterVersion = AppSdkBase.getMeterVersion();
									result = prepareMiscCmdResponse(meterVersionAction, id, meterVersion); 
									break;

								case demographicIdAction:
									String demoId = nielsenEventTracker.getDemographicId();
									result = prepareMiscCmdResponse(demographicIdAction, id, demoId); 
									break;

								// Calling trackEvent to process video player related commands
								default:
									nielsenEventTracker.trackEvent(eventMetadata);
									break;
							}
						}
						// ggPM is called for appsdk api
						else if (action.equalsIgnoreCase(ggPMAction)) { 

							if (!isValidPayload(payload)) {
								return result;
							}
							String id = payload.getString(idKey);
							JSONObject data = payload.getJSONObject(dataKey);

							if (!appSdks.containsKey(id)) {                   
								String logMsg = appSdkNotCreatedMessage + id;
								logMessage(logMsg, id); 
								return result;
							} 
							AppSdk appSdk = appSdks.get(id);

							if (appSdk == null || !appSdk.isValid()) {
								logMessage(appSdkInvalidMessage, id);
								return result;
							}
							// A missing event key throws here and is caught below. The
							// empty-string check only covers an event that is present but blank.
							String event = data.getString(eventKey);    

							if (event == null || event.isEmpty()) {
								logMessage(appSdkUnknownEventMessage, id);
								return result;
							}

							result = processAppSdkEvent(event, data, appSdk, id);
						}
						// timeout is called for timeout error case
						else if (action.equalsIgnoreCase(timeoutAction)) { 
							if (!isValidPayload(payload)) {
								return result;
							}

							String id = payload.getString(idKey);
							// When an id exists in both maps, the AppSdk entry is removed first.
							// The removed instance is closed, as close() closes stored instances.
							if (appSdks.containsKey(id)) { 
								AppSdk appsdk = appSdks.remove(id);
								if (appsdk != null) {
									appsdk.close();
								}
								String logMsg = "Timeout from bsdk hence deactivated AppSdk instance with id :" + id;
								logMessage(logMsg, id);
							}
							else if (eventTrackers.containsKey(id)) { 
								NielsenEventTracker tracker = eventTrackers.remove(id);
								if (tracker != null) {
									tracker.close();
								}
								String logMsg = "Timeout from bsdk hence deactivated NielsenEventTracker instance with id :" + id;
								logMessage(logMsg, id);
							}
							else {
								String logMsg = "AppSdk instance not exist for id :" + id;
								logMessage(logMsg, id);
							}
						}
						else {  

							// Unknown action received
							String logMsg = unknownActionMessage + action;
							logMessage(logMsg, getIdFromPayload(jData));
						}
					}
					catch (JSONException e) {
						String errMsg = exceptionMessage + " : processMessageFromBSDK() :: " + e.getLocalizedMessage();
						logMessage(errMsg, null);
					}
				}  
				else {
					// Payload not present
					logMessage(invalidPayloadMessage, null);
				}
			}
			else {
				// Action not present in the jData
				logMessage(invalidActionMessage, getIdFromPayload(jData));

			}
		}
		else {

			// Invalid json data received from BSDK. Do not proceed
			logMessage(invalidJsonMessage, null);
		}
		return result;
	}

	/**
	 *  Function to validate payload
	 *  @param payload post message payload
	 */
	boolean isValidPayload(JSONObject payload) {

		boolean result = false;

		if (payload != null) {

			try {
				// A missing id or data key, or a non-object data value, throws and is reported as
				// an invalid payload.
				String id = payload.getString(idKey);
				JSONObject metadata = payload.getJSONObject(dataKey);

				if (id == null || id.isEmpty()) {
					logMessage(invalidIdMessage, null);
					return result;
				}
				else if (metadata == null || metadata.keys() == null) {
					logMessage(invalidDataMessage, id);
					return result;
				}
				result = true;
			}
			catch(Exception ex) {
				String errMsg = exceptionMessage + " isvalidPayload() :: " + ex.getLocalizedMessage(); 
				logMessage(errMsg, null);
			}
		}
		return result;
	}
	boolean handleBsdkAppId(JSONObject customMetadata) {

		boolean result = false; 
		if (customMetadata != null) {
			try {
				String apid = customMetadata.getString(apidKey);              

				// validate regex
				Pattern appIdPattern = Pattern.compile("([PT])([A-Z0-9]{8})((-([A-Z0-9]{4})){3})-([A-Z0-9]{12})");
				Matcher matcher = appIdPattern.matcher(apid);

				// On a match the value moves from "apid" to "appid". On no match the metadata
				// keeps "apid" and the caller returns without creating an instance.
				if (matcher.matches()) {
					// Replace apid with app id
					customMetadata.remove(apidKey);
					customMetadata.put(appidKey, apid);
					result = true;
				}
				else {

					// App id does not have valid format
					String logMsg = invalidAppIdMessage + apid;
					logMessage(logMsg, null);
				}
			}
			catch(Exception ex) {
				String logMsg = exceptionMessage + " handleBsdkApId() :: " + ex.getLocalizedMessage();
				logMessage(logMsg, null);
			}
		}
		return result;
	}
	void handleBsdkDebug(JSONObject customMetadata) {
		if (customMetadata != null) {
			try {
				// If nol_sdkDebug is absent, getString throws and the metadata is left as it was.
				// The exception is only logged and does not stop initialisation.
				String val = customMetadata.getString(sdkDebugKey);
				customMetadata.remove(sdkDebugKey);
				customMetadata.put(devDebugKey, val);
			}
			catch(Exception ex) {
				String logMsg = exceptionMessage + " handleBsdkDebug() :: " + ex.getLocalizedMessage();                
				logMessage(logMsg, null);
			}
		}
	}
	/**
	 *  Fetch id from the jData
	 *  @param jData post message json data
	 *  @return player id fetched from jData
	 */
	String getIdFromPayload(JSONObject jData) {

		// Null is returned when the payload or id is missing or unreadable. Callers then log
		// without an instance logger.
		String id = null;

		try {
			if ((jData != null) && (jData.has(payloadKey))) {

				JSONObject payload = jData.getJSONObject(payloadKey);

				if (payload.has(idKey)) {

					id = payload.getString(idKey);  
				}
			}
			else {
				logMessage(invalidPayloadMessage, null);
			}  
		}
		catch (Exception ex) {
			String msg = exceptionMessage + " getIdFromPlayload() :: " + ex.getLocalizedMessage();
			logMessage(msg, null);
		}
		return id;
	}

	AppApi findAppApi(String id) {  
		AppSdkBase appSdk = null;
		AppApi appApi = null;

		// Get the app sdk instance to fetch app api instance
		if (id != null && !id.isEmpty() && appSdks.containsKey(id)) {
			appSdk =  appSdks.get(id);
			if (appSdk != null) {
				appApi = appSdk.getAppApi();
			}  
		}
		return appApi; 
	}

	void logMessage(String logMsg, String id) {
		AppApi appApi = null;  
		if (id != null && !id.isEmpty()) {
			// Only AppSdk ids are looked up for their own logger. Tracker ids and unknown ids fall
			// back to the Android error log.
			appApi = findAppApi(id);
			if (appApi != null) {
				appApi.log('E', logTag + " :: " + logMsg, new Object[0]); 
			}
			else {
				Log.e(logTag, logMsg);
			}
		}
		else {
			Log.e(logTag, logMsg);
		}
	}
	String prepareMiscCmdResponse(String command, String id, String commandVal) {
		String result = "";

		// A null value produces an empty reply rather than a JSON object with a null value.
		if (commandVal != null) {
			try {
				// The template fixes the reply shape: action, plus a payload holding id and value.
				JSONObject miscData = new JSONObject(miscResponseTemplate);
				miscData.put(actionKey, command);
				JSONObject payloadData = miscData.getJSONObject(payloadKey);
				payloadData.put(idKey, id);
				payloadData.put(valueKey, commandVal);

				result = miscData.toString();
			}
			catch (Exception ex) {

				String msg = exceptionMessage + " prepareMiscCmdResponse() :: " + ex.getLocalizedMessage(); 
				logMessage(msg, id);
			}
		}
		return result;
	}
	/**
	 * Every stored tracker and AppSdk is closed, and both maps are emptied. Instances already
	 * removed by a timeout were closed then and are not reached here.
	 */
	public void close() {
		if (eventTrackers != null) {
			for (Map.Entry<String, NielsenEventTracker> t:eventTrackers.entrySet()) {
				NielsenEventTracker tracker = t.getValue();

				if (tracker != null) {
					tracker.close();
				}
			}
			eventTrackers.clear();
		}
		if (appSdks != null) {
			for (Map.Entry<String, AppSdk> s:appSdks.entrySet()) {
				AppSdk appsdk = s.getValue();

				if (appsdk != null) {
					appsdk.close();
				}
			}
			appSdks.clear(); 
		}
	}
	String handleIntegrationType(JSONObject payload) {
		String result = "";
		if (payload != null) {
			try {
				if (payload.has(intTypeKey)) {
					String intType = payload.getString(intTypeKey);  
					// HybridWebview maps to "h" and ReactWebview to "w", ignoring case. Anything
					// else is logged and gives an empty string.
					if (intType.equalsIgnoreCase(hybridWebviewValue)) {
						result = hValue;
					}   
					else if (intType.equalsIgnoreCase(reactWebviewValue)) {
						result = wValue; 
					}   
					else {  
						String logMsg = " Invalid integration type passed by BSDK " + intType;    
						logMessage(logMsg, null); 
					}
				}
			}
			catch(Exception ex) {
				String logMsg = exceptionMessage + " handleIntegrationType() :: " + ex.getLocalizedMessage();  
				logMessage(logMsg, null);
			}
		}
		return result; 
	}
}
