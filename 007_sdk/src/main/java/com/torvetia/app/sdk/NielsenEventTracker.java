package com.torvetia.app.sdk;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Track Event API
 */
@SuppressWarnings("unused")
public class NielsenEventTracker implements Closeable
{
	public static final String TRACK_EVENT_PARAM_EVENT = "event";
	public static final String TRACK_EVENT_PARAM_TYPE = "type";
	public static final String TRACK_EVENT_PARAM_METADATA = "metadata";
	public static final String TRACK_EVENT_PARAM_PLAYHEADPOSITION = "playheadPosition";
	public static final String TRACK_EVENT_PARAM_OPTOUT = "optout";
	public static final String TRACK_EVENT_PARAM_OTTDATA = "ottData";
	public static final String TRACK_EVENT_PARAM_ID3DATA = "id3Data";
	public static final String TRACK_EVENT_PARAM_EVENT_PLAYHEAD = "playhead";
	public static final String TRACK_EVENT_PARAM_EVENT_PAUSE = "pause";
	public static final String TRACK_EVENT_PARAM_EVENT_COMPLETE = "complete";
	public static final String TRACK_EVENT_PARAM_EVENT_ADSTOP = "adStop";
	public static final String TRACK_EVENT_PARAM_TYPE_CONTENT = "content";
	public static final String TRACK_EVENT_PARAM_TYPE_AD = "ad";
	public static final String TRACK_EVENT_PARAM_TYPE_STATIC = "static";
	public static final String TRACK_EVENT_PARAM_METADATA_CONTENT = "content";
	public static final String TRACK_EVENT_PARAM_METADATA_AD = "ad";
	public static final String TRACK_EVENT_PARAM_METADATA_STATIC = "static";

	// State Constants for TrackEvent API
	private static final int STATE_IDLE = 0;
	private static final int STATE_CONTENT = 1;
	private static final int STATE_AD = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_COMPLETED = 4;

	// Action Constants for TrackEvent API
	private static final int ACTION_CONTENT_LOAD = 1;
	private static final int ACTION_AD_LOAD = 2;
	private static final int ACTION_AD_END = 3;
	private static final int ACTION_CONTENT_SWITCH = 4;
	private static final int ACTION_STOP = 5;
	private static final int ACTION_END = 6;
	private static final int ACTION_LOAD_STATIC = 7;
	private static final int ACTION_CLEAR_AD = 8;
	private static final int ACTION_SEND_ID3 = 9;
	private static final int ACTION_PLAY = 10;

	private static final int AD_TYPE_NONE = 0;
	private static final int AD_TYPE_PREROLL = 1;
	private static final int AD_TYPE_MIDROLL = 2;
	private static final int AD_TYPE_POSTROLL = 3;

	// Ad Constants for TrackEvent API
	private static final String PREROLL_TYPE = "preroll";
	private static final String MIDROLL_TYPE = "midroll";
	private static final String POSTROLL_TYPE = "postroll";

	// Variables for TrackEvent API
	private int state = STATE_IDLE;
	private AppSdk sdk = null;
	private SdkContext logger = null;
	private AppUtils jsonHelper = null;
	private JSONObject lastContent, lastAd;
	private JSONObject playData = new JSONObject();
	private JSONObject eventData, metadata, contentMetadata, adMetadata, staticMetadata;
	private String playheadPosition, id3Data;
	private boolean skipStop = false;
	private boolean adMetadataValid = true;

	@Deprecated
	public NielsenEventTracker(Context context, String appInfo, IAppNotifier notifier)
	{
		// Create JSON object and set sdkapitype as "t" to identify that it's trackevents variant
		try
		{
			if (appInfo != null)
			{
				// The string is re-serialized with sdkapitype added. If it is not valid JSON, the
				// exception is logged and the original string is passed on unchanged, without the
				// marker.
				JSONObject jo = new JSONObject(appInfo);
				jo.put("sdkapitype", "t");
				appInfo = jo.toString();
			}
		}
		catch (JSONException e)
		{
			Log.e("NielsenAPPSDK", "Exception occurred while creating NielsenEventTracker instance." + e.getMessage());
		}

		// Initialize the SDK library and communication
		sdk = new AppSdk(context, appInfo, notifier);

		// Enable TrackEvent Variant
		sdk.setTrackEventMode(true);

		// Internal logger
		logger = sdk.getSdkContext();
	}

	public NielsenEventTracker(Context context, JSONObject appInfo, IAppNotifier notifier)
	{
		// Create JSON object and set sdkapitype as "t" to identify that it's trackevents variant
		try
		{
			// This adds the key to the caller's own JSONObject rather than to a copy.
			if (appInfo != null) appInfo.put("sdkapitype", "t");
		}
		catch (JSONException e)
		{
			Log.e("NielsenAPPSDK", "Exception occurred while creating NielsenEventTracker instance." + e.getMessage());
		}

		// Initialize the SDK library and communication
		sdk = new AppSdk(context, appInfo, notifier);

		// Enable TrackEvent Variant
		sdk.setTrackEventMode(true);

		// Internal logger
		logger = sdk.getSdkContext();
	}

	/**
	 * This API can be used to check if SDK is in valid state
	 * 
	 * @return TRUE if SDK is in valid state, FALSE otherwise
	 */
	public boolean isValid()
	{
		boolean res = false;

		// Tracing is skipped when sdk is null. Validity requires both sdk and logger, so it is
		// false after close.
		if (sdk != null)
		{
			// Trace the API call
			ApiTrace tracer = sdk.getApiTrace();
			if (tracer != null)
			{
				tracer.trace("isValid");
			}
		}

		// Validate
		if (sdk != null && logger != null)
		{
			res = true;
		}

		// Debug
		if (logger != null)
		{
			logger.log('D', "isValid API - %s ", new Object[] { ((res == true) ? "TRUE" : "FALSE") });
		}

		return res;
	}

	/**
	 * This API can be used to get the Nielsen ID. This is useful for debugging purpose.
	 * 
	 * @return Generated ID for tracker
	 */
	public String getNielsenId()
	{
		String nuid = "";

		if (sdk != null)
		{
			// Get NielsenId
			nuid = sdk.getNielsenId();
		}

		return nuid;
	}

	/**
	 * This API can be used to get the DeviceId. This is useful for debugging purpose.
	 *
	 * @return DeviceId API - Generated DeviceId for tracker
	 */
	public String getDeviceId()
	{
		String did = "";

		if (sdk != null)
		{
			// Get DeviceId
			did = sdk.getDeviceId();
		}

		return did;
	}

	/**
	 * This API can be used to getVendor ID. This is useful for debugging purpose.
	 * 
	 * @return Vendor ID
	 */
	public String getVendorId()
	{
		String vid = "";

		if (sdk != null)
		{
			// Get Vendor Id
			vid = sdk.getVendorId();
		}

		return vid;
	}

	/**
	 * The API can be used to identify the audience measurement library version.
	 * It may be utilized for debugging or app behavior purpose.
	 * 
	 * @return meter version string
	 */
	public static String getMeterVersion()
	{
		String sv = SdkContext.getSdkVersion(); // Get full version of the sdk

		// A 15-character version becomes 16 characters once "t" is appended, so repeated calls do
		// not append it twice while the stored version keeps that length.
		if (sv != null && sv.length() == 15)
		{
			sv += "t"; // Append t at the end of version to identify the library type
			AppUtils.setMeterVersion(sv);
		}

		if (isDebugEnabled('D'))
		{
			Log.d("NielsenAPPSDK", "getMeterVersion API - " + ((sv != null && !sv.isEmpty()) ? sv : "NONE"));
		}

		return sv;
	}

	/**
	 * API to get Last Event
	 * 
	 * @return Last Event
	 */
	public String getLastEvent()
	{
		String le = "";

		if (sdk != null)
		{
			// Get last event
			le = sdk.getLastEvent();
		}

		return le;
	}

	/**
	 * API to get Last Error
	 * 
	 * @return Last Error
	 */
	public String getLastError()
	{
		String le = "";

		if (sdk != null)
		{
			// Get last error
			le = sdk.getLastError();
		}

		return le;
	}

	/**
	 * API used to app level sdk disable
	 * 
	 * @param disabled
	 *            true to disable sdk, false to enable sdk
	 */
	public void appDisableApi(boolean disabled)
	{
		if (sdk != null)
		{
			sdk.appDisableApi(disabled);
		}
	}

	/**
	 * API to get application disable status
	 * 
	 * @return true if sdk is App disabled, false otherwise
	 */
	public boolean getAppDisable()
	{
		boolean ad = false;

		if (sdk != null)
		{
			// Get sdk App disable status
			ad = sdk.getAppDisable();
		}

		return ad;
	}

	/**
	 * This API can be used to get opt-out web URL to navigate to in order to stop audience measurement by the user.
	 * 
	 * @return Opt-out URL string
	 */
	public String userOptOutURLString()
	{
		String opt = "";

		if (sdk != null)
		{
			// Get opt-out web URL
			opt = sdk.userOptOutURLString();
		}

		return opt;
	}

	/**
	 * This API can be used to get opt-out status by the user
	 * 
	 * @return TRUE - If user has opted-out, FALSE - If player is Opted-in
	 */
	public boolean getOptOutStatus()
	{
		boolean opt = false;

		if (sdk != null)
		{
			// Get opt-out status
			opt = sdk.getOptOutStatus();
		}

		return opt;
	}

	/**
	 * This method closes sdk and releases the sdk resource
	 */
	@Override
	public void close()
	{
		if (sdk != null)
		{
			sdk.close();
			// After close, every getter returns its default ("" or false) and trackEvent does
			// nothing, because each checks sdk and logger first.
			sdk = null;
			logger = null;
		}
	}

	/**
	 * This API can be used to notify the SDK library that host application is active and runs in foreground. This may resume metadata updates to the measurement
	 * infrastructure.
	 * 
	 * @param context
	 *            - Host container which represents application's context
	 */
	public void appInForeground(Context context)
	{
		if (sdk != null && context != null)
		{
			// Notify sdk "app in foreground" event
			sdk.appInForeground(context);
		}
	}

	/**
	 * This API can be used to notify the SDK library that host application is paused and runs in background. This may pause metadata updates to the measurement
	 * infrastructure.
	 * 
	 * @param context
	 *            - Host container which represents application's context.
	 */
	public void appInBackground(Context context)
	{
		if (sdk != null && context != null)
		{
			// Notify sdk "app in background" event
			sdk.appInBackground(context);
		}
	}

	/**
	 * This API can be used to get demographic Id
	 * 
	 * @return Demographic ID string
	 */
	public String getDemographicId()
	{
		String did = "";

		if (sdk != null)
		{
			// Get Demographic Id
			did = sdk.getDemographicId();
		}

		return did;
	}

	/**
	 * API used to get First party Id
	 * 
	 * @return First party Id
	 */
	public String getFirstPartyId()
	{
		String fpid = "";

		if (sdk != null)
		{
			// Get fpid
			fpid = sdk.getFirstPartyId();
		}

		return fpid;
	}

	/**
	 * Used to set log level
	 * 
	 * @param debugState
	 *            - Log level
	 */
	public static void setDebug(char debugState)
	{
		// Set defined log level
		AppSdk.setDebug(debugState);
	}

	/**
	 * Used to check for valid log levels
	 * 
	 * @param level
	 *            - Log level
	 * @return TRUE - If log level is set, FALSE - Otherwise
	 */
	static boolean isDebugEnabled(char level)
	{
		// Check for logging level
		return AppSdk.isDebugEnabled(level);
	}

	/**
	 * Suspend playback session.
	 */
	public void suspend()
	{
		if (sdk != null)
		{
			// Suspend sdk
			sdk.suspend();
		}
	}

	/**
	 * This method starts playback monitoring.
	 * 
	 * Valid JSON parameters are
	 * 
	 * event - playhead, pause, complete, adStop type - content, ad, static playheadPosition - {{position_in_milliseconds}} optout - opt out status in string format
	 * metadata - {{metadata_assetmetadata}}, {{metadata_admetadata}}, {{metadata_staticmetadata}} id3Data - passing it as is (what ever received as byte stream, convert it to
	 * string)
	 *
	 * ottData - OTT data, forwarded to the sdk when it is not empty
	 * 
	 * @param data
	 *            - JSON Playhead data string
	 */
	@SuppressWarnings("unchecked")
	public void trackEvent(JSONObject data)
	{
		// Parse and send metadata
		if (data != null && sdk != null && logger != null)
		{
			// Reset ad processing flag
			adMetadataValid = true;

			// Trace the API call
			ApiTrace tracer = sdk.getApiTrace();
			if (tracer != null)
			{
				tracer.traceWithData("trackEvent", data);
			}

			// Debug
			logger.log('I', "trackEvent Called: %s ", new Object[] { data.toString() });

			// Fetch JSON helper
			jsonHelper = logger.getAppUtils();

			if (jsonHelper != null)
			{
				// First fetch event
				String event = jsonHelper.getString(data, TRACK_EVENT_PARAM_EVENT);

				// Fetch Type
				String type = jsonHelper.getString(data, TRACK_EVENT_PARAM_TYPE);

				// Evaluate type
				int eventType = getTypeCode(type);

				// Validation check for event type
				if (event != null && !event.isEmpty())
				{
					if (event.equalsIgnoreCase("playhead"))
					{
						// 8 means the type is missing or not one of the known names, and 7 means
						// it is an empty string. Only playhead events get the default, and only in
						// the payload; the parsed eventType is not recomputed.
						if (eventType == 8 || eventType == 7)
						{
							// Type is not passed or is empty or its invalid
							// Enter type as content and throw error log
							try
							{
								data.put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
								logger.log('W', "No video type passed or video type value is empty or it's invalid ! SDK will consider the video type as content.",
										new Object[] {});
							}
							catch (Exception e)
							{
								logger.logException(e, 'E', "Exception occurred while inserting default type in JSON data.", new Object[] {});
							}
						}
					}
				}

				// Set optout
				String optOutStatus = jsonHelper.getString(data, TRACK_EVENT_PARAM_OPTOUT);
				// An empty or missing optout value leaves the current opt-out status unchanged.
				if (optOutStatus != null && !optOutStatus.isEmpty()) sdk.userOptOut(optOutStatus);

				// OTT data
				JSONObject json = jsonHelper.getJSONObject(data, TRACK_EVENT_PARAM_OTTDATA);
				// Empty OTT objects are never forwarded.
				if (json != null && json.length() != 0) sdk.updateOTT(json);

				// Opt-out and OTT updates above apply even when the event is missing or
				// calibration rejects the payload. Only the state machine is skipped.
				if (event != null && !event.isEmpty() && calibratePayload(data))
				{
					// Update global variables
					eventData = data;
					playheadPosition = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_PLAYHEADPOSITION);
					id3Data = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_ID3DATA);

					// Fetch operation as per current state
					switch (state)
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
					default:
						break;
					}
				}
				else
				{
					// Log invalid state
					logger.log('W', "Unable to process trackEvent api call.", new Object[] {});
				}
			}
		}
	}

	/**
	 * This method calibrates protected key values in ad and content metadata.
	 * 
	 * @param data
	 *            - JSON Playhead data
	 * @return false if static metadata is missing for a static event, true otherwise
	 */
	@SuppressWarnings("unchecked")
	private boolean calibratePayload(JSONObject data)
	{
		// Rewrites the type key inside the content or static metadata to its canonical value, and
		// refills blank content for ad polling. It returns false only for a static event with
		// missing or empty static metadata. If an exception is thrown it is logged and the method
		// returns true.
		try
		{
			// Fetch the type and perform validation of nol_type key in trackevent api
			if (data != null && jsonHelper != null)
			{
				// Fetch outer type
				String type = jsonHelper.getString(data, TRACK_EVENT_PARAM_TYPE);

				// Validation successful
				boolean validation = true;

				// Fetch respective keys from metadata
				JSONObject metadata = jsonHelper.getJSONObject(data, TRACK_EVENT_PARAM_METADATA);
				JSONObject content = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
				JSONObject ad = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
				JSONObject staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);

				// Check for type as content
				if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT))
				{
					// Set the protected key nol_type if supplied
					if (content != null && content.length() > 0)
					{
						String conType = jsonHelper.getString(content, TRACK_EVENT_PARAM_TYPE);
						int contentType = getTypeCode(conType);

						// 3 is the parsed value of the content type
						if (contentType != 3)
						{
							// Reset nol_type
							content = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
							// Writes into the payload's own nested object, so the canonical type
							// reaches the SDK when this metadata is loaded later.
							content.put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
						}
					}
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD))
				{
					// Validate metadata
					if (ad != null && ad.length() > 0)
					{
						// Validate nol_type
						String adType = jsonHelper.getString(ad, TRACK_EVENT_PARAM_TYPE);
						int eventType = getTypeCode(adType);

						// Against the getTypeCode codes this accepts preroll (1), midroll (2)
						// and postroll (0, the same value as AD_TYPE_NONE). "ad" (6), content (3),
						// static (4), empty (7) and missing or unknown (8) all fall to the else
						// branch and disable ad loading for this call.
						if (eventType == AD_TYPE_PREROLL || eventType == AD_TYPE_MIDROLL || eventType == AD_TYPE_NONE)
						{
							// Validation successful
							if (content != null)
							{
								// Check content
								if (content.length() > 0)
								{
									// Set the protected key type if supplied
									String conType = jsonHelper.getString(content, TRACK_EVENT_PARAM_TYPE);
									int contentType = getTypeCode(conType);

									// 3 is the parsed value of the content type
									if (contentType != 3)
									{
										// Reset nol_type
										content = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
										content.put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
									}
								}
								else
								{
									// Blank content is a valid state (Used for polling ads)

									// Set last ad / content to previous state
									if (lastContent != null && lastAd != null)
									{
										boolean adFlag = jsonHelper.isEqual(lastAd, ad);
										if (adFlag == false)
										{
											// Blank content
											metadata = jsonHelper.getJSONObject(data, TRACK_EVENT_PARAM_METADATA);
											metadata.put(TRACK_EVENT_PARAM_METADATA_CONTENT, lastContent);
										}
									}
								}
							}
						}
						else
						{
							// Do not process invalid ad type
							adMetadataValid = false;

							logger.log('W', "Unable to process the ad metadata in the trackEvent api call as the passed type is invalid.", new Object[] {});
						}
					}
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					// Parameters are saved to Static metadata
					// If Static metadata is passed
					if (staticMetadata != null && staticMetadata.length() > 0)
					{
						String staType = jsonHelper.getString(staticMetadata, TRACK_EVENT_PARAM_TYPE);
						int eventType = getTypeCode(staType);

						// 4 is the parsed value of the static type
						if (eventType != 4)
						{
							// Reset nol_type
							staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);
							staticMetadata.put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_STATIC);
						}
					}
					else
					{
						// Blank static metadata
						validation = false;
					}
				}

				return validation;
			}
		}
		catch (JSONException json)
		{
			logger.logException(json, 'E', "JSONException occurred while calibrating the trackEvent Json payload. EXCEPTION : %s ", new Object[] { json.getMessage() });
		}
		catch (Exception e)
		{
			logger.logException(e, 'E', "Exception occurred while calibrating the trackEvent Json payload. EXCEPTION : %s ", new Object[] { e.getMessage() });
		}
		return true;
	}

	/**
	 * Run the corresponding Actions
	 * 
	 * @param action
	 *            - Action to be performed
	 * @param resume
	 *            - For ACTION_AD_END, stop (unless resuming) instead of ending
	 * @param change
	 *            - Call play before loading metadata
	 * @param adTrigger
	 *            - Load and cache ad metadata
	 * @param contTrigger
	 *            - Load and cache content metadata
	 */
	void runAction(int action, boolean resume, boolean change, boolean adTrigger, boolean contTrigger)
	{
		try
		{
			// Cases fall through in the order AD_END, CONTENT_LOAD, AD_LOAD. AD_END
			// therefore also plays and loads content and ad metadata as the flags say, and CONTENT_LOAD
			// also loads ad metadata. These three cases and CONTENT_SWITCH break out to the playhead update
			// below. Every other case returns early and never sends a playhead.
			switch (action)
			{
			case ACTION_PLAY:
				// Play
				sdk.play(playData);
				return;
			case ACTION_SEND_ID3:
				if (id3Data != null && !id3Data.isEmpty())
				{
					// Send ID3
					sdk.sendID3(id3Data);
				}
				return;
			case ACTION_CLEAR_AD:
				// Clear ad
				if (logger != null) logger.clearAdMetadata();

				// Keys are removed one at a time through a fresh iterator each pass, so the outer
				// iterator is never used to remove. lastAd is the same object as the last
				// adMetadata loaded, so emptying it in place also empties that object.
				// isPostrollAd then reports false because the object is empty.
				if (lastAd != null)
				{
					Iterator<String> adKeys = lastAd.keys();
					while (adKeys.hasNext() && lastAd.length() > 0)
					{
						lastAd.remove(lastAd.keys().next());
					}
				}
				return;
			case ACTION_LOAD_STATIC:
				// Load Static
				sdk.loadMetadata(staticMetadata);
				return;
			case ACTION_END:
				// end
				sdk.end();
				return;
			case ACTION_STOP:
				// stop
				sdk.stop();
				return;
			case ACTION_CONTENT_SWITCH:
				// Only the playhead position is updated
				break;
			// With resume true, stop is skipped when skipStop is set, and the flag is then
			// cleared so it covers only one call. The state handlers set skipStop to true just
			// before most resume=true calls, so those calls neither stop nor end. With resume
			// false the session is always ended.
			case ACTION_AD_END:
				if (resume)
				{
					// Stop unless playback resumes
					if (!skipStop)
					{
						sdk.stop();
					}

					// Reset Flag
					skipStop = false;
				}
				else
				{
					// End the current session
					sdk.end();
				}
				// Fall through to load metadata
			case ACTION_CONTENT_LOAD:
				// Play Video
				if (change)
				{
					sdk.play(playData);
				}

				if (contTrigger)
				{
					// Load Content Metadata
					sdk.loadMetadata(contentMetadata);
					// The reference is cached, not a copy. Later isEqual checks compare new
					// payloads against this exact object.
					lastContent = contentMetadata;
				}
				// Fall through to load ad metadata
			case ACTION_AD_LOAD:
				if (adTrigger)
				{
					// Load Ad Metadata
					sdk.loadMetadata(adMetadata);
					lastAd = adMetadata;
				}
				break;
			default:
				return;
			}

			// Send play head position, if any
			if (playheadPosition != null && !playheadPosition.isEmpty())
			{
				// The playhead must be a decimal long string, for example "12000" gives 12000. A
				// non-numeric value throws, is caught below and logged, and the metadata loads
				// above have already happened.
				long pos = Long.parseLong(playheadPosition);
				sdk.setPlayheadPosition(pos);
			}
		}
		catch (Exception e)
		{
			if (logger != null) logger.logException(e, 'E', "Exception occurred while handling track event idle state", new Object[0]);
		}
	}

	/**
	 * Handle event in Idle state
	 * 
	 * @param event
	 *            - Event to be handled
	 */
	@SuppressWarnings("unchecked")
	private void handleIdleState(String event)
	{
		try
		{
			// Fetch event
			if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
			{
				// Fetch Type
				String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);

				// Playback starts only when a playhead or ID3 data is present. Otherwise the event
				// leaves the state unchanged.
				if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);

					// Play first
					runAction(ACTION_PLAY, false, false, false, false);

					// Validate metadata before load
					if (contentMetadata != null && contentMetadata.length() != 0)
					{
						// Load & cache metadata
						runAction(ACTION_CONTENT_LOAD, false, false, false, true);
					}

					// Send ID3
					runAction(ACTION_SEND_ID3, false, false, false, false);

					// Update state to content
					state = STATE_CONTENT;
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
					adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);

					// Play first
					runAction(ACTION_PLAY, false, false, false, false);

					// Validate metadata before load
					if (contentMetadata != null && contentMetadata.length() != 0 && adMetadata != null && adMetadata.length() != 0 && adMetadataValid)
					{
						// Load & cache metadata
						runAction(ACTION_CONTENT_LOAD, false, false, true, true);
					}

					// Send ID3
					runAction(ACTION_SEND_ID3, false, false, false, false);

					// Update state to ad
					state = STATE_AD;
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);

					// Validate metadata before load
					if (staticMetadata != null && staticMetadata.length() != 0)
					{
						// Load metadata
						runAction(ACTION_LOAD_STATIC, false, false, false, true);
					}
				}
			}
		}
		catch (RuntimeException rt)
		{
			if (logger != null) logger.logException(rt, 'E', "RuntimeException occured while handling track event idle state", new Object[0]);
		}
		catch (Exception e)
		{
			if (logger != null) logger.logException(e, 'E', "Exception occured while handling track event idle state", new Object[0]);
		}
	}

	/**
	 * Handle event in Content state
	 * 
	 * @param event
	 *            - Event to be handled
	 */
	@SuppressWarnings("unchecked")
	void handleContentState(String event)
	{
		try
		{
			// Fetch Type
			String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);

			// Fetch event
			if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
			{
				// Set asset ID key
				String asset = getAssetId();

				if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);

					// Validate metadata before load
					if (contentMetadata != null && contentMetadata.length() != 0)
					{
						if (lastContent == null)
						{
							// Load metadata
							runAction(ACTION_CONTENT_LOAD, false, false, false, true);
						}
						else
						{
							// Get last cached content
							boolean res = jsonHelper.isEqual(lastContent, contentMetadata);
							if (res == false)
							{
								// Content changed, only update playhead
								runAction(ACTION_CONTENT_SWITCH, false, false, false, true);
							}
							else
							{
								// Check for old content
								if (lastContent.length() != 0 && jsonHelper.getString(lastContent, asset).equals(jsonHelper.getString(contentMetadata, asset)))
								{
									skipStop = true;
									// Stop or end based on skipStop
									runAction(ACTION_AD_END, true, false, false, true);
								}
								else
								{
									skipStop = true;
									// Play and load the new content metadata
									runAction(ACTION_AD_END, true, true, false, true);
								}
							}
						}
					}

					// Send ID3
					runAction(ACTION_SEND_ID3, false, false, false, false);
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
					adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);

					// Validate metadata before load
					if ((contentMetadata != null && contentMetadata.length() != 0) && (adMetadata != null && adMetadata.length() != 0) && adMetadataValid)
					{
						if (lastContent == null)
						{
							// No content cached yet, load content and ad metadata
							runAction(ACTION_CONTENT_LOAD, false, false, true, true);
						}
						else
						{
							// Get last cached content
							boolean res = jsonHelper.isEqual(lastContent, contentMetadata);
							if (res == false)
							{
								// Content changed with a postroll ad, end the current session first
								int adType = getAdPosition(adMetadata);
								// A postroll paired with changed content ends the current session
								// before the ad metadata is loaded.
								if (adType == AD_TYPE_POSTROLL) runAction(ACTION_END, false, false, false, false);

								// Load ad as content changed
								runAction(ACTION_AD_LOAD, false, false, true, true);
							}
							else
							{
								// Check for old content
								if (lastContent.length() != 0 && jsonHelper.getString(lastContent, asset).equals(jsonHelper.getString(contentMetadata, asset)))
								{
									// Play Ad by Stopping or Ending based on skipStop
									skipStop = true;
									runAction(ACTION_AD_END, true, false, true, true);
								}
								else
								{
									// Play Ad with current content
									skipStop = true;
									runAction(ACTION_AD_END, true, true, true, true);
								}
							}
						}
					}

					// Send ID3
					runAction(ACTION_SEND_ID3, false, false, false, false);

					// Update state to ad
					state = STATE_AD;
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);

					// Validate metadata before load
					if (staticMetadata != null && staticMetadata.length() != 0)
					{
						// Load metadata
						runAction(ACTION_LOAD_STATIC, false, false, false, true);
					}
				}
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE))
			{
				// Paused is left by playhead or complete. Other events in paused state do nothing.
				runAction(ACTION_STOP, false, false, false, true);

				// Update state to paused
				state = STATE_PAUSED;
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE))
			{
				// Complete for a static type is ignored and the state stays content.
				if (!type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					runAction(ACTION_END, false, false, false, true);

					// Update state to complete
					state = STATE_COMPLETED;
				}
			}
		}
		catch (RuntimeException rt)
		{
			if (logger != null) logger.logException(rt, 'E', "RuntimeException occurred while handling track event content state", new Object[0]);
		}
		catch (Exception e)
		{
			if (logger != null) logger.logException(e, 'E', "Exception occurred while handling track event content state", new Object[0]);
		}

	}

	/**
	 * Handle event in ad state
	 * 
	 * @param event
	 *            - Event to be handled
	 */
	@SuppressWarnings("unchecked")
	void handleAdState(String event)
	{
		try
		{
			// Fetch type
			String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);

			// When the cached ad is a postroll, events are handled by the postroll rules instead
			// of the ones below.
			if (isPostrollAd() == true)
			{
				handlePostrollAd(event);
			}
			else
			{
				// Fetch event
				if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
				{
					// Set asset ID key
					String asset = getAssetId();

					if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
					{
						metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);

						// Validate metadata before load
						if (contentMetadata != null && contentMetadata.length() != 0)
						{
							if (lastContent == null)
							{
								// Load metadata
								runAction(ACTION_CONTENT_LOAD, false, false, false, true);
							}
							else if (lastContent.length() != 0 && jsonHelper.getString(lastContent, asset).equals(jsonHelper.getString(contentMetadata, asset)))
							{
								// Check for old content
								runAction(ACTION_CONTENT_LOAD, false, false, false, true);
							}
							else
							{
								// Play content here by ending ad
								runAction(ACTION_AD_END, false, true, false, true);
							}
						}

						// Send ID3
						runAction(ACTION_SEND_ID3, false, false, false, false);

						// Update state to content
						state = STATE_CONTENT;
					}
					else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
					{
						metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
						contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
						adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);

						// Validate metadata before load
						if ((contentMetadata != null && contentMetadata.length() != 0) && (adMetadata != null && adMetadata.length() != 0) && adMetadataValid)
						{
							// Both caches are needed for the comparisons. Without them, content
							// and ad metadata are loaded fresh.
							if (lastContent != null && lastAd != null)
							{
								// Get last cached content & ad
								boolean cres = jsonHelper.isEqual(lastContent, contentMetadata);
								boolean ares = jsonHelper.isEqual(lastAd, adMetadata);
								// Both content and ad differ from the cache, so only the playhead
								// is updated.
								if (cres == false && ares == false)
								{
									// Current content != new content & current ad != new ad, only update playhead
									runAction(ACTION_CONTENT_SWITCH, false, false, false, true);
								}
								else if (cres == false && ares == true)
								{
									// Play content state here by stopping-ending ad

									int adType = getAdPosition(adMetadata);
									// For a postroll, the session is stopped and then ended, and
									// only the ad metadata is loaded. Otherwise the resume path
									// runs, and it stops only when skipStop is false at this
									// point.
									if (adType == AD_TYPE_POSTROLL)
									{
										// Stop and end ad
										runAction(ACTION_STOP, false, false, false, false);
										runAction(ACTION_AD_END, false, false, true, false);
									}
									else
									{
										runAction(ACTION_AD_END, true, false, true, false);
									}
								}
								else
								{
									// Check for old content
									if (lastContent.length() != 0 && jsonHelper.getString(lastContent, asset).equals(jsonHelper.getString(contentMetadata, asset)))
									{
										// Stop and Play ad as current ad looks like old
										skipStop = true;
										runAction(ACTION_AD_END, true, false, true, true);
									}
									else
									{
										// Update new ad, End current ad, Play with new one
										runAction(ACTION_AD_END, false, true, true, true);

									}
								}
							}
							else
							{
								// Nothing cached yet, load content and ad metadata
								runAction(ACTION_CONTENT_LOAD, false, false, true, true);
							}
						}

						// Send ID3
						runAction(ACTION_SEND_ID3, false, false, false, false);
					}
					else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
					{
						metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
						staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);

						// Validate metadata before load
						if (staticMetadata != null && staticMetadata.length() != 0)
						{
							// Load metadata
							runAction(ACTION_LOAD_STATIC, false, false, false, true);
						}
					}
				}
				else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE))
				{
					runAction(ACTION_STOP, false, false, false, true);

					// Update state to paused
					state = STATE_PAUSED;
				}
				else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE))
				{
					if (!type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
					{
						runAction(ACTION_END, false, false, false, true);

						// Update state to complete
						state = STATE_COMPLETED;
					}
				}
				else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_ADSTOP))
				{
					// Clearing the ad moves to paused, so the next playhead goes through
					// handlePausedState.
					runAction(ACTION_CLEAR_AD, false, false, false, false);

					// Update state to paused
					state = STATE_PAUSED;
				}
			}

		}
		catch (RuntimeException rt)
		{
			if (logger != null) logger.logException(rt, 'E', "RuntimeException occurred while handling track event ad state", new Object[0]);
		}
		catch (Exception e)
		{
			if (logger != null) logger.logException(e, 'E', "Exception occurred while handling track event ad state", new Object[0]);
		}
	}

	/**
	 * Update state on completed state
	 * 
	 * @param event
	 *            - Event to be handled
	 */
	@SuppressWarnings("unchecked")
	private void handleCompletedState(String event)
	{
		try
		{
			// Fetch event
			if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
			{
				// Get type
				String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);

				// Set asset ID key
				String asset = getAssetId();

				if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);

					// Play first
					runAction(ACTION_PLAY, false, false, false, false);

					// Validate metadata before load
					if (contentMetadata != null && contentMetadata.length() != 0)
					{
						// Load metadata
						runAction(ACTION_CONTENT_LOAD, false, false, false, true);
					}

					// Send ID3
					runAction(ACTION_SEND_ID3, false, false, false, false);

					// Update state to content
					state = STATE_CONTENT;
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
					adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);

					// Validate metadata before load
					if ((contentMetadata != null && contentMetadata.length() != 0) && (adMetadata != null && adMetadata.length() != 0) && lastContent != null && adMetadataValid)
					{
						// Get last cached content
						boolean cres = jsonHelper.isEqual(lastContent, contentMetadata);
						if (cres == false)
						{
							// As previous event is complete its not resume but content change so play here by
							// start content and presently playing ad
							int adType = getAdPosition(adMetadata);
							// A non-postroll ad after completion starts a new play, since the
							// earlier session has ended.
							if (adType != AD_TYPE_POSTROLL)
							{
								// Play and load content and ad metadata
								runAction(ACTION_CONTENT_LOAD, false, true, true, true);
							}
							else
							{
								// Postroll ad scenario, in case of resume presently running postroll ad
								if (lastAd != null)
								{
									cres = jsonHelper.isEqual(adMetadata, lastAd);
									if (cres == true)
									{
										// Load ad metadata
										runAction(ACTION_AD_LOAD, false, false, true, true);
									}
								}
								else runAction(ACTION_AD_LOAD, false, false, true, true);
							}
						}
						else
						{
							// Check for old content
							cres = jsonHelper.getString(lastContent, asset).equals(jsonHelper.getString(contentMetadata, asset));
							if (cres)
							{
								// Load ad metadata as content is old & new
								runAction(ACTION_CONTENT_LOAD, false, false, true, true);
							}
							else
							{
								// Play and load content and ad metadata for the new asset
								runAction(ACTION_CONTENT_LOAD, false, true, true, true);
							}
						}
					}

					// Send ID3
					runAction(ACTION_SEND_ID3, false, false, false, false);

					// Update state to ad
					state = STATE_AD;
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);

					// Validate metadata before load
					if (staticMetadata != null && staticMetadata.length() != 0)
					{
						// Load metadata
						runAction(ACTION_LOAD_STATIC, false, false, false, true);
					}
				}
			}
		}
		catch (RuntimeException rt)
		{
			if (logger != null) logger.logException(rt, 'E', "RuntimeException occurred while handling track event completed state", new Object[0]);
		}
		catch (Exception e)
		{
			if (logger != null) logger.logException(e, 'E', "Exception occurred while handling track event completed state", new Object[0]);
		}
	}

	/**
	 * Update state on pause state
	 * 
	 * @param event
	 *            - Event to be handled
	 */
	@SuppressWarnings("unchecked")
	void handlePausedState(String event)
	{
		try
		{
			// Get Type
			String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);

			// Fetch event
			if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
			{
				// Set asset ID key
				String asset = getAssetId();

				if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);

					// Validate metadata before load
					if (contentMetadata != null && contentMetadata.length() != 0)
					{
						if (lastContent == null)
						{
							// Load metadata
							runAction(ACTION_CONTENT_LOAD, false, false, false, true);
						}
						else
						{
							// Get last cached content
							boolean cres = jsonHelper.isEqual(lastContent, contentMetadata);
							if (cres == false)
							{
								// Load metadata
								runAction(ACTION_CONTENT_LOAD, false, false, false, true);
							}
							else
							{
								// Check for old content
								if (lastContent.length() != 0 && jsonHelper.getString(lastContent, asset).equals(jsonHelper.getString(contentMetadata, asset)))
								{
									// Load content metadata as old state
									runAction(ACTION_CONTENT_LOAD, false, false, false, true);
								}
								else
								{
									// Play and load content metadata
									runAction(ACTION_CONTENT_LOAD, false, true, false, true);
								}
							}
						}
					}

					// Send ID3
					runAction(ACTION_SEND_ID3, false, false, false, false);

					// Update state to content
					state = STATE_CONTENT;
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
					adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);

					// Validate metadata before load
					if ((contentMetadata != null && contentMetadata.length() != 0) && (adMetadata != null && adMetadata.length() != 0) && adMetadataValid)
					{
						if (lastContent == null)
						{
							// No content cached yet, load content and ad metadata
							runAction(ACTION_CONTENT_LOAD, false, false, true, true);
						}
						else
						{
							// Get prev cached content
							boolean cres = jsonHelper.isEqual(lastContent, contentMetadata);
							if (cres == false)
							{
								// Content changed with a postroll ad
								int adType = getAdPosition(adMetadata);
								// A postroll with changed content ends the session and loads only
								// the ad metadata.
								if (adType == AD_TYPE_POSTROLL)
								{
									// End the session and load ad metadata
									runAction(ACTION_AD_END, false, false, true, false);
								}
								else
								{
									// Load ad as content changed
									runAction(ACTION_AD_LOAD, false, false, true, true);
								}
							}
							else
							{
								// Check for old content
								if (lastContent.length() != 0 && jsonHelper.getString(lastContent, asset).equals(jsonHelper.getString(contentMetadata, asset)))
								{
									// Load ad metadata
									runAction(ACTION_CONTENT_LOAD, false, false, true, true);
								}
								else
								{
									// Play and load content and ad metadata
									runAction(ACTION_CONTENT_LOAD, false, true, true, true);
								}
							}
						}
					}

					// Send ID3
					runAction(ACTION_SEND_ID3, false, false, false, false);

					// Update state to ad
					state = STATE_AD;
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);

					// Validate metadata before load
					if (staticMetadata != null && staticMetadata.length() != 0)
					{
						// Load metadata
						runAction(ACTION_LOAD_STATIC, false, false, false, true);
					}
				}
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE))
			{
				if (!type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					runAction(ACTION_END, false, false, false, true);

					// Update state to complete
					state = STATE_COMPLETED;
				}
			}
		}
		catch (RuntimeException rt)
		{
			if (logger != null) logger.logException(rt, 'E', "RuntimeException occurred while handling track event paused state", new Object[0]);
		}
		catch (Exception e)
		{
			if (logger != null) logger.logException(e, 'E', "Exception occurred while handling track event paused state", new Object[0]);
		}
	}

	/**
	 * Handle event while a postroll ad is cached
	 * 
	 * @param event
	 *            - Event to be handled
	 */
	@SuppressWarnings("unchecked")
	void handlePostrollAd(String event)
	{
		try
		{
			// Get Type
			String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);

			// Fetch event
			if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD))
			{
				// Set asset ID key
				String asset = getAssetId();

				if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);

					// Validate metadata before load
					if (contentMetadata != null && contentMetadata.length() != 0)
					{
						// Resume or Start playing by ending notification
						runAction(ACTION_AD_END, true, true, false, true);
					}

					// Send ID3
					runAction(ACTION_SEND_ID3, false, false, false, false);

					// Update state to content
					state = STATE_CONTENT;
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty())))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					contentMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
					adMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);

					// Validate metadata before load
					if ((contentMetadata != null && contentMetadata.length() != 0) && (adMetadata != null && adMetadata.length() != 0) && lastContent != null && lastAd != null && adMetadataValid)
					{
						// Get last cached content & ad
						boolean cres = jsonHelper.isEqual(lastContent, contentMetadata);
						boolean ares = jsonHelper.isEqual(lastAd, adMetadata);
						if (cres == false && ares == false)
						{
							// Current content != new content & current ad != new ad, only update playhead
							runAction(ACTION_CONTENT_SWITCH, false, false, false, true);
						}
						else if (cres == false && ares == true)
						{
							int adType = getAdPosition(adMetadata);
							if (adType != AD_TYPE_POSTROLL)
							{
								// Play and load content and ad metadata
								runAction(ACTION_CONTENT_LOAD, false, true, true, true);
							}
							else
							{
								// Postroll ad with changed content, load ad metadata only
								runAction(ACTION_AD_LOAD, false, false, true, false);
							}
						}
						else if (cres == true)
						{
							// Check for old content
							cres = jsonHelper.getString(lastContent, asset).equals(jsonHelper.getString(contentMetadata, asset));
							if (cres == true)
							{
								// Update only ad metadata
								runAction(ACTION_CONTENT_LOAD, false, false, true, true);
							}
							else
							{
								// Get ad type
								int adType = getAdPosition(adMetadata);
								// Postroll on a new asset: stop, then end, then play, then load
								// both.
								if (adType == AD_TYPE_POSTROLL)
								{
									// Stop current ad and start new ad metadata and content
									runAction(ACTION_STOP, false, false, false, false);
									runAction(ACTION_AD_END, false, true, true, true);
								}
								else
								{
									runAction(ACTION_AD_END, true, true, true, true);
								}
							}

							// Update state to ad
							state = STATE_AD;
						}
					}

					// Send ID3
					runAction(ACTION_SEND_ID3, false, false, false, false);
				}
				else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
					staticMetadata = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);

					// Validate metadata before load
					if (staticMetadata != null && staticMetadata.length() != 0)
					{
						// Load metadata
						runAction(ACTION_LOAD_STATIC, false, false, false, true);
					}
				}
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE))
			{
				// Pause during a postroll moves to complete rather than paused.
				runAction(ACTION_STOP, false, false, false, true);

				// Update state to complete
				state = STATE_COMPLETED;
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE))
			{
				if (!type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
				{
					runAction(ACTION_END, false, false, false, true);

					// Update state to complete
					state = STATE_COMPLETED;
				}
			}
			else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_ADSTOP))
			{
				// adStop during a postroll also moves to complete.
				runAction(ACTION_CLEAR_AD, false, false, false, false);

				// Update state to complete
				state = STATE_COMPLETED;
			}
		}
		catch (RuntimeException rt)
		{
			if (logger != null) logger.logException(rt, 'E', "RuntimeException occurred while handling track event postrollad state", new Object[0]);
		}
		catch (Exception e)
		{
			if (logger != null) logger.logException(e, 'E', "Exception occurred while handling track event postrollad state", new Object[0]);
		}
	}

	/**
	 * Returns the configured asset-id key name used to compare content objects. It is "" when
	 * logger, config or store is absent.
	 */
	String getAssetId()
	{
		String asset = "";

		if (logger != null)
		{
			// Set asset ID key
			AppConfig cfg = logger.getAppConfig();
			if (cfg != null)
			{
				ConfigStore store = cfg.getConfigStore();
				if (store != null)
				{
					asset = store.getValue("nol_assetid");
				}
			}
		}

		return asset;
	}

	void setSdk(AppSdk sdk)
	{
		this.sdk = sdk;
	}

	void setLogger(SdkContext logger)
	{
		this.logger = logger;
	}

	void setJsonHelper(AppUtils json)
	{
		this.jsonHelper = json;
	}

	void setEventData(JSONObject data)
	{
		eventData = data;
	}

	void setState(int state)
	{
		this.state = state;
	}

	void setLastContent(JSONObject cont)
	{
		lastContent = cont;
	}

	void setLastAd(JSONObject cont)
	{
		lastAd = cont;
	}

	void setPlayheadPosition(String pos)
	{
		playheadPosition = pos;
	}

	void setId3Data(String id3)
	{
		id3Data = id3;
	}

	/**
	 * Returns AD_TYPE_NONE for null or empty metadata, a missing type, or an unknown value. A
	 * missing key throws JSONException, which is logged.
	 */
	int getAdPosition(JSONObject data)
	{
		int adTypeInt = AD_TYPE_NONE;
		if (data != null && data.length() != 0)
		{
			try
			{
				// Fetch type key
				String adType = data.getString(TRACK_EVENT_PARAM_TYPE);

				if (adType.equalsIgnoreCase(PREROLL_TYPE)) adTypeInt = AD_TYPE_PREROLL;
				else if (adType.equalsIgnoreCase(MIDROLL_TYPE)) adTypeInt = AD_TYPE_MIDROLL;
				else if (adType.equalsIgnoreCase(POSTROLL_TYPE)) adTypeInt = AD_TYPE_POSTROLL;
			}
			catch (JSONException json)
			{
				if (logger != null) logger.logException(json, 'E', "Exception occurred while fetching ad type from metadata", new Object[0]);
			}
		}
		return adTypeInt;
	}

	/**
	 * Decided only by the cached lastAd, not by the current payload.
	 */
	boolean isPostrollAd()
	{
		boolean isPostrollAd = false;

		if (lastAd != null && lastAd.length() != 0)
		{
			if (lastAd.has(TRACK_EVENT_PARAM_TYPE))
			{
				try
				{
					if (lastAd.getString(TRACK_EVENT_PARAM_TYPE).equalsIgnoreCase(POSTROLL_TYPE)) { return true; }
				}
				catch (JSONException json)
				{
					if (logger != null) logger.logException(json, 'E', "Exception occurred while fetching ad type from metadata", new Object[0]);
				}
			}
		}

		return isPostrollAd;
	}

	/**
	 * Maps a type string to a code, matched case-insensitively: postroll 0, preroll 1, midroll 2,
	 * content 3, static 4, ad 6, empty 7, and 8 for null or any unrecognised value. Callers
	 * compare these codes against the AD_TYPE_* constants, and postroll's 0 equals AD_TYPE_NONE.
	 */
	int getTypeCode(String eventType)
	{
		int returnVal = 8;

		if (eventType != null)
		{
			if (eventType.isEmpty())
			{
				returnVal = 7;
			}
			else if (eventType.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT))
			{
				returnVal = 3;
			}
			else if (eventType.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD))
			{
				returnVal = 6;
			}
			else if (eventType.equalsIgnoreCase(PREROLL_TYPE))
			{
				returnVal = 1;
			}
			else if (eventType.equalsIgnoreCase(MIDROLL_TYPE))
			{
				returnVal = 2;
			}
			else if (eventType.equalsIgnoreCase(POSTROLL_TYPE))
			{
				returnVal = 0;
			}
			else if (eventType.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC))
			{
				returnVal = 4;
			}
		}

		return returnVal;
	}
}
