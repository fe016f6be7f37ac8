package com.torvetia.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppLaunchMeasurementManager class
 * provides method to handle app open/close events
 *
 *
 */
public class AppLaunchMeasurementManager {

	// Keys for JSON values and preferences
	private static final String totalDurationKey = "totalduration";
	private static final String crashFlagKey = "crashflag";
	private static final String timestampKey = "timestamp";
	private static final String fgStartTimeKey = "FgStartTime";
	private static final String fgEndTimeKey = "FgEndTime";
	private static final String isCrashedKey = "isCrashed";
	private static final String sdkDisabledKey = "SDK_DISABLED";
	private static final String appLaunchDisabledKey = "APP_LAUNCH_DISABLED";
	private static final String appLaunchStateKey = "APP_LAUNCH_STATE";
	private static final String prefsName = "AppLaunchPrefs";

	// Global variables for keys used to store values in preferences
	private static final String masterIdKey = "APP_LAUNCH_MASTER_ID";

	// Default timeout value(to be used in create ping logic)
	private static int bgTimeoutMinutes = 5;

	// Default limit value to store Launch pings on disk
	private static final int DEFAULT_PING_LIMIT = 200;
	private static int pingLimit = DEFAULT_PING_LIMIT;

	// App Foreground States
	final static int STATE_UNKNOWN = -1;
	final static int STATE_BACKGROUND = 0;
	final static int STATE_FOREGROUND = 1;

	// Launch types - default ping, Resume, Relaunch
	static final int DEFAULT = -1;
	static final int RESUME = 0;
	static final int RELAUNCH = 1;

	private static int lastLaunchType = DEFAULT;

	private static SharedPreferences prefs = null;
	
	// App Context
	private static Context appContext;

	// Set when the master app id is saved before the app context is known
	private static boolean masterIdPending = false;

	// Maximum accepted session duration, in seconds
	private static final int SECONDS_PER_DAY = 86400;
	private static SharedPreferences paramsPrefs = null;

	// Preference name used to store launch ping in device persistence
	private static final String paramsPrefsName = "AppLaunchParamsPrefs";
	private static final String launchParamsKey = "LaunchParams";

	private static int foregroundState = STATE_UNKNOWN;

	/**
	 * @hide
	 * Called when app is in active state, which signifies either start of app or app resumed from backgrounded state
	 *
	 * @param context	Context - Accepts the application context as an argument while invoking the API
	 */
	@Deprecated
	public static void appInForeground(final Context context) {
		if (context != null) {
			// If no observer exists yet, it is registered, and then auto-detection may take over
			// this call right away.
			if (AppSdk.getLifeCycleObserver() == null) {
				Log.i("NielsenAPPSDK", "Ignoring the appInForeground() call, and registering for the App Background/Foreground auto-detection");
				AppSdk.registerLifeCycleObserver(context.getApplicationContext());
			}

			// Make sure to ignore AppLifecycle integration related observers, if AppBgFgTransitionNotifier is active
			if (AppSdk.getLifeCycleObserver() != null && AppBgFgTransitionNotifier.getInstance().isActive()) {
				String appState = (AppSdk.getLifeCycleObserver().getAppState() == STATE_FOREGROUND) ? "foreground" : "background";
				Log.i("NielsenAPPSDK", "Ignoring the appInForeground() call, as the App Background/Foreground auto-detection is active. The current state is - " + appState + ".");
			} else {
				handleForeground(context.getApplicationContext());
			}
		} else {
			Log.w("NielsenAPPSDK","AppLaunchMeasurementManager :: appInForeground :: Invalid context object passed");
		}
	}
	
	/**
	 * @hide
	 * Called when app goes to paused state by user using Navigate Home action or OS puts it into Paused state when
	 * an active call is received or when a push-notification is received
	 *
	 * @param context	Context - accepts the application context as an arguments while invoking the API
	 */
	@Deprecated
	public static void appInBackground(final Context context) {
		if (context != null) {
			if (AppSdk.getLifeCycleObserver() == null) {
				Log.i("NielsenAPPSDK", "Ignoring the appInBackground() call, and registering for the App Background/Foreground auto-detection");
				AppSdk.registerLifeCycleObserver(context.getApplicationContext());
			}

			// Make sure to ignore AppLifecycle integration related observers, if AppBgFgTransitionNotifier is active
			if (AppSdk.getLifeCycleObserver() != null && AppBgFgTransitionNotifier.getInstance().isActive()) {
				String appState = (AppSdk.getLifeCycleObserver().getAppState() == STATE_FOREGROUND) ? "foreground" : "background";
				Log.i("NielsenAPPSDK", "Ignoring the appInBackground() call, as the App Background/Foreground auto-detection is active. The current state is - " + appState + ".");
			} else {
				handleBackground(context.getApplicationContext());
			}
		} else {
			Log.w("NielsenAPPSDK","AppLaunchMeasurementManager :: appInBackground :: Invalid context object passed");
		}
	}

	/**
	 * Called when app is in active state, which signifies either start of app or app resumed from backgrounded state
	 *
	 * @param context	Context - Accepts the application context as an argument while invoking the API
	 */
	static void handleForeground(final Context context) {
		try {
			// A null appContext here means this is the first foreground call since the class was
			// loaded in this process.
			boolean appKilledAndRelaunch = false;
			if(appContext == null) {
				appKilledAndRelaunch = true;
				Log.d("NielsenAPPSDK", "App was killed and relaunched !");
			}
			Log.d("NielsenAPPSDK", "App running in foreground");
			foregroundState = STATE_FOREGROUND;
			// Instances are notified before the context check, so they hear about the foreground
			// even when a null context is passed.
			sendForegroundEventToSDK();

			// appContext is set only here and in handleBackground. It is what marks every later
			// foreground as not being a relaunch of the process.
			if (context != null) {
				appContext = context.getApplicationContext();
				// The elapsed-realtime clock, which counts deep sleep, is captured before any
				// preference work, so the recorded start excludes that work.
				long startTime = SystemClock.elapsedRealtime();
				prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				boolean isSDKDisabled = prefs.getBoolean(sdkDisabledKey, false);

				// clean APP_LAUNCH_DISABLED from shared preference if present
				if (prefs.contains(appLaunchDisabledKey)) {
					removePreference(appLaunchDisabledKey);
				}
				
				// delete old L Ping details from storage, if app was killed and relaunched and
				// master app id is not set or still pending
				if (appKilledAndRelaunch && (!hasMasterAppId() || masterIdPending)) {
					Log.d("NielsenAPPSDK", "Deleting the L pings generated when DCR Static Launch master app id instance is not created ...");
					resetLaunchState();
				}
				
				// reset masterIdPending flag value
				if (masterIdPending) {
					masterIdPending = false;
				}

				// Don't measure rest of the state if product is disabled
				if (isSDKDisabled) {
					Log.d("NielsenAPPSDK", "DCR Static AppStart product is disabled !");
					return;
				}

				long fgStartTime = prefs.getLong(fgStartTimeKey, -1);
				long fgEndTime = prefs.getLong(fgEndTimeKey, -1);
				boolean isCrashed = prefs.getBoolean(isCrashedKey, false);

				/***************************************************************************************
				Case 1 : First ever launch of app, FgStartTime / FgEndTime will never be available in preferences
				create ping L-0
				 ***************************************************************************************/
				if (fgStartTime == -1 && fgEndTime == -1) {
					createPing(0, false);
					ArrayList<LaunchPingDetails> pingList = readPingDetails();
					// The start time is saved with the crash flag set. The flag stays set until a
					// background call saves it as false, so a process that dies while in the
					// foreground is seen as a crash on the next start.
					saveSessionTimes(true, startTime, true);
					sendAppLaunchEvent(pingList);
				}
				/***************************************************************************************
				 Case 2 : fgStartTime available but fgEndTime not available, app crashed
				 create ping L-0
				 ***************************************************************************************/
				else if (fgStartTime != -1 && isCrashed) {
					createPing(0, true);
					ArrayList<LaunchPingDetails> pingList = readPingDetails();
					clearSessionTimes();
					saveSessionTimes(true, startTime, true);
					sendAppLaunchEvent(pingList);
				}
				/***************************************************************************************
				 Case 3 : fgStartTime and fgEndTime available, user has closed the app in past
				 ***************************************************************************************/
				else if (fgStartTime != -1 && fgEndTime != -1)
				{
					// Elapsed background time in seconds, measured on the same elapsed-realtime
					// clock as the stored end time. For example, an end time of 100000 ms and a
					// start time of 400000 ms give 300 s, which is exactly the 5-minute default and
					// still counts as a resume.
					long bgDuration = (startTime - fgEndTime) / 1000;
					// A negative gap means the stored end time is ahead of the current clock
					// reading, so the case is treated as a relaunch. The timeout is widened to
					// long before multiplying by 60 so the product cannot overflow int.
					if (bgDuration > -1 && bgDuration <= (bgTimeoutMinutes * 60L)) {
						lastLaunchType = RESUME;
						// On a resume the start time is shifted back by the previous foreground
						// length, so the next foreground span keeps adding to the same session.
						// For example, a start of 2000 and an end of 5000, resumed at 6000, store
						// 3000 as the new start.
						saveSessionTimes(true, (startTime - (fgEndTime - fgStartTime)), true);
					} else {
						lastLaunchType = RELAUNCH;
						// Foreground length of the ended session in whole seconds. A ping is
						// created only for a value between 0 and one day inclusive, and any other
						// span is dropped without a ping.
						long duration = ((fgEndTime - fgStartTime) / 1000);
						if (duration > -1 && duration <= SECONDS_PER_DAY) {
							createPing(duration, isCrashed);
							sendAppLaunchEvent(readPingDetails());
						}
						// Times are cleared before the new start is saved, so no stale end time
						// from the old session remains.
						clearSessionTimes();
						saveSessionTimes(true, startTime, true);	//start from current time
					}
				}
				// Timers are started on every foreground with a context, except when the product
				// is disabled.
				startSessionTimers();
			} else {
				Log.w("NielsenAPPSDK","AppLaunchMeasurementManager :: appInForeground:: Invalid context object passed");
			}
		} catch (Exception e) {
			Log.e("NielsenAPPSDK","AppLaunchMeasurementManager :: appInForeground:: Exception occured" + e.getMessage());
		}
	}

	/**
	 * Called when app goes to paused state by user using Navigate Home action or OS puts it into Paused state when
	 * an active call is received or when a push-notification is received
	 *
	 * @param context	Context - accepts the application context as an arguments while invoking the API
	 */
	static void handleBackground(final Context context) {
		Log.d("NielsenAPPSDK", "App going to background");
		// Only one background transition is accepted per foreground, and an initial unknown state
		// also counts. A repeated background call is ignored, so it cannot overwrite the first
		// stored end time.
		if ((foregroundState == STATE_UNKNOWN) || (foregroundState == STATE_FOREGROUND)) {
			foregroundState = STATE_BACKGROUND;
		} else {
			Log.w("NielsenAPPSDK", "appInBackground() should not be called while it's already in background");
			return;
		}
		try {
			sendBackgroundEventToSDK();
			if (context != null) {
				appContext = context.getApplicationContext();
				long fgEndTime = SystemClock.elapsedRealtime();
				prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				if (prefs != null) {
					boolean isSdkDisabled = prefs.getBoolean(sdkDisabledKey, false);
					// The end time is written only when a start time exists. It is saved with the
					// crash flag cleared, which marks a clean exit from the foreground.
					if (prefs.getLong(fgStartTimeKey, -1) != -1) {
						if(!isSdkDisabled) {
							saveSessionTimes(false, fgEndTime, false);
						}
					}
				}
			} else {
				Log.w("NielsenAPPSDK", "AppLaunchMeasurementManager :: appInBackground :: Invalid context object passed");
			}
		} catch (Exception e) {
			Log.e("NielsenAPPSDK", "AppLaunchMeasurementManager :: appInBackground:: Exception occured" + e.getMessage());
		}
	}

    /**
     * This method is to be called whenever there's a resume/relaunch event of app.
     * Ping will be created based on app states and will be stored in shared preferences.
     *
     * @param duration		Long - foreground duration(in seconds) of the app before creation of ping
     * @param crash			boolean - Flag to specify type of and event(crash/no-crash) caused by the user
     */
    private static void createPing(long duration, boolean crash) {
		// create ping object with required params
		JSONObject pingObj = new JSONObject();
		try {
			pingObj.put(totalDurationKey, duration);
			pingObj.put(crashFlagKey, (crash) ? 1 : 0);
			pingObj.put(timestampKey, AppUtils.getCurrentTimestamp());

			// Expired pings are pruned by timestamp before the new one is appended, so the limit
			// applies only to entries still within range.
			deleteOldPingDetails();
			storePingDetails(pingObj);
		} catch (JSONException e) {
			Log.e("NielsenAPPSDK", "AppLaunchMeasurementManager :: createPing:: JSONException occured" + e.getMessage());
		}
	}

	/**
	 * Save session times in preferences
	 *
	 * @param fgStartTime   boolean - to indicate fg start or end
	 * @param startTime     Long - current time
	 * @param isCrashed     boolean - to indicate crash state
	 */
	private static void saveSessionTimes(final boolean fgStartTime, final long startTime, final boolean isCrashed) {
		if (prefs != null) {
			SharedPreferences.Editor pe = prefs.edit();
			if (fgStartTime) {
				pe.putLong(fgStartTimeKey, startTime);
			} else {
				pe.putLong(fgEndTimeKey, startTime);
			}
			pe.putBoolean(isCrashedKey, isCrashed);
			pe.apply();
		}
	}

	/**
	 * Clear the values of session times from shared preferences.
	 */
	static void clearSessionTimes() {
		if (prefs != null) {
			SharedPreferences.Editor pe = prefs.edit();
			pe.remove(fgStartTimeKey);
			pe.remove(fgEndTimeKey);
			pe.remove(isCrashedKey);
			pe.apply();
		}
	}
	
	/**
	 * Remove value in shared preference related to a key
	 * @param key		String - key needs to be removed
	 */
	static void removePreference(String key) {
		// prefs must already be set, or this throws a NullPointerException.
		SharedPreferences.Editor pe = prefs.edit();
		pe.remove(key);
		pe.apply();
	}

	/**
	 * Stores L-pings in device preferences
	 *
	 * @param jsonObj		JSONObject - Accepts a JSON object which has all the parameter details of a L ping
	 */
	private static void storePingDetails(final JSONObject jsonObj) {
		if (appContext != null) {
			paramsPrefs = appContext.getSharedPreferences(paramsPrefsName,Context.MODE_PRIVATE);
			if (jsonObj == null || paramsPrefs == null) {
				Log.e("NielsenAPPSDK","AppLaunchMeasurementManager :: storePingDetails:: "+ "Error in storing ping details. Invalid json object / unable to get shared preference object.");
				return;
			}

			String paramsStr = null;
			try {
				// get from shared pref
				paramsStr = paramsPrefs.getString(launchParamsKey, null);
				// A missing or empty value starts a new one-element array.
				if (paramsStr != null && paramsStr.length() != 0) {
					paramsStr = AppUtils.decode(paramsStr);
					JSONArray paramsArray = new JSONArray(paramsStr);
					// Evict-out the oldest entries if array size reaches or exceeds the limit
					if (paramsArray.length() >= pingLimit) {
						JSONArray limitedArray = new JSONArray();
						for (int i = paramsArray.length() - pingLimit + 1; i < paramsArray.length(); i++) {
							limitedArray.put(paramsArray.get(i));
						}
						paramsArray = limitedArray;
					}
					// add json obj to array
					paramsArray.put(jsonObj);
					// set to shared preference again
					paramsStr = AppUtils.encode(paramsArray.toString());
					SharedPreferences.Editor pe = paramsPrefs.edit();
					if (pe != null) {
						pe.putString(launchParamsKey, paramsStr);
						pe.apply();
					}
				} else {
					JSONArray paramsArray = new JSONArray();
					paramsArray.put(jsonObj);
					paramsStr = AppUtils.encode(paramsArray.toString());
					SharedPreferences.Editor pe = paramsPrefs.edit();
					if (pe != null) {
						pe.putString(launchParamsKey, paramsStr);
						pe.apply();
					}
				}
			} catch (Exception e) {
				Log.e("NielsenAPPSDK", "AppLaunchMeasurementManager :: storePingDetails:: Exception occurred" + e.getMessage());
			}
		}
	}

	/**
	 * Sets limit for saving the launch pings in device persistence. Number of launch pings
	 * saved in persistence will not exceed the defined limit. Older pings greater than limit
	 * will be removed and latest ones will be retained in storage.
	 *
	 * @param limit		int - launch pings storage limit
	 */
	static void setLaunchPingLimit(int limit) {
		pingLimit = limit;
		// Without a context only the limit is stored, and trimming waits for the next store.
		if (appContext != null) {
			paramsPrefs = appContext.getSharedPreferences(paramsPrefsName,Context.MODE_PRIVATE);
			if (paramsPrefs == null) {
				Log.e("NielsenAPPSDK","AppLaunchMeasurementManager :: setLaunchPingLimit:: "+ "Error while setting launch pings storage limit. Unable to get shared preference object.");
				return;
			}

			String paramsStr = null;
			try {
				// get from shared pref
				paramsStr = paramsPrefs.getString(launchParamsKey, null);
				if (paramsStr != null && paramsStr.length() != 0) {
					paramsStr = AppUtils.decode(paramsStr);
					JSONArray paramsArray = new JSONArray(paramsStr);
					int currLen = paramsArray.length();

					// Evict the older launch pings, if array size exceeds the limit
					if (currLen > pingLimit) {
						JSONArray limitedArray = new JSONArray();
						int startIndex = currLen - pingLimit;
						for (int i = startIndex; i < currLen; i++) {
							limitedArray.put(paramsArray.get(i));
						}
						paramsArray = limitedArray;

						// set to shared preference again
						paramsStr = AppUtils.encode(paramsArray.toString());
						SharedPreferences.Editor pe = paramsPrefs.edit();
						if (pe != null) {
							pe.putString(launchParamsKey, paramsStr);
							pe.apply();
						}
					}
				}
			} catch (Exception e) {
				Log.e("NielsenAPPSDK", "AppLaunchMeasurementManager :: setLaunchPingLimit:: Exception occurred" + e.getMessage());
			}
		}
	}

	/**
	 * Get the launch ping details available in preference
     *
	 * @return 		ArrayList of LaunchPingDetails object, if available else null is returned
	 */
	static ArrayList<LaunchPingDetails> readPingDetails() {
		String paramsStr = null;
		ArrayList<LaunchPingDetails> pingList = null;

		if (appContext != null) {
			paramsPrefs = appContext.getSharedPreferences(paramsPrefsName, Context.MODE_PRIVATE);
			if (paramsPrefs == null) {
				Log.e("NielsenAPPSDK", "AppLaunchMeasurementManager :: readPingDetails:: " + "Error in reading ping details. Unable to get shared preference object.");
				return null;
			}

			try {
				// get from shared preference
				paramsStr = paramsPrefs.getString(launchParamsKey, null);
				if (paramsStr != null && paramsStr.length() != 0) {
					paramsStr = AppUtils.decode(paramsStr);
					JSONArray paramsArray = new JSONArray(paramsStr);

					pingList = new ArrayList<>();
					// For each json obj in the params array
					for (int i = 0; i < paramsArray.length(); i++) {
						LaunchPingDetails pingDetails = new LaunchPingDetails();
						JSONObject jsonObj = paramsArray.getJSONObject(i);
						pingDetails.setTotalDuration(jsonObj.getLong(totalDurationKey));
						pingDetails.setCrashFlag(jsonObj.getInt(crashFlagKey));
						pingDetails.setTimestamp(jsonObj.getLong(timestampKey));
						pingList.add(pingDetails);
					}
				}
				Log.d("NielsenAPPSDK", "Ping Details from Storage ----> " + pingList);
			} catch (Exception e) {
				Log.e("NielsenAPPSDK", "AppLaunchMeasurementManager :: readPingDetails:: Exception occured" + e.getMessage());
			}
		}
		return pingList;
	}

	/**
	 * Utility to clear already available Launch Pings in storage.
	 */
	static void clearLaunchPingsFromStorage() {
		String paramsStr = null;

		if (appContext != null) {
			paramsPrefs = appContext.getSharedPreferences(paramsPrefsName, Context.MODE_PRIVATE);
			if (paramsPrefs != null) {
				try {
					// get from shared preference
					paramsStr = paramsPrefs.getString(launchParamsKey, null);
					// The stored value is replaced with an encoded empty array rather than
					// removed, and only when something is already stored.
					if (paramsStr != null && paramsStr.length() != 0) {
						JSONArray paramsArray = new JSONArray();
						// set to shared preference again
						paramsStr = AppUtils.encode(paramsArray.toString());
						SharedPreferences.Editor pe = paramsPrefs.edit();
						if (pe != null) {
							pe.putString(launchParamsKey, paramsStr);
							pe.apply();
						}
					}
				} catch (Exception e) {
					if (AppSdk.isLogLevelEnabled('E')) {
						Log.e("NielsenAPPSDK", "AppLaunchMeasurementManager :: clearLaunchPingsFromStorage:: Exception occured" + e.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Create a Launch Ping event with available details on the master sdk instance
	 *
	 * @param pingList		ArrayList - launch ping details
	 */
	static void sendAppLaunchEvent(ArrayList<LaunchPingDetails> pingList) {
		boolean pingGenerated = false;
		HashMap<String, SdkContext> instances = AppUtils.getSdkInstances();
		if (instances != null) {
			for (SdkContext sdkContext : instances.values()) {
				// Only the instance whose app id matches the stored master id, ignoring case,
				// receives the pings, and at most one such instance does. If no master id is
				// stored, nothing is sent.
				if (sdkContext != null && hasMasterAppId()) {
					if(isMasterInstance(sdkContext)) {
						pingGenerated = true;
						PingTracker ts = sdkContext.getPingTracker();
						if (ts != null) {
							// The list is sent as its string form, with the literal "NULL" used
							// when no pings could be read.
							ts.sendLaunchPings((pingList != null) ? pingList.toString() : "NULL");
							break;
						}
					}
				}
			}
			// The warning also appears when the master instance was found but had no ping tracker.
			if (!pingGenerated && instances.size() > 0) {
				Log.w("NielsenAPPSDK","AppLaunchMeasurementManager :: sendAppLaunchEvent:: Please initialise nielsen sdk instance for DCR Static Launch before sending L ping");
			}
		}
	}

    /**
     *
     * Send Background event of app to each sdk instance
     */
	private static void sendBackgroundEventToSDK() {
		HashMap<String, SdkContext> instances = AppUtils.getSdkInstances();
		if (instances != null) {
			for (SdkContext sdkContext : instances.values()) {
				if (sdkContext != null) {
					PingTracker ts = sdkContext.getPingTracker();
					if (ts != null) {
						ts.onAppBackground();
					}
				}
			}
		} else {
			Log.w("NielsenAPPSDK","AppLaunchMeasurementManager :: sendBackgroundEventToSDK:: Please initialise nielsen sdk before calling appInbackground() / appinForeground()");
		}
	}

	/**
	 * Set sdk disabled flag, clearing the stored launch state
	 *
	 * @param disabled		boolean - disabled state to store
	 */
	static void setSdkDisabled(boolean disabled) {
		// Without prefs, nothing is changed, neither the flag nor the stored state.
		if (prefs != null) {
			resetLaunchState();
			SharedPreferences.Editor pe = prefs.edit();
			pe.putBoolean(sdkDisabledKey, disabled);
			pe.apply();
		}
	}

	/**
	 * Clear session times and Launch pings details from storage
	 */
	static void resetLaunchState() {
		clearSessionTimes();
		clearLaunchPingsFromStorage();
	}

	/**
	 * Set the default background timeout value
	 *
	 * @param timeoutValue	Integer - application session timeout
	 */
	static void setBgTimeoutValue(int timeoutValue) {
		bgTimeoutMinutes = timeoutValue;
	}

	/**
	 * Get the default background threshold value
	 *
     * @return  int - returns the background timeout value
	 */
	public static int getBgTimeoutValue() {
		return bgTimeoutMinutes;
	}


	/**
     * Last launch type cached
     * @param type    int- Constant representing launch type
	 * Type can have value DEFAULT (-1), RESUME (0), RELAUNCH (1)
	 */
	static void setLastLaunchType(int type) {
		lastLaunchType = type;
	}

	static int getLastLaunchType() {
		return lastLaunchType;
	}

    /**
     * Start Session timer of each sdk instance
     */
	private static void startSessionTimers() {
		HashMap<String, SdkContext> instances = AppUtils.getSdkInstances();
		if (instances != null) {
			for (SdkContext sdkContext : instances.values()) {
				if (sdkContext != null) {
					// Start Session Update Timer
					sdkContext.getSessionTimer().start();
				}
			}
		}
	}

    /**
     * Set the preference object used to store appLaunch data
     *
     * @param preferences {@link SharedPreferences} preference object to store appLaunch data
     */
	static void setPrefs(SharedPreferences preferences) { prefs = preferences; }

	static int getForegroundState() { return foregroundState; }

	static boolean hasMasterAppId() {
		boolean hasId = false;
		if (prefs != null) {
			hasId = prefs.contains(masterIdKey);
		}
		return hasId;
	}
	
	static String getMasterAppId() {
		String masterAppId = null;
		if (prefs != null) {
			masterAppId = prefs.getString(masterIdKey, null);
		}
		return masterAppId;
	}
	
	static void saveMasterAppId(String masterAppId) {
		if (masterAppId != null && !masterAppId.isEmpty()) {
			if (prefs != null) {
				SharedPreferences.Editor pe = prefs.edit();
				pe.putString(masterIdKey, masterAppId);
				pe.apply();
				// Saved before any foreground call with a context. The next foreground then treats
				// earlier stored pings as belonging to no master and clears them.
				if (appContext == null) {
					masterIdPending = true;
				}
			} else {
				Log.w("NielsenAPPSDK","AppLaunchMeasurementManager :: saveMasterAppId:: Unable to store master appId in shared preferences");
			}
		}
	}
	
	/**
	 * Unlike saveMasterAppId, this never sets the pending flag.
	 */
	static void replaceMasterAppId(String masterAppId) {
		if (masterAppId != null && !masterAppId.isEmpty()) {
			if (prefs != null) {
				SharedPreferences.Editor pe = prefs.edit();
				pe.putString(masterIdKey, masterAppId);
				pe.apply();
			} else {
				Log.w("NielsenAPPSDK","AppLaunchMeasurementManager :: replaceMasterAppId:: Unable to store master appId in shared preferences");
			}
		}
	}

	private static void deleteOldPingDetails() {
		String paramsStr = null;

		if (appContext != null) {
			paramsPrefs = appContext.getSharedPreferences(paramsPrefsName, Context.MODE_PRIVATE);
			if (paramsPrefs == null) {
				Log.e("NielsenAPPSDK", "AppLaunchMeasurementManager :: deleteOldPingDetails:: " + "Error in deleting ping details as shared preferences does not exist.");
				return;
			}

			try {
				// get from shared preference
				paramsStr = paramsPrefs.getString(launchParamsKey, null);
				if (paramsStr != null && paramsStr.length() != 0) {
					paramsStr = AppUtils.decode(paramsStr);
					JSONArray paramsArray = new JSONArray(paramsStr);
					// Delete L pings older than the oldest allowed timestamp
					JSONArray clippedArray = new JSONArray();
					for (int i = 0; i < paramsArray.length(); i++) {
						JSONObject jsonObj = (JSONObject) paramsArray.get(i);
						long timestamp = jsonObj.getLong(timestampKey);
						// Entries older than the cutoff are dropped, and the cutoff is fetched
						// again for every entry.
						if (timestamp >= AppUtils.getOldestPingTimestamp()) {
							clippedArray.put(jsonObj);
						}
					}
					// set to shared pref again
					paramsStr = AppUtils.encode(clippedArray.toString());
					SharedPreferences.Editor pe = paramsPrefs.edit();
					if (pe != null) {
						pe.putString(launchParamsKey, paramsStr);
						pe.apply();
					}
				}
			} catch (Exception e) {
				Log.e("NielsenAPPSDK", "AppLaunchMeasurementManager :: storePingDetails:: Exception occurred" + e.getMessage());
			}
		}
	}

	static boolean isMasterInstance(SdkContext sdkContext) {
		boolean isMaster = false;
		if (sdkContext != null && prefs != null) {
			String masterAppId = prefs.getString(masterIdKey, null);
			if (masterAppId != null && masterAppId.equalsIgnoreCase(sdkContext.getAppId())) {
				isMaster = true;
			}
		}
		return isMaster;
	}

    /**
     * Send open event to each sdk instance whose ping tracker is active
     */
	static void sendForegroundEventToSDK() {
		HashMap<String, SdkContext> instances = AppUtils.getSdkInstances();
		if (instances != null) {
			for (SdkContext sdkContext : instances.values()) {
                if (sdkContext != null) {
                    PingTracker ts = sdkContext.getPingTracker();
                    if (ts != null) {
						// Only active trackers get the foreground event, while the background
						// event goes to every tracker.
						if(ts.isActive()) {
							ts.onAppForeground();
						}
                    }
                }
			}
		}
	}

	static void initPrefs(Context context) {
		if (context != null) {
			AppLaunchMeasurementManager.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
	}
}
