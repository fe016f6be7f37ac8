package com.torvetia.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLaunchMeasurementManager {

    private static final String KEY_TOTAL_DURATION = "totalduration";
    private static final String KEY_CRASH_FLAG = "crashflag";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_FG_START_TIME = "FgStartTime";
    private static final String KEY_FG_END_TIME = "FgEndTime";

    private static final String KEY_IS_CRASHED = "isCrashed";
    private static final String KEY_SDK_DISABLED = "SDK_DISABLED";
    private static final String KEY_APP_LAUNCH_DISABLED = "APP_LAUNCH_DISABLED";
    private static final String KEY_APP_LAUNCH_STATE = "APP_LAUNCH_STATE";
    private static final String PREFS_NAME_APP_LAUNCH = "AppLaunchPrefs";
    private static final String KEY_MASTER_ID = "APP_LAUNCH_MASTER_ID";

    // Specifies the app background timeout value in minutes
    // BgtimeoutMinutes * 60 returns bgtimeout in seconds
    private static int bgTimeoutMinutes = 5;
    
    // Default value for storing previous app launch pings
    private static final int DEFAULT_LAUNCH_PINGS_LIMIT = 200;

    // Default pings limit value
    private static int launchPingsLimit = DEFAULT_LAUNCH_PINGS_LIMIT;
    
    // TimeoutStatus = -1 : Default state
    // TimeoutStatus =  0 : BG Timeout not elapsed
    // TimeoutStatus =  1 : BG Timeout elapsed
    static final int TIMEOUT_UNSET = -1;
    static final int TIMEOUT_NOT_ELAPSED = 0;
    static final int TIMEOUT_ELAPSED = 1;
    /**
     * Set only by onAppForeground when stored start and end times exist, so it stays at its last
     * value across other launches.
     */
    private static int bgTimeoutStatus = TIMEOUT_UNSET;

    // The Context object
    private static Context appContext;

    // Shared Preferences instance
    private static PrefsStore prefs;

    // Set when the master app id was saved before a context was available
    private static boolean masterIdPending = false;

    // Specifies no of seconds in a day
    private static final int SECONDS_PER_DAY = 86400;
    
    /**
     * Reloaded from the context before each use. Kept separate from the prefs store used for times
     * and flags.
     */
    private static SharedPreferences launchPrefs;

    private static final String PARAMS_PREFS_NAME = "AppLaunchParamsPrefs";
    
    // Key used to store the launch pings
    private static final String KEY_LAUNCH_PARAMS = "LaunchParams";

    // State = -1 : Default state
    // State =  0 : Background
    // State =  1 : Foreground
    static final int STATE_UNSET = -1;
    static final int STATE_BACKGROUND = 0;
    static final int STATE_FOREGROUND = 1;
    private static int launchState = STATE_UNSET;


    /**
     * This method is used to handle DCR Static Launch for foreground call.
     *
     * @param context The context of Application Main Activity
     */
    @Deprecated
    public static void appInForeground(Context context) {
        if (context != null) {
            if (AppSdk.getAppBgFgTransitionNotifier() == null) {
                // Register for the background/foreground auto-detection
                Logger.log('I', "Ignoring the appInForeground() call, and registering for the App Background/Foreground auto-detection");
                AppSdk.registerLifeCycleObserver(context.getApplicationContext());
            }
            if (AppSdk.getAppBgFgTransitionNotifier() != null && AppBgFgTransitionNotifier.getInstance().isLifecycleAvailable()) {
                if (AppSdk.getAppBgFgTransitionNotifier().getTransitionState() != AppBgFgTransitionNotifier.STATE_FOREGROUND)
                    AppSdk.getAppBgFgTransitionNotifier().appInForegroundState();
                else
                    Logger.log('I', "Ignoring the appInForeground() call, as the App Background/Foreground auto-detection is active. The current state is - foreground.");

            } else {
                onAppForeground(context.getApplicationContext());
            }
        } else {
            Logger.log('W', "AppLaunchMeasurementManager :: appInForeground :: Invalid context object passed");
        }
    }

    /**
     * This method is used to handle DCR Static Launch for background call.
     *
     * @param context The context of Application Main Activity
     */
    @Deprecated
    public static void appInBackground(Context context) {
        if (context != null) {
            if (AppSdk.getAppBgFgTransitionNotifier() == null) {
                Logger.log('I', "Ignoring the appInBackground() call, and registering for the App Background/Foreground auto-detection");
                AppSdk.registerLifeCycleObserver(context.getApplicationContext());
            }
            if (AppSdk.getAppBgFgTransitionNotifier() != null && AppBgFgTransitionNotifier.getInstance().isLifecycleAvailable()) {
                if (AppSdk.getAppBgFgTransitionNotifier().getTransitionState() != AppBgFgTransitionNotifier.STATE_BACKGROUND)
                    AppSdk.getAppBgFgTransitionNotifier().appInBackgroundState();
                else
                    Logger.log('I', "Ignoring the appInBackground() call, as the App Background/Foreground auto-detection is active. The current state is - background.");

            } else {
                onAppBackground(context.getApplicationContext());
            }
        } else {
            Logger.log('W', "AppLaunchMeasurementManager :: appInBackground :: Invalid context object passed");
        }
    }

    /**
     * Used to handle DCR Static functionality when app goes to foreground state. Synchronized:
     * reading the stored launch pings, dispatching and clearing them is one step, which the
     * config's dispatch of the stored pings shares.
     * @param context Application context
     */
    static synchronized void onAppForeground(Context context) {
        try {
            boolean isApplicationRestartCase = false;
            // The fields are static, so a null context means this process has not yet gone through
            // a foreground or background call, which is taken as a fresh start of the app.
            if (appContext == null) {
                isApplicationRestartCase = true;
                Logger.log('D', "App was killed and relaunched !");
            }
            Logger.log('D', "App running in foreground");
            // Repeated foreground calls are ignored, as repeated background calls are: the next
            // one would find the crash flag that this one stores and report a false crash.
            if (launchState == STATE_FOREGROUND) {
                Logger.log('W', "appInForeground() should not be called while it's already in foreground");
                return;
            }
            launchState = STATE_FOREGROUND;
            // Sessions are paused before any storage work. This step runs even when the context is
            // null.
            pauseMeasurementSessions();
            if (context != null) {
                appContext = context.getApplicationContext();
                long currentUptime = SystemClock.elapsedRealtime();
                prefs = PrefsStore.getInstance(context);
                boolean sdkDisabled = prefs.getBoolean(KEY_SDK_DISABLED, false);

                // Check APP_LAUNCH state, if disabled then remove entry from shared preference
                if (prefs.contains(KEY_APP_LAUNCH_DISABLED)) {
                    // The disabled marker lasts only until the next foreground call.
                    removeKey(KEY_APP_LAUNCH_DISABLED);
                }

                // check for APP KILL/RELAUNCH case, and master id ...
                if (isApplicationRestartCase && (!hasMasterAppId() || masterIdPending)) {
                    Logger.log('D', "Deleting the L pings generated when DCR Static Launch master app id instance is not created ...");
                    clearLaunchState();
                }

                // update the master id pending flag, so that after using the master id, it will be set to false.
                if (masterIdPending) {
                    masterIdPending = false;
                }

                // While disabled, neither pings nor foreground times are written.
                if (sdkDisabled) {
                    Logger.log('D', "DCR Static AppStart product is disabled !");
                } else {
                    long fgStartTime = prefs.getLong(KEY_FG_START_TIME, -1L);
                    long fgEndTime = prefs.getLong(KEY_FG_END_TIME, -1L);
                    boolean isCrashed = prefs.getBoolean(KEY_IS_CRASHED, false);
                    long durationInSec;

                    // Initial app launch case
                    if (fgStartTime == -1 && fgEndTime == -1) {

                        // Create P ping (totalduration = 0)
                        createLaunchPing(0, false);

                        // Read all the pings stored on the device
                        ArrayList<LaunchPing> appLaunchPingDTOList = readPingDetails();

                        // Store the fgStartTime of current session
                        storeFgTimes(true, currentUptime, true);

                        // Dispatch the Launch pings to session controller
                        dispatchPingDetails(appLaunchPingDTOList);
                    }

                    // App crash case
                    else if (fgStartTime != -1 && isCrashed) {

                        // Create P ping (totalduration = 0)
                        createLaunchPing(0, true);

                        // Read all the pings stored on the device
                        ArrayList<LaunchPing> appLaunchPingDTOList = readPingDetails();

                        // Clear the existing fgStartTime, fgEndTime and isCrashed
                        clearFgTimes();

                        // Store the fgStartTime of current session
                        storeFgTimes(true, currentUptime, true);

                        // Dispatch the ping details (P ping + existing ping)
                        dispatchPingDetails(appLaunchPingDTOList);
                    }

                    // Check for Xping/P ping parameters i.e when fgStartTime and fgEndTime have some values
                    else if (fgStartTime != -1 && fgEndTime != -1) {
                        // The multiply is done in long arithmetic. Example: the default 5 minutes
                        // gives 300 seconds.
                        long timeoutDurationInSec = bgTimeoutMinutes * 60L;
                        // The clock is in milliseconds and counts deep sleep. It restarts from
                        // zero on reboot, so a stored end time can be larger than the current
                        // reading and make this value negative.
                        long timeoutFromBg = (currentUptime - fgEndTime) / 1000;

                        // App BG timeout case
                        if ((timeoutFromBg > timeoutDurationInSec) || (timeoutFromBg <= -1)) {
                            //Set background timeout status
                            setBgTimeoutStatus(TIMEOUT_ELAPSED);
                            // Calculate the X parameter (totalduration = fgEndTime - fgStartTime)
                            // and dispatch the stored pings
                            durationInSec = (fgEndTime - fgStartTime) / 1000;
                            // Only durations from 0 to one day (86400 s) make a ping. For any
                            // other value no ping is made, but the stored times are still cleared
                            // below.
                            if (durationInSec > -1 && durationInSec <= SECONDS_PER_DAY) {
                                createLaunchPing(durationInSec, isCrashed);
                                dispatchPingDetails(readPingDetails());
                            }

                            // Clear the existing fgStartTime, fgEndTime and isCrashed
                            clearFgTimes();

                            // Store the fgStartTime of current session
                            storeFgTimes(true, currentUptime, true);
                        }

                        // App resume case
                        else if (timeoutFromBg <= timeoutDurationInSec) {
                            //Set background timeout status
                            setBgTimeoutStatus(TIMEOUT_NOT_ELAPSED);
                            // Resume within the timeout: the new start is moved back by the
                            // earlier foreground span, so the next end-minus-start covers both
                            // visits. Example: start 10000, end 70000, resume at 100000 gives a
                            // new start of 40000, carrying the 60 s already spent.
                            storeFgTimes(true, currentUptime - (fgEndTime - fgStartTime), true);
                        }
                    }
                }
            } else {
                Logger.log('W', "AppLaunchMeasurementManager :: appInForeground:: Invalid context object passed");
            }
        } catch (Exception e) {
            Logger.log('E', "AppLaunchMeasurementManager :: appInForeground:: Exception occurred" + e.getMessage());
        }
    }

    /**
     * Used to sync up application state(foreground / background) with SDK, and handle DCR Static functionality.
     */
    static void onAppBackground(Context context) {
        Logger.log('D', "App going to background");

        // Repeated background calls are ignored, so the stored end time is only from the first one
        // after a foreground.
        if (launchState == STATE_UNSET || launchState == STATE_FOREGROUND) {
            launchState = STATE_BACKGROUND;
        } else {
            Logger.log('W', "appInBackground() should not be called while it's already in background");
            return;
        }

        try {
            // The background event goes to every session controller even when the context is null.
            sendBackgroundEventToSdk();
            if (context != null) {
                appContext = context.getApplicationContext();
                long currentUptime = SystemClock.elapsedRealtime();

                // Prefs may still be null if no foreground call ran in this process.
                if (prefs == null) {
                    prefs = PrefsStore.getInstance(appContext);
                }
                boolean sdkDisabled = prefs.getBoolean(KEY_SDK_DISABLED, false);
                long fgStartTime = prefs.getLong(KEY_FG_START_TIME, -1L);

                // An end time is kept only after a start time exists and the SDK is enabled. The
                // stored crash flag becomes false, marking a clean exit.
                if (!(fgStartTime == -1) && !sdkDisabled) {
                    // Store the fgEndTime of current session
                    storeFgTimes(false, currentUptime, false);
                }
            } else {
                Logger.log('W', "AppLaunchMeasurementManager :: appInBackground :: Invalid context object passed");
            }
        } catch (Exception e) {
            Logger.log('E', "AppLaunchMeasurementManager :: appInBackground:: Exception occurred" + e.getMessage());
        }
    }

    /**
     * This method is used to create P ping/Xpings and store them in storage.
     *
     * @param durationInSec The TotalDuration in Seconds for sending on Xpings/P ping
     */
    private static void createLaunchPing(long durationInSec, boolean isCrashed) {
        JSONObject pingDetailsJson = new JSONObject();
        try {
            pingDetailsJson.put(KEY_TOTAL_DURATION, durationInSec);
            pingDetailsJson.put(KEY_CRASH_FLAG, isCrashed ? 1 : 0);
            pingDetailsJson.put(KEY_TIMESTAMP, Utils.currentTimeSeconds());

            // Deletes the Launch pings older than the retention cutoff
            deleteOldPingDetails();

            // Store the ping details in storage
            storePingDetails(pingDetailsJson);
        } catch (JSONException e) {
            Logger.log('E', "AppLaunchMeasurementManager :: createPing:: JSONException occured" + e.getMessage());
        }
    }


    /**
     * This method is used to store the fgStartTime/fgEndTime of current session in shared preference.
     *
     * @param isAppForeground Specify whether its foreground state or background
     * @param currentTime     Current time
     * @param isCrashed       Crash flag to store
     */
    private static void storeFgTimes(boolean isAppForeground, long currentTime, boolean isCrashed) {
        if (prefs != null) {
            if (isAppForeground) {
                prefs.putLong(KEY_FG_START_TIME, currentTime);
            } else {
                prefs.putLong(KEY_FG_END_TIME, currentTime);
            }
            prefs.putBoolean(KEY_IS_CRASHED, isCrashed);
        }
    }

    /**
     * This method helps to clear the FgStartTime, FgEndTime and isCrashed from shared preference.
     */
    static void clearFgTimes() {
        if (prefs != null) {
            prefs.remove(KEY_FG_START_TIME);
            prefs.remove(KEY_FG_END_TIME);
            prefs.remove(KEY_IS_CRASHED);
        }
    }


    /**
     * This method is used to Remove the key from shared preferences.
     */
    static void removeKey(String id) {
        // Expects prefs to be set. If it is null this throws.
        prefs.remove(id);
    }

    /**
     * This method helps to store pings details in storage.
     *
     * @param launchPingJsonObject JsonObject containing ping details
     */
    private static void storePingDetails(JSONObject launchPingJsonObject) {

        if (appContext != null) {
            launchPrefs = appContext.getSharedPreferences(PARAMS_PREFS_NAME, Context.MODE_PRIVATE);

            if (launchPingJsonObject == null || launchPrefs == null) {
                Logger.log('E', "AppLaunchMeasurementManager :: storePingDetails:: Error in " +
                        "storing ping details. Invalid json object / unable to get shared preference object.");
                return;
            }

            try {

                // Get previous launch pings string from storage
                String streamText = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);

                // With no stored pings, a new one-element array is written and the method returns.
                if (streamText == null || streamText.length() == 0) {
                    //No ping exists in storage
                    JSONArray ja = new JSONArray();
                    ja.put(launchPingJsonObject);
                    String encodedLaunchPings = Utils.encode(ja.toString());

                    final SharedPreferences.Editor editor = launchPrefs.edit();
                    if (editor != null) {
                        editor.putString(KEY_LAUNCH_PARAMS, encodedLaunchPings);
                        editor.apply();
                    }
                    return;
                }

                String decodedLaunchPings = Utils.decode(streamText);
                JSONArray jsonArrLaunchPing = new JSONArray(decodedLaunchPings);
                int pingsLen = jsonArrLaunchPing.length();
                // At or over the limit (a limit lowered while there was no context cut nothing),
                // the oldest entries are dropped so that the array is at the limit after the append.
                if (pingsLen >= launchPingsLimit) {
                    // Remove the first indexes, as array reached its launch pings limit
                    JSONArray newJsonArrLaunchPing = new JSONArray();
                    // Starts past the oldest entries. Example: 3 stored with a limit of 2 keeps index 2.
                    for (int i = pingsLen - launchPingsLimit + 1; i < jsonArrLaunchPing.length(); i++) {
                        newJsonArrLaunchPing.put(jsonArrLaunchPing.get(i));
                    }
                    jsonArrLaunchPing = newJsonArrLaunchPing;
                }

                // Append to previous ping list
                jsonArrLaunchPing.put(launchPingJsonObject);
                String jsonLaunchPings = Utils.encode(jsonArrLaunchPing.toString());

                final SharedPreferences.Editor editor = launchPrefs.edit();
                if (editor != null) {
                    editor.putString(KEY_LAUNCH_PARAMS, jsonLaunchPings);
                    editor.apply();
                }

            } catch (Exception e) {
                Logger.log('E', "AppLaunchMeasurementManager :: storePingDetails:: Exception occurred" + e.getMessage());
            }
        }
    }

    /**
     * This method helps to set maximum pings limit that can be stored on the device
     *
     * @param pingsLimit Number of launch pings
     */
    static void setLaunchPingLimit(int pingsLimit) {

        launchPingsLimit = pingsLimit;
        if (appContext != null) {
            launchPrefs = appContext.getSharedPreferences(PARAMS_PREFS_NAME, Context.MODE_PRIVATE);

            if (launchPrefs == null) {
                Logger.log('E', "AppLaunchMeasurementManager :: setLaunchPingLimit:: Error while setting launch pings storage limit. Unable to get shared preference object.");
                return;
            }

            try {
                // Get previous launch pings string from storage
                String streamText = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);

                if (streamText == null || streamText.length() == 0) {
                    return;
                }

                String decodedLaunchPings = Utils.decode(streamText);
                JSONArray jsonArrLaunchPing = new JSONArray(decodedLaunchPings);
                int pingsLen = jsonArrLaunchPing.length();

                if (pingsLen > launchPingsLimit) {
                    // Keep only the most recent pings within the limit
                    JSONArray newJsonArrLaunchPing = new JSONArray();
                    // Keeps the newest entries from the end. Example: 250 stored with a limit of
                    // 200 keeps indexes 50 to 249.
                    for (int i = pingsLen - launchPingsLimit; i < pingsLen; i++) {
                        newJsonArrLaunchPing.put(jsonArrLaunchPing.get(i));
                    }

                    String jsonLaunchPings = Utils.encode(newJsonArrLaunchPing.toString());

                    final SharedPreferences.Editor editor = launchPrefs.edit();
                    if (editor != null) {
                        editor.putString(KEY_LAUNCH_PARAMS, jsonLaunchPings);
                        editor.apply();
                    }
                }
            } catch (Exception e) {
                Logger.log('E', "AppLaunchMeasurementManager :: setLaunchPingLimit:: Exception occurred" + e.getMessage());
            }
        }
    }

    /**
     * This method helps to read pings details from storage.
     */
    static ArrayList<LaunchPing> readPingDetails() {
        ArrayList<LaunchPing> appLaunchPingDTOListTemp = null;

        if (appContext != null) {
            launchPrefs = appContext.getSharedPreferences(PARAMS_PREFS_NAME, Context.MODE_PRIVATE);

            if (launchPrefs == null) {
                Logger.log('E', "AppLaunchMeasurementManager :: readPingDetails:: Error in reading ping details. Unable to get shared preference object.");
                return null;
            }

            try {

                // Get previous launch pings string from storage
                String streamText = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);

                // Both null and an empty string mean nothing is stored yet.
                if (streamText == null || streamText.length() == 0) {
                    Logger.log('D', "Ping Details from Storage ----> " + appLaunchPingDTOListTemp);
                    return null;
                }

                String decodedLaunchPings = Utils.decode(streamText);
                JSONArray launchPingDetailsArray = new JSONArray(decodedLaunchPings);
                appLaunchPingDTOListTemp = new ArrayList<>();
                for (int i = 0; i < launchPingDetailsArray.length(); i++) {
                    LaunchPing appLaunchPingDTO = new LaunchPing();

                    JSONObject pingDetailJsonObject = launchPingDetailsArray.getJSONObject(i);
                    appLaunchPingDTO.setTotalDuration(pingDetailJsonObject.getLong(KEY_TOTAL_DURATION));
                    appLaunchPingDTO.setCrashFlag(pingDetailJsonObject.getInt(KEY_CRASH_FLAG));
                    appLaunchPingDTO.setTimestamp(pingDetailJsonObject.getLong(KEY_TIMESTAMP));
                    appLaunchPingDTOListTemp.add(appLaunchPingDTO);
                }
                Logger.log('D', "Ping Details from Storage ----> " + appLaunchPingDTOListTemp);
            } catch (Exception e) {
                Logger.log('E', "AppLaunchMeasurementManager :: readPingDetails:: Exception occured" + e.getMessage());
            }
        }
        return appLaunchPingDTOListTemp;
    }

    /**
     * This method helps to clear Launch pings from storage.
     */
    static void clearLaunchPingsFromStorage() {
        if (appContext != null) {
            launchPrefs = appContext.getSharedPreferences(PARAMS_PREFS_NAME, Context.MODE_PRIVATE);

            if (launchPrefs != null) {
                try {
                    // Get previous launch pings string from storage
                    String streamText = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);

                    if (streamText == null || streamText.length() == 0) {
                        return;
                    }

                    String jsonLaunchPings = Utils.encode(new JSONArray().toString());

                    final SharedPreferences.Editor editor = launchPrefs.edit();
                    if (editor != null) {
                        editor.putString(KEY_LAUNCH_PARAMS, jsonLaunchPings);
                        editor.apply();
                    }
                } catch (Exception e) {
                    Logger.log('E', "AppLaunchMeasurementManager :: clearLaunchPingsFromStorage:: Exception occurred" + e.getMessage());
                }
            }
        }
    }

    /**
     * This method helps to dispatch the Launch pings to session controller.
     *
     * @param appLaunchPingDTOList Contains list of pings ready to deliver.
     */
    static void dispatchPingDetails(ArrayList<LaunchPing> appLaunchPingDTOList) {

        boolean isMasterIdFound = false;

        // Retrieve The Map<channelname, AppTaskApi> current api list
        HashMap<String, AppApi> apiList = Utils.getAppApis();
        if (apiList != null) {
            for (AppApi appApi : apiList.values()) {
                // Check whether app api exists as per channel name
                if (appApi != null) {
                    // Without a saved master id no channel matches, and the warning below is
                    // logged instead.
                    if (hasMasterAppId() && isMasterApp(appApi)) {
                        isMasterIdFound = true;
                        // Check whether session controller exists as per channel name
                        SessionController sc = appApi.getSessionController();
                        if (null != sc) {
                            // Dispatching the ping details to session controller
                            sc.dispatchLaunchPings(appLaunchPingDTOList != null ? appLaunchPingDTOList.toString() : "NULL");
                            break;
                        }
                    }
                }
            }

            // Logged only when channels exist but none matched the master id.
            if (!isMasterIdFound && apiList.size() > 0) {
                Logger.log('W', "DCR Static master appid is not resolved on app launch. DCR Static app launch " +
                              " measurement may not occur, Ignore this for DCR/DTVR video measurement.");
            }
            return;
        }
    }

    /**
     * This method will be used to send BG event to the SDK.
     */
    private static void sendBackgroundEventToSdk() {
        // Retrieve The Map<channelname, AppTaskApi> current api list
        HashMap<String, AppApi> apiList = Utils.getAppApis();
        if (apiList != null) {
            for (AppApi appApi : apiList.values()) {
                // Check whether app api exists as per channel name
                if (appApi != null) {
                    // Check whether session controller exists as per channel name
                    SessionController sc = appApi.getSessionController();
                    if (null != sc) {
                        sc.notifyBackground();
                    }
                }
            }
            return;
        } else {
            Logger.log('W', "AppLaunchMeasurementManager :: sendBackgroundEventToSDK:: Please initialise nielsen sdk before calling appInbackground() / appinForeground()");
        }
    }

    /**
     * Call this method for opting in, opting out functionality.
     */
    static void setSdkDisabled(boolean isDisabled) {

        if (prefs != null) {
            // Clear off existing LAUNCH pings, fgtimes
            clearLaunchState();
            // Store the opted state
            prefs.putBoolean(KEY_SDK_DISABLED, isDisabled);
        }
    }

    /**
     * Clears the data related to launch pings and fgTimes
     */
    static void clearLaunchState() {
        // Clear off existing LAUNCH pings, fgtimes
        clearFgTimes();
        clearLaunchPingsFromStorage();
    }

    /**
     * Set the app background timeout value (minutes) (Default value = 5 min)
     * @param minutes Background timeout value - minutes
     */
    static void setBgTimeoutMinutes(int minutes) {
        bgTimeoutMinutes = minutes;
    }

    /**
     * Get the app background timeout value (minutes)
     * @return Background timeout value (minutes)
     */
    public static int getBgTimeoutValue() {
        return bgTimeoutMinutes;
    }



    /**
     * Set the app background timeout status
     * 
     * @param timeoutStatus - Background timeout status
     */
    static void setBgTimeoutStatus(int timeoutStatus) {
        bgTimeoutStatus = timeoutStatus;
    }
    

    /**
     * Get app background timeout status
     * @return Background timeout status
     */
    static int getBgTimeoutStatus() {
        return bgTimeoutStatus;
    }

    /**
     * Get Launch state
     * @return Launch state
     */
    static int getLaunchState() {
        return launchState;
    }

    /**
     * Checks if master id is exist or not
     * @return true - if master id found, else return false
     */
    static boolean hasMasterAppId() {
        boolean hasMasterAppId = false;
        if (prefs != null) {
            hasMasterAppId = prefs.contains(KEY_MASTER_ID);
        }
        return hasMasterAppId;
    }

    /**
     * Returns the master app id
     * @return master app id
     */
    static String getMasterAppId() {
        String masterAppId = null;
        if (prefs != null) {
            masterAppId = prefs.getString(KEY_MASTER_ID, null);
        }
        return masterAppId;
    }

    /**
     * This method is used for storing master app id in shared preferences
     * @param mAppId master app id
     */
    static void saveMasterAppId(String mAppId) {
        if (mAppId != null && !mAppId.isEmpty()) {
            if (prefs != null) {
                prefs.putString(KEY_MASTER_ID, mAppId);
            } else {
                Logger.log('W', "AppLaunchMeasurementManager :: saveMasterAppId:: Unable to store master appId in shared preferences");
                return;
            }
            if (appContext == null) {
                masterIdPending = true;
            }
        }
    }


    /**
     * This method is used for storing master app id in shared preferences with overriding
     * @param mAppId master app id
     */
    static void replaceMasterAppId(String mAppId) {
        if (mAppId != null && !mAppId.isEmpty()) {
            if (prefs != null) {
                prefs.putString(KEY_MASTER_ID, mAppId);
            } else {
                Logger.log('W', "AppLaunchMeasurementManager :: replaceMasterAppId:: Unable to store master appId in shared preferences");
                return;
            }
        }
    }

    /**
     * Deletes the old pings from storage
     */
    private static void deleteOldPingDetails() {

        if (appContext != null) {
            launchPrefs = appContext.getSharedPreferences(PARAMS_PREFS_NAME, Context.MODE_PRIVATE);

            if (launchPrefs == null) {
                Logger.log('E', "AppLaunchMeasurementManager :: deleteOldPingDetails:: Error in deleting ping details as shared preferences does not exist.");
                return;
            }

            try {

                // Get previous launch pings string from storage
                String streamText = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);

                if (streamText == null || streamText.length() == 0) {
                    return;
                }

                String decodedLaunchPings = Utils.decode(streamText);
                JSONArray jsonArrLaunchPing = new JSONArray(decodedLaunchPings);
                JSONArray newJsonArrLaunchPing = new JSONArray();
                for (int i = 0; i < jsonArrLaunchPing.length(); i++) {
                    // A malformed entry throws, and the catch below leaves the stored list
                    // unchanged.
                    JSONObject launchPingsObj = (JSONObject) jsonArrLaunchPing.get(i);
                    long timestamp = launchPingsObj.getLong(KEY_TIMESTAMP);
                    // Keep only the pings not older than the retention cutoff
                    if (timestamp >= Utils.getPingRetentionCutoff())
                        newJsonArrLaunchPing.put(launchPingsObj);
                }
                jsonArrLaunchPing = newJsonArrLaunchPing;

                String jsonLaunchPings = Utils.encode(jsonArrLaunchPing.toString());

                final SharedPreferences.Editor editor = launchPrefs.edit();
                if (editor != null) {
                    editor.putString(KEY_LAUNCH_PARAMS, jsonLaunchPings);
                    editor.apply();
                }
            } catch (Exception e) {
                Logger.log('E', "AppLaunchMeasurementManager :: storePingDetails:: Exception occurred" + e.getMessage());
            }
        }
    }

    /**
     * This method checks whether the app api instance is master or not
     * @param apiInstance AppApi instance of particular channel
     * @return true if instance is master, else returns false
     */
    static boolean isMasterApp(AppApi apiInstance) {
        boolean isMasterApp = false;
        if (apiInstance != null && prefs != null) {
            String savedMasterAppId = prefs.getString(KEY_MASTER_ID, null);
            if (savedMasterAppId != null && savedMasterAppId.equalsIgnoreCase(apiInstance.getAppId())) {
                isMasterApp = true;
            }
        }

        return isMasterApp;
    }

    /**
     * This method is used to pause measurement sessions of all channels
     */
    static void pauseMeasurementSessions() {
        // Retrieve The Map<channelname, AppTaskApi> current api list
        HashMap<String, AppApi> apiList = Utils.getAppApis();
        if (apiList != null) {
            for (AppApi appApi : apiList.values()) {
                // Check whether app api exists as per channel name
                if (appApi != null) {
                    // Check whether session controller exists as per channel name
                    SessionController sc = appApi.getSessionController();
                    // Only controllers that report an active session are paused.
                    if (null != sc && sc.isSessionActive()) {
                        // Pause measurement sessions on all channels
                        sc.pauseSession();
                    }
                }
            }
        }
    }
    
    
    /**
     * This method helps to initialize PrefsStore object
     * @param context Context of current activity
     */
    static void initPrefs(Context context) {
        if (context != null) {
            // Initialize prefs store object
            prefs = PrefsStore.getInstance(context);
        }
    }
}
