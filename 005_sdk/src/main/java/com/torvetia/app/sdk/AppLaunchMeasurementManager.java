package com.torvetia.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the Launch Feature 
 * This has the logic of capturing launch info at any given app state - Background/Foreground, also empowers the  ping storage operation
 */
public class AppLaunchMeasurementManager
{
    /**
     * Time Interval Keys
     */
    private static final String KEY_TOTAL_DURATION = "totalduration";
    private static final String KEY_CRASH_FLAG = "crashflag";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_FG_START_TIME = "FgStartTime";
    private static final String KEY_FG_END_TIME = "FgEndTime";
    private static final String KEY_IS_CRASHED = "isCrashed";
    private static final String KEY_SDK_DISABLED = "SDK_DISABLED";
    private static final String KEY_APP_LAUNCH_DISABLED = "APP_LAUNCH_DISABLED";
    private static final String KEY_APP_LAUNCH_STATE = "APP_LAUNCH_STATE";
    
    /**
     * PrefsStore storage name
     */
    private static final String PREFS_NAME = "AppLaunchPrefs";
        
    private static final String KEY_MASTER_ID = "APP_LAUNCH_MASTER_ID";   
    
    /**
     * background timeout is of 5 minutes, it is set by client app if needed
     */
    private static int bgTimeoutMinutes = 5;
    
    private static final int DEFAULT_LAUNCH_PING_LIMIT = 200;
    private static int launchPingLimit = DEFAULT_LAUNCH_PING_LIMIT;
    
    static final int STATE_UNKNOWN = -1;
    static final int STATE_BACKGROUND = 0;
    static final int STATE_FOREGROUND = 1;
    
    /**
     * Launch States
     */
    static final int TYPE_UNKNOWN = -1;
    static final int TYPE_WARM = 0;
    static final int TYPE_COLD = 1;
    
    /**
     * launch type, it is unknown by default and set to warm or cold when the app comes to foreground
     */
    private static int launchType = TYPE_UNKNOWN;
    
    private static PrefsStore prefsStore;
    /**
     * Context object to be applied for sdk using static launch feature
     */
	private static Context appContext;
	
	/**
	 * Flag to store the pending state of masterAppId PrefsStore save operation
	 */
	private static boolean pendingMasterIdSave = false;
	
	/**
	 * Seconds in a day
	 */
	private static final int SECONDS_PER_DAY = 24 * 3600;
	/**
	 * SharedPreferences object holding the launch pings
	 */
	private static SharedPreferences launchPrefs = null;
	
	/**
	 * SharedPreferences name
	 */
	private static final String LAUNCH_PARAMS_PREFS = "AppLaunchParamsPrefs";
	
	/**
	 * Key for launch params
	 */
	private static final String KEY_LAUNCH_PARAMS = "LaunchParams";
	private static int appState = STATE_UNKNOWN;
	
	/**
	 * This method can be called by the Client APP, to indicate AppSDK that it has come to foreground.
	 * If the auto-detection of App's State Background/Foreground via AndroidX ProcessLifecycleOwner is active,
	 * the call is forwarded to it, otherwise the foreground is handled directly.
	 * @param context It represents the Application context ( Context object ).
	 */
	@Deprecated
	public static void appInForeground(Context context) {
		if(context != null) {
			if(AppSdk.getAppBgFgTransitionNotifier() == null) {
				AppLogger.log('I', "Ignoring the appInForeground() call, and registering for the App Background/Foreground auto-detection");
				AppSdk.registerLifeCycleObserver(context.getApplicationContext());
			}
			
			// When the observer is active, the call is routed through the notifier so its state
			// stays in step with the launch manager; a call that matches the current state is
			// ignored.
			if (AppSdk.getAppBgFgTransitionNotifier() != null && AppBgFgTransitionNotifier.getInstance().isLifecycleAvailable()) {
				if(AppSdk.getAppBgFgTransitionNotifier().getTransitionState() != AppBgFgTransitionNotifier.STATE_FOREGROUND) {
					AppSdk.getAppBgFgTransitionNotifier().appInForegroundState();
				} else {
					AppLogger.log('I', "Ignoring the appInForeground() call, as the App Background/Foreground auto-detection is active. The current state is - foreground.");
				}
			} else {
				// Without AndroidX lifecycle support, the client's explicit calls are the only
				// source of foreground events.
				AppLaunchMeasurementManager.onAppForeground(context.getApplicationContext());
			}
		}
		else
		{
			AppLogger.log('W',
					"AppLaunchMeasurementManager :: appInForeground :: Invalid context object passed");
		}
	}

	/**
	 * This method can be called by the Client APP, to indicate AppSDK that it has gone to background.
	 * If the auto-detection of App's State Background/Foreground via AndroidX ProcessLifecycleOwner is active,
	 * the call is forwarded to it, otherwise the background is handled directly.
	 * @param context It represents the Application context ( Context object ).
	 */
	@Deprecated
	public static void appInBackground(Context context) {
		if(context != null) {
			if(AppSdk.getAppBgFgTransitionNotifier() == null) {
				AppLogger.log('I', "Ignoring the appInBackground() call, and registering for the App Background/Foreground auto-detection");
				AppSdk.registerLifeCycleObserver(context.getApplicationContext());
			}
			
			if (AppSdk.getAppBgFgTransitionNotifier() != null && AppBgFgTransitionNotifier.getInstance().isLifecycleAvailable()) {
				if(AppSdk.getAppBgFgTransitionNotifier().getTransitionState() != AppBgFgTransitionNotifier.STATE_BACKGROUND) {
					AppSdk.getAppBgFgTransitionNotifier().appInBackgroundState();
				}  else {
					AppLogger.log('I', "Ignoring the appInBackground() call, as the App Background/Foreground auto-detection is active. The current state is - background.");
				}
			} else {
				AppLaunchMeasurementManager.onAppBackground(context.getApplicationContext());
			}
		}
		else
		{
			AppLogger.log('W',
					"AppLaunchMeasurementManager :: appInBackground :: Invalid context object passed");
		}
	}
	
	/**
	 * This method is mainly responsible for collecting the launch related info of an App from diff state and it
	 * does the required data population from ping and usage of storage for such dcr Static Launch related pings
	 * @param context
	 */
	static void onAppForeground(Context context) {
		try {
			boolean appKilledAndRelaunched = false;
			// appContext is static and set only by the handlers, so null here means this is the
			// first foreground in this process, whether a fresh start or a restart after the
			// process was killed.
			if(appContext == null) {
				appKilledAndRelaunched = true;
				AppLogger.log('D', "App was killed and relaunched !");
			}
			
			AppLogger.log('D', "App running in foreground");
			appState = STATE_FOREGROUND;
			
			// Paused sessions are resumed before the context is checked, so this happens even when
			// context is null.
			resumeActiveSessions();
			
			if(context != null) {
				appContext = context.getApplicationContext();
                
                // Wall-clock time keeps counting through sleep and reboots, so the stored start
                // and end times still compare after either; a negative difference (clock set
                // back) is rejected below.
                long timeStamp = System.currentTimeMillis();
                
				prefsStore = PrefsStore.getInstance(context);
		        boolean disabled = prefsStore.getBoolean(KEY_SDK_DISABLED, false);
		        
		        // Any stored launch-disabled flag is always removed on foreground.
		        if(prefsStore.hasKey(KEY_APP_LAUNCH_DISABLED)) {
		        	removeKey(KEY_APP_LAUNCH_DISABLED);
		        }
		        
		        /**
		         * If app was killed and relaunched, delete the L pings generated when DCR Static Launch master app id is not present
		         * or a master app id has just been saved before the relaunch.
		         * @see AppLaunchMeasurementManager#clearLaunchState()
		         * @see AppLaunchMeasurementManager#hasMasterAppId()
		         * @see AppLaunchMeasurementManager#pendingMasterIdSave
		         */
		        if(appKilledAndRelaunched && (!hasMasterAppId() || pendingMasterIdSave)) {
		        	AppLogger.log('D', "Deleting the L pings generated when DCR Static Launch master app id instance is not created ...");
		        	clearLaunchState();
		        }
		        
		        if(pendingMasterIdSave) {
		        	// to avoid next upcoming appInForeground API call
		        	pendingMasterIdSave = false;
		        }
		        
		        // The disabled check comes after the cleanup, so stale pings are still removed
		        // while the feature is off.
		        if(disabled) {
		        	AppLogger.log('D', "DCR Static AppStart product is disabled !");
		        	return;
		        }
                
				long fgStartTime = prefsStore.getLong(KEY_FG_START_TIME, -1);
				long fgEndTime = prefsStore.getLong(KEY_FG_END_TIME, -1);
				boolean isCrashed = prefsStore.getBoolean(KEY_IS_CRASHED, false); 
				// Both times being -1 means no earlier session was stored: a first launch, or
				// cleared data. A zero-duration ping is stored, and the new start time is saved
				// before the pings are sent.
				if (fgStartTime == -1 && fgEndTime == -1) {
                    // Case to handle the first launch or new user session after app data clear
                    createLaunchPing(0, false);
                    ArrayList<PingRecord> launchPings = AppLaunchMeasurementManager.readPingDetails();
                    storeFgTimes(true, timeStamp, true);
                    dispatchPingDetails(launchPings);
                } else {
                    //Launch FG ping check
                    if (fgStartTime != -1 && isCrashed) {
                        // case to handle app crash case when app in FG.
                        createLaunchPing(0, true);
                        // Calling to send Launch parameter value to master app
                        ArrayList<PingRecord> launchPings = AppLaunchMeasurementManager.readPingDetails();
                        // Removing the storage after successful reading
                        clearFgTimes();
                        storeFgTimes(true, timeStamp, true);
                        // Calling to send Launch parameter value to master app
                        dispatchPingDetails(launchPings);
                    } else if (fgStartTime != -1 && fgEndTime != -1) {
                        // cases to handle the background timer ping collector
                        long bgTimeout = (bgTimeoutMinutes * 60L);
                        // Milliseconds are converted to whole seconds, e.g. 90000 ms gives 90 s.
                        // With the default 5 minute timeout that is within 300 s, so the start is
                        // warm.
                        long prevDiff = ((timeStamp - fgEndTime) / 1000);
                        if (prevDiff <= bgTimeout && prevDiff > -1) {
                            // warm start case since the difference b/w START+BG time is within the background timeout value
                            AppLaunchMeasurementManager.setLaunchType(AppLaunchMeasurementManager.TYPE_WARM);

                            // case to handle normal warm start case within static BG TO period
                            //set the duration
                            storeFgTimes(true, timeStamp - (fgEndTime - fgStartTime), true);
                        } else {
                            // cold start case since the difference b/w START+BG time surpassed the background timeout value
                            AppLaunchMeasurementManager.setLaunchType(AppLaunchMeasurementManager.TYPE_COLD);

                            // case to configure real usage of foreground state
                            long timeUsed = (fgEndTime - fgStartTime) / 1000;
                            //case to skip foreground usage beyond one day
                            if (timeUsed > -1 && timeUsed <= SECONDS_PER_DAY ) {
	                            // case to initialise cold launch ping with the collected real usage of foreground state
	                            createLaunchPing(timeUsed, isCrashed);
	                            // Calling to send Launch parameter value to master app
	                            dispatchPingDetails(AppLaunchMeasurementManager.readPingDetails());
                            }
                            
                            // Removing the storage after initialising Launch parameter object
                            clearFgTimes();
                            // case to save new fg start time stamp
                            storeFgTimes(true, timeStamp, true);                        
                        }
                    }
                }
			}
			else
			{
				AppLogger.log('W',
						"AppLaunchMeasurementManager :: appInForeground:: Invalid context object passed");
			}
		} catch(Exception e) {
			AppLogger.log('E',
					"AppLaunchMeasurementManager :: appInForeground:: Exception occurred" + e.getMessage());
		}
	}
	
	/**
	 * This method notifies the sdk instances of the background event and stores the foreground end time
	 * for the dcr Static Launch related pings
	 * @param context
	 */
	static void onAppBackground(Context context) {
		AppLogger.log('D', "App going to background");
        // Only the first background after a foreground (or after startup) is processed; repeats
        // return before any session tracker is notified.
        if(appState == STATE_UNKNOWN || appState == STATE_FOREGROUND) {
        	appState = STATE_BACKGROUND;
        } else {
        	AppLogger.log('W', "appInBackground() should not be called while it's already in background");
        	return;
        }
		try {
			sendBackgroundEventToSdk();
			if(context != null) {
				appContext = context.getApplicationContext();
                
                long timeStamp = System.currentTimeMillis();
                
                if(prefsStore == null) {
                	prefsStore = PrefsStore.getInstance(appContext);
                }
                boolean disabled = prefsStore.getBoolean(KEY_SDK_DISABLED, false);
                
                long oldFgStartTime = prefsStore.getLong(KEY_FG_START_TIME, -1);
                // The end time is written only if a start exists; otherwise a lone end time would
                // break the both -1 check in onAppForeground. Writing it also sets the crash flag
                // to false.
                if(oldFgStartTime != -1 && !disabled) {
                	// store the last stop time
                	storeFgTimes(false, timeStamp, false);
                }  
                
			} else {
				AppLogger.log('W',
						"AppLaunchMeasurementManager :: appInBackground :: Invalid context object passed");
			}
		} catch(Exception e) {
			AppLogger.log('E',
					"AppLaunchMeasurementManager :: appInBackground:: Exception occurred" + e.getMessage());
		}
	}

	/**
	 * This method is to create the launch ping
	 * This also call the function for persisting the created ping in storage
	 * @param totalDuration - time consumed in the foreground state
	 * @param isCrash - crash flag
	 */
	private static void createLaunchPing(long totalDuration, boolean isCrash) {
        JSONObject launchPing = new JSONObject();
        try {
            launchPing.put(KEY_TOTAL_DURATION, totalDuration);
            launchPing.put(KEY_CRASH_FLAG, isCrash ? 1 : 0);
            launchPing.put(KEY_TIMESTAMP, JsonUtil.getCurrentTimestamp());
            // Expired pings are removed before the new one is added, so the storage limit is
            // applied only to pings that are still valid.
            deleteOldPingDetails();
            storePingDetails(launchPing);
        } catch (JSONException e) {
            AppLogger.log('E',
                    "AppLaunchMeasurementManager :: createPing:: JSONException occured" + e.getMessage());
        }
    }

	/**
	 * This method is to save the start or end timestamp of FG launch together with the crash flag.
	 */
	private static void storeFgTimes(boolean isFgStart, long timestamp, boolean isCrashed) {
        if (prefsStore != null) {
        	if(isFgStart) {
        		prefsStore.putLong(KEY_FG_START_TIME, timestamp);
        	} else {
        		prefsStore.putLong(KEY_FG_END_TIME, timestamp);
        	}
            prefsStore.putBoolean(KEY_IS_CRASHED, isCrashed);
        }
    }

    /**
	 * Deleting the FG launch timestamp from PrefsStore.
	 */
    static void clearFgTimes() {
        if (prefsStore != null) {
            prefsStore.remove(KEY_FG_START_TIME);
            prefsStore.remove(KEY_FG_END_TIME);
            prefsStore.remove(KEY_IS_CRASHED);
        }
    }
    
    /**
	 * Deleting the specific key from PrefsStore.
	 */
    static void removeKey(String key) {
        // prefsStore must already be set; this has no null guard.
        prefsStore.remove(key);
    }

    /**
	 * This method is responsible for storing the generated app launch pings into SharedPreferences
	 * @param ping
	 */
	private static void storePingDetails(JSONObject ping) {
		if (appContext != null) {
			launchPrefs = appContext.getSharedPreferences(
					LAUNCH_PARAMS_PREFS, Context.MODE_PRIVATE);

			if (ping == null || launchPrefs == null) {
				AppLogger.log('E',
						"AppLaunchMeasurementManager :: storePingDetails:: Error in storing ping details. Invalid json object / unable to get shared preference object.");
				return;
			}
			JSONArray pingJsonArr = null;
			try {
				String fromPrefs = launchPrefs.getString(KEY_LAUNCH_PARAMS,
						null);
				if (fromPrefs == null || fromPrefs.length() == 0) {

					pingJsonArr = new JSONArray();
					pingJsonArr.put(ping);
					String enc = JsonUtil
							.encode(pingJsonArr.toString());

					SharedPreferences.Editor editor = launchPrefs.edit();
					if (editor != null) {
						editor.putString(KEY_LAUNCH_PARAMS, enc);
						editor.apply();
					}
				} else {
					fromPrefs = JsonUtil.decode(fromPrefs);

					JSONArray newJSONArray = new JSONArray(fromPrefs);

					// drop the oldest pings when the storage limit is reached, so with the new
					// ping the array holds at most launchPingLimit entries
					if(newJSONArray.length() >= launchPingLimit) {
						JSONArray tempJSONArray = new JSONArray();
	    				for (int iterator = newJSONArray.length() - launchPingLimit + 1; iterator < newJSONArray.length(); iterator++) {
	    					tempJSONArray.put( newJSONArray.get(iterator));
	    				}
	    				newJSONArray = tempJSONArray;
	    				tempJSONArray = null;
					}

					newJSONArray.put(ping);

					String enc = JsonUtil
							.encode(newJSONArray.toString());

					// put json string into shared preference
					SharedPreferences.Editor editor = launchPrefs.edit();
					if (editor != null) {
						editor.putString(KEY_LAUNCH_PARAMS, enc);
						editor.apply();
					}
				}
			} catch (Exception ex) {
				AppLogger.log('E',
						"AppLaunchMeasurementManager :: storePingDetails:: Exception occurred" + ex.getMessage());
			}
		}
	}

	/**
	 * This method is responsible for keeping the generated app launch pings according
	 * to the set storage ping limit in SharedPreferences, by deleting the initially set pings from it
	 * based on app launch pings storage limit
	 * @param setLaunchPingLimit
	 */
    static void setLaunchPingLimit(int setLaunchPingLimit) {
        // The new limit takes effect even when there is no context yet; stored pings are trimmed
        // only when one exists.
        launchPingLimit = setLaunchPingLimit; 
        if (appContext != null) {
			launchPrefs = appContext.getSharedPreferences(
					LAUNCH_PARAMS_PREFS, Context.MODE_PRIVATE);

			if (launchPrefs == null) {
				AppLogger.log('E',
						"AppLaunchMeasurementManager :: setLaunchPingLimit:: Error while setting launch pings storage limit. Unable to get shared preference object.");
				return;
			}
			String fromPrefs = null;
			try {
				fromPrefs = launchPrefs.getString(KEY_LAUNCH_PARAMS,
						null);
				if (fromPrefs != null && fromPrefs.length() != 0) {
					fromPrefs = JsonUtil.decode(fromPrefs);
					
					JSONArray pingJsonArr = null;
					JSONArray newJSONArray = new JSONArray(fromPrefs);
					int length = newJSONArray.length();
					if(length > launchPingLimit) {
						pingJsonArr = new JSONArray();
						// The newest launchPingLimit entries are kept, e.g. length 250 and limit
						// 200 keeps indexes 50 to 249.
						for(int i = length - launchPingLimit; i < length; i++) {
							pingJsonArr.put(newJSONArray.get(i));
						}
						String enc = JsonUtil
							.encode(pingJsonArr.toString());

						SharedPreferences.Editor editor = launchPrefs.edit();
						if (editor != null) {
							editor.putString(KEY_LAUNCH_PARAMS, enc);
							editor.apply();
						}
					}
				}
			} catch (Exception ex) {
				AppLogger.log('E',
						"AppLaunchMeasurementManager :: setLaunchPingLimit:: Exception occurred" + ex.getMessage());
			}
		}
	    
    }
	
	/**
	 * This method has the responsibility to read app launches stored in storage and retrieve it as ArrayList. It basically reads and reconstruct 
	 * what is stored in shared preferences object and helps the calling method to achieve that
	 * @return
	 */
	static ArrayList<PingRecord> readPingDetails() {
		// The result is null, not an empty list, when there is no context, nothing is stored, or
		// reading fails; a read that throws part way also returns null.
		ArrayList<PingRecord> pingList = null;
		
		if (appContext != null) {
			launchPrefs = appContext.getSharedPreferences(LAUNCH_PARAMS_PREFS, Context.MODE_PRIVATE);
			
			if (launchPrefs == null) {
				AppLogger.log('E',
						"AppLaunchMeasurementManager :: readPingDetails:: Error in reading ping details. Unable to get shared preference object.");
				return null;
			}
			String fromPrefs = null;
			
			try {
				// first retrieve from shared prefs
				fromPrefs = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);

				if (fromPrefs != null && fromPrefs.length() != 0) {
					fromPrefs = JsonUtil.decode(fromPrefs);

					JSONArray pingJsonArr = new JSONArray(fromPrefs);
					JSONObject ping = null;
					PingRecord pingRecord = null;
					pingList = new ArrayList<PingRecord>();

					for (int i = 0; i < pingJsonArr.length(); i++) {
						pingRecord = new PingRecord();
						ping = pingJsonArr.getJSONObject(i);
						pingRecord.setTotalDuration(ping
								.getLong(KEY_TOTAL_DURATION));
						pingRecord.setCrashFlag(ping.getInt(KEY_CRASH_FLAG));
						pingRecord.setTimestamp(ping.getLong(KEY_TIMESTAMP));
						pingList.add(pingRecord);
					}
				}
				
				AppLogger.log('D', "Ping Details from Storage ----> " + pingList);
			} catch (Exception ex) {
				AppLogger.log('E',
						"AppLaunchMeasurementManager :: readPingDetails:: Exception occured" + ex.getMessage());
			}
		}
		return pingList;
	}
	
	/**
	 * This method replaces the stored launch pings with an empty list
	 */
	static void clearLaunchPingsFromStorage() { 
		if (appContext != null) {
			launchPrefs = appContext.getSharedPreferences(
					LAUNCH_PARAMS_PREFS, Context.MODE_PRIVATE);

			if (launchPrefs == null) {
				return;
			}
			String fromPrefs = null;
			try {
				fromPrefs = launchPrefs.getString(KEY_LAUNCH_PARAMS,
						null);
				// An empty encoded array is written instead of removing the key, and only when
				// something was stored.
				if (fromPrefs != null && fromPrefs.length() != 0) {
					JSONArray pingJsonArr = null;
					pingJsonArr = new JSONArray();
					String enc = JsonUtil
							.encode(pingJsonArr.toString());

					SharedPreferences.Editor editor = launchPrefs.edit();
					if (editor != null) {
						editor.putString(KEY_LAUNCH_PARAMS, enc);
						editor.apply();
					}
				}
			} catch (Exception ex) {
				AppLogger.log('E',
						"AppLaunchMeasurementManager :: clearLaunchPingsFromStorage:: Exception occurred" + ex.getMessage());
			}
		}
	}
	
	/**
	 * This method hands the L pings to the session tracker of the master app sdk instance
	 * @param pingList
	 */
	static void dispatchPingDetails (ArrayList<PingRecord> pingList) {
		//Fetch master instance from Static HashMap
		HashMap<String, SdkInstance> sdkInstances = JsonUtil
				.getInstances();

		if (sdkInstances != null) {
			SdkInstance sdkInstance = null;
			boolean isMasterInstanceFound = false;
			Iterator<SdkInstance> it = sdkInstances.values().iterator();

			while (it.hasNext()) {
				sdkInstance = it.next();

				// Pings go only to the first instance whose app id matches the stored master id
				// (letter case ignored); if none matches they stay in storage.
				if (sdkInstance != null && hasMasterAppId() && isMasterApp(sdkInstance)) {
					isMasterInstanceFound = true;
					SessionTracker tracker = sdkInstance.getSessionTracker();
					if(tracker != null) {
						// A null list is sent as the text "NULL".
						tracker.updateLaunchPings(pingList != null ? pingList.toString() : "NULL");
						break;
					}
				}
			}
			
			if(!isMasterInstanceFound && sdkInstances.size() > 0) {
				AppLogger.log('W',
						"Master appid is not resolved. Master instance is not available.");
			}
		}
	}
    
	/**
	 * This method forwards the bg event to the session tracker of every sdk instance
	 */
    private static void sendBackgroundEventToSdk() {
    	HashMap<String, SdkInstance> sdkInstances = JsonUtil.getInstances();
		if (sdkInstances != null) {
			SdkInstance sdkInstance = null;
			Iterator<SdkInstance> it = sdkInstances.values().iterator();
			while (it.hasNext()) {
				sdkInstance = it.next();
				if (sdkInstance != null) {
					SessionTracker tracker = sdkInstance.getSessionTracker();
					if (tracker != null) {
						tracker.onBackground();
					}
				}
			}
		} else {
			AppLogger.log('W',
					"AppLaunchMeasurementManager :: sendBackgroundEventToSDK:: Please initialise examplecorp sdk before calling appInbackground() / appinForeground()");
		}
    }
    
    /**
	 * Updating value of sdk disabled flag.</br>
     * @param sdkDisabled
     */
    static void setSdkDisabled(boolean sdkDisabled) {
        if (prefsStore != null) {
        	// Clear the launch state when SDK is disabled 
        	clearLaunchState();
        	prefsStore.putBoolean(KEY_SDK_DISABLED, sdkDisabled);
        }
    }
    
    /**
	 * This method resets/clears the LaunchState from the Shared Preferences Storage
	 * This includes the state for stored pings
	 */
	static void clearLaunchState() {
		clearFgTimes();
		clearLaunchPingsFromStorage();
	}
	
	/**
	 * Sets the bg timeout value for appLaunch feature
	 * 
	 * @param timeoutValue
	 *            : Background timeout value
	 */
	static void setBgTimeoutMinutes(int timeoutValue) {
		// The value is not checked; it is read in minutes, and zero or a negative value makes
		// every start in onAppForeground cold.
		bgTimeoutMinutes = timeoutValue;
	}

	/**
	 * This method is used to return the current value of the background timeout
	 * system
	 * 
	 * @return
	 */
	public static int getBgTimeoutValue() {
		return bgTimeoutMinutes;
	}
	
	/**
	 * Sets the current app launch type which could be cold or warm
	 */
	static void setLaunchType(int appLaunchType) {
		launchType = appLaunchType;
	}

	/**
	 * Gets the current app launch type which could be cold or warm
	 */
	static int getLaunchType() {
		return launchType;
	}
	
	/**
	 * Gets the current app state which could be background or foreground
	 */
	static int getAppState() {
		return appState;
	}
	
	/**
	 * This method returns flag indicating whether master id is present in PrefsStore
	 */
	static boolean hasMasterAppId() {
		boolean result = false;
		if(prefsStore != null)
			result = prefsStore.hasKey(KEY_MASTER_ID);
		return result;
	}
	
	/**
	 * This method fetches the master app id from PrefsStore
	 * @return
	 */
	static String getMasterAppId() {
		String id = null;
		if(prefsStore != null)
			id = prefsStore.getString(KEY_MASTER_ID, null);
		return id;
	}
	
	/**
	 * This method is to store master app id
	 */
	static void saveMasterAppId(String id) {
		if(id != null && !id.isEmpty()) {
			if(prefsStore != null) {
				prefsStore.putString(KEY_MASTER_ID, id);
				// A master id saved before any foreground was handled is marked pending, so the
				// first foreground discards launch state saved before it and then clears the flag.
				if(appContext == null) {
					pendingMasterIdSave = true;
				}
			} else {
				AppLogger.log('W',
						"AppLaunchMeasurementManager :: saveMasterAppId:: Unable to store master appId in shared preferences");
			}
		}
	}
	
	/**
	 * This method is to store new master app id, this replaces the existing entry
	 * of master app id in Shared Preferences
	 */
	static void replaceMasterAppId(String id) {
		if(id != null && !id.isEmpty()) {
			if(prefsStore != null) {
				prefsStore.putString(KEY_MASTER_ID, id);
			} else {
				AppLogger.log('W',
						"AppLaunchMeasurementManager :: replaceMasterAppId:: Unable to store master appId in shared preferences");
			}
		}
	}
	
	/**
	 * This method has the responsibility to delete old ping records from storage before storing new one
	 * All the pings stored before the cutoff timestamp get deleted
	 */
	private static void deleteOldPingDetails() {
		if (appContext != null) {
			launchPrefs = appContext.getSharedPreferences(LAUNCH_PARAMS_PREFS,
					Context.MODE_PRIVATE);

			if (launchPrefs == null) {
				AppLogger.log('E',
						"AppLaunchMeasurementManager :: deleteOldPingDetails:: Error in deleting ping details as shared preferences does not exist.");
				return;
			}
			String fromPrefs = null;
			try {
				JSONObject ping = null;
				JSONArray pingJsonArr = null;

				// first retrieve from shared prefs
				fromPrefs = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);

				if (fromPrefs != null && fromPrefs.length() != 0) {
					fromPrefs = JsonUtil.decode(fromPrefs);
					JSONArray oldJSONArr = new JSONArray(fromPrefs);
					pingJsonArr = new JSONArray();

					for (int i = 0; i < oldJSONArr.length(); i++) {
						ping = (JSONObject) oldJSONArr.get(i);
						// A ping is kept when its timestamp is at or after the cutoff; the cutoff
						// is fetched again for each entry.
						if (ping.getLong(KEY_TIMESTAMP) >= JsonUtil.getCutoffTimestamp()) {
							// This entry is kept since it is not older than the cutoff
							pingJsonArr.put(ping);
						}
					}
					
					String enc = JsonUtil.encode(pingJsonArr.toString());
					SharedPreferences.Editor editor = launchPrefs.edit();
					if (editor != null) {
						editor.putString(KEY_LAUNCH_PARAMS, enc);
						editor.apply();
					}
				}
			} catch (Exception ex) {
				AppLogger.log('E',
						"AppLaunchMeasurementManager :: storePingDetails:: Exception occurred"	+ ex.getMessage());
			}
		}
	}
	
	/**
	 * This method compares the sdk instance appid to Master App id and returns the result
	 * @param instance
	 * @return
	 */
	static boolean isMasterApp(SdkInstance instance) {
		boolean result = false;
		if(instance != null && prefsStore != null) {
			String masterId = prefsStore.getString(KEY_MASTER_ID, null);
			
			// The id is compared ignoring letter case, and a missing master id matches no
			// instance.
			if(masterId != null && masterId.equalsIgnoreCase(instance.getAppId())) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Session trackers that are paused are resumed whenever the app comes to foreground.
	 */
	static void resumeActiveSessions() {
		// Fetch the sdkInstanceObj from using the HashMap
		HashMap<String, SdkInstance> sdkInstances = JsonUtil
				.getInstances();

		if (sdkInstances != null) {
			SdkInstance sdkInstance = null;
			Iterator<SdkInstance> it = sdkInstances.values().iterator();
			while (it.hasNext()) {
				sdkInstance = it.next();
				if (sdkInstance != null) {
					SessionTracker tracker = sdkInstance.getSessionTracker();
					if(tracker != null) {
						if(tracker.isPaused()){
							tracker.resume();
						}
					}
				}
			}
		}
	}
	
	/**
	 * A null context leaves any existing store unchanged.
	 */
	static void initPrefs(Context context) {
		if(context != null) {
			prefsStore = PrefsStore.getInstance(context);
		}
	}
	
}
