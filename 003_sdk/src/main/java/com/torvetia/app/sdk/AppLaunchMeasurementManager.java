package com.torvetia.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class AppLaunchMeasurementManager This class is responsible to provide
 * interface to application to inform lifecycle of application which is
 * requirement of DCR Static App Launch measurement. This process is handled
 * using following steps :- 1. Call appInForeground() method
 * after creating the master session of type DCR Static. 2. Call
 * appInBackground() method to inform the app moved to background.
 * <p>
 * Note : - In order to ensure that application is informed of specific base
 * method lifecycle it is assumed that application's steps which will call these
 * api will be in sync with method lifecycle of the application.
 */
@SuppressWarnings("WeakerAccess")
public class AppLaunchMeasurementManager {

    // Constants
    private static final String KEY_TOTAL_DURATION = "totalduration";        // Ping parameter - total duration
    /**
     * Keys used inside each stored launch ping JSON object.
     */
    private static final String KEY_CRASH_FLAG = "crashflag";                // Ping parameter ? crashFlag
    private static final String KEY_TIMESTAMP = "timestamp";                // Ping parameter ? timestamp
    /**
     * Keys in the SharedPrefsStore that survive process death; missing FG times read back as -1.
     */
    private static final String KEY_FG_START_TIME = "FgStartTime";            // Shared Pref key ? FgStartTime
    private static final String KEY_FG_END_TIME = "FgEndTime";                // Shared Pref key ? FgEndTime
    private static final String KEY_IS_CRASHED = "isCrashed";                // Shared Pref key ? isCrashed
    private static final String KEY_SDK_DISABLED = "SDK_DISABLED";            // Shared Pref key ? SDK is disabled
    private static final String KEY_APP_LAUNCH_DISABLED = "APP_LAUNCH_DISABLED";   // Shared Pref key ? APP_LAUNCH optout
    private static final String KEY_APP_LAUNCH_STATE = "APP_LAUNCH_STATE";     // Shared Pref key ? current state of apps lifecycle
    private static final String PREFS_NAME_APP_LAUNCH = "AppLaunchPrefs";            // Shared Pref key ? launch measurement
    private static final String KEY_MASTER_ID = "APP_LAUNCH_MASTER_ID";        // Shared Pref key ? DCR static master session app id
    /**
     * Background timeout in minutes; a return to foreground later than this closes the previous
     * launch cycle.
     */
    private static int bgTimeoutMinutes = 5;    // Default bgTimeOut
    /**
     * Maximum stored launch pings; storePingDetails drops the oldest when the array is this long
     * or longer.
     */
    private static final int DEFAULT_LAUNCH_PINGS_LIMIT = 200;    // Default launch ping limit
    private static int launchPingsLimit = DEFAULT_LAUNCH_PINGS_LIMIT;

    /**
     * Stays UNSET until the first onAppForeground/onAppBackground in this process.
     */
    static final int STATE_UNSET = -1;        // Application is in unknown state of Foreground or Background
    static final int STATE_BACKGROUND = 0;    // Application is in Background state
    static final int STATE_FOREGROUND = 1;    // Application is in Foreground state

    /**
     * Result of the last timeout check in onAppForeground; UNSET until that check runs.
     */
    static final int TIMEOUT_UNSET = ( -1 );
    static final int TIMEOUT_NOT_ELAPSED = 0;
    static final int TIMEOUT_ELAPSED = 1;
    private static int bgTimeoutStatus = TIMEOUT_UNSET;


    /**
     * @noinspection FieldCanBeLocal
     */
    private static SharedPrefsStore prefsManager;
    /**
     * A null value means onAppForeground has not run in this process, which onAppForeground takes as a
     * kill and relaunch.
     */
    private static Context appContext;
    /**
     * Set when the master app id is saved before onAppForeground has run; the next onAppForeground then
     * clears launch state left from before the id existed.
     */
    private static boolean masterIdPending = false;

    private static final int SECONDS_PER_DAY = 86400;

    // LAUNCH PING details
    private static SharedPreferences launchPrefs;
    /**
     * Launch pings are kept as one encrypted JSON array string under KEY_LAUNCH_PARAMS in this
     * preference file.
     */
    private static final String PARAMS_PREFS_NAME = "AppLaunchParamsPrefs";
    private static final String KEY_LAUNCH_PARAMS = "LaunchParams";

    /**
     * Guards onAppBackground against a second background without a foreground in between.
     */
    private static int launchState = STATE_UNSET;    // current application state

    /**
     * Method responsible to notify SDK that app is moved to foreground.
     *
     * @param context
     *            Application context is required to access storage
     * */
    @Deprecated
    public static void appInForeground(Context context) {
        // With a null context nothing is registered or handled; the call is only logged.
        if (context != null) {
            // auto-detect & register to handle app's foreground state
            if (AppSdkBase.getAppBgFgTransitionNotifier() == null) {
                AppLogger.log('I', "Ignoring the appInForeground() call, and registering for the App Background/Foreground auto-detection");
                // This call only starts registration; the notifier may still be unavailable until
                // the main thread runs the posted task.
                AppSdkBase.registerLifeCycleObserver(context.getApplicationContext());
            }

            // ignore the call if lifecycle is enabled with current state is already set
            if ((AppSdkBase.getAppBgFgTransitionNotifier() != null)
                    && (AppBgFgTransitionNotifier.getInstance().isLifecycleAvailable()) ) {
                // When auto-detection is active, the call is forwarded through the notifier so
                // both paths keep the same state, and ignored if the state is already foreground.
                if (AppSdkBase.getAppBgFgTransitionNotifier().getTransitionState() != AppBgFgTransitionNotifier.STATE_FOREGROUND) {
                    AppSdkBase.getAppBgFgTransitionNotifier().appInForegroundState();
                } else {
                    AppLogger.log('I', "Ignoring the appInForeground() call, as the App Background/Foreground auto-detection is active. The current state is - foreground.");
                }
            } else {
                // handle the call
                onAppForeground(context.getApplicationContext());
            }
        } else {
            AppLogger.log('W', "AppLaunchMeasurementManager :: appInForeground :: Invalid context object passed");
        }
    }

    /**
     * onAppForeground is method responsible to notify SDK to read whether
     * launch duration threshold is passed to generate and send pings to SDK
     * about App Launch hit to SDK.
     *
     * @param context  Application context is required to access shared preferences and storage
     */
    static void onAppForeground(Context context) {
        boolean isNewInstance = false;
        try {
            // Checked before appContext is assigned below, so this is true only on the
            // first foreground in a process.
            if (appContext == null) {
                isNewInstance = true;
                AppLogger.log('D',"App was killed and relaunched !");
            }
            AppLogger.log('D', "App running in foreground");
            launchState = STATE_FOREGROUND;

            // resume master sessions to handle midroll in a new ad session when backgrounded
            resumeMasterSessions();

            if (context != null) {
                appContext= context.getApplicationContext();

                // elapsedRealtime counts deep sleep but restarts at boot, so the stored FG times
                // only compare correctly within one boot; a smaller value than the stored one
                // gives a negative gap, handled below as expired.
                long currentTimeStamp = SystemClock.elapsedRealtime();

                // Getting the shared preferences store
                prefsManager = SharedPrefsStore.getInstance(context);

                // Checking whether SDK is disabled
                boolean isSDKDisabled = prefsManager.getBoolean(KEY_SDK_DISABLED, false);

                // Checking whether AppLaunch Measurement is disabled
                if( prefsManager.contains( KEY_APP_LAUNCH_DISABLED ) ) {
                    // The launch opt-out flag is never kept; it is removed on every foreground.
                    removeKey( KEY_APP_LAUNCH_DISABLED );
                }

                // Delete LaunchPings and Clear FG Times when App is killed and relaunched
                // & Master App Id from DCR Static session is not determined yet. ( master app id is empty or pending )

                if( isNewInstance && (!hasMasterAppId() || masterIdPending) ) {
                    AppLogger.log('D', "Deleting the L pings generated when DCR Static Launch master app id instance is not created ...");
                    clearLaunchState();
                }

                if(masterIdPending) masterIdPending = false;

                // Checked after the cleanup above, so a disabled SDK still gets its stale state
                // cleared but records nothing new.
                if (isSDKDisabled) {
                    AppLogger.log('D', "DCR Static AppStart product is disabled !");
                    return;
                }

                // Retrieving last FG start time, last FG end time & crashFlag
                long lastFGStartTime;
                long lastFGEndTime;
                boolean isCrashed;
                int fgCheckStartTime = -1;

                lastFGStartTime = prefsManager.getLong(KEY_FG_START_TIME, -1L);
                lastFGEndTime = prefsManager.getLong(KEY_FG_END_TIME, -1L);
                isCrashed = prefsManager.getBoolean(KEY_IS_CRASHED, false);

                // Maps the stored start time to -1 for corrupted negatives, 0 for none stored and
                // 1 for a real start time.
                if (lastFGStartTime < -1)
                    fgCheckStartTime = -1;
                else if (lastFGStartTime == -1)
                    fgCheckStartTime = 0;
                else
                    fgCheckStartTime = 1;

                // First launch ever, or first after a clear: a zero-duration ping is recorded and
                // the start time is saved.
                if ((fgCheckStartTime == 0)// Initial condition : No previous
                        // records of FG time
                        && (lastFGEndTime == -1)) {
                    // Ping should be fired with 0 duration
                    createLaunchPing(0, false);

                    // Reading pending pings from storage
                    ArrayList<LaunchPing> launchPingDetailList = readPingDetails();

                    // Saving FG start time for future use
                    storeFgTimes(true, currentTimeStamp, true);

                    // Sending pings to master session
                    dispatchPingDetails(launchPingDetailList);
                } else if ((fgCheckStartTime != 0) && isCrashed) {
                    // Crash scenario, the app did not move to background after the last FG start
                    // Ping should be fired with crash flag set
                    createLaunchPing(0, true);

                    // Reading pending pings from storage
                    ArrayList<LaunchPing> launchPingDetailList = readPingDetails();

                    // Clearing FG time
                    clearFgTimes();

                    // Saving FG start time for future use
                    storeFgTimes(true, currentTimeStamp, true);

                    // Sending pings to master session
                    dispatchPingDetails(launchPingDetailList);
                } else if ((fgCheckStartTime != 0) && (lastFGEndTime != -1)) {

                    // The timeout is compared in whole seconds; for example 5 minutes gives 300.
                    long bgTimeout = bgTimeoutMinutes * 60L;
                    // Integer division truncates; 299999 ms of background gives 299 s, which is
                    // still within the timeout.
                    long timeoutSeconds = (currentTimeStamp - lastFGEndTime) / 1000;

                    long expectedBgTimeout = -1;
                    int bgTimeoutCheck = -1;
                    if (timeoutSeconds < bgTimeout) {
                        expectedBgTimeout = -1;
                    } else if (timeoutSeconds == bgTimeout){
                        expectedBgTimeout = 0;
                    } else {
                        expectedBgTimeout = 1;
                    }

                    // The cycle closes when the gap is over the timeout or negative; a gap exactly
                    // equal to it counts as within.
                    if (expectedBgTimeout > 0 || timeoutSeconds <= -1) {
                        // Store the timeout status to update pass params
                        bgTimeoutStatus = TIMEOUT_ELAPSED;

                        // Foreground duration in seconds of the closed cycle; for example a start
                        // of 10000 ms and an end of 70000 ms gives 60.
                        long duration = (lastFGEndTime - lastFGStartTime) / 1000;

                        // Storing ping with proper duration and sending it to master session
                        if ((duration > -1) && (duration <= SECONDS_PER_DAY)) {
                            createLaunchPing(duration, isCrashed);
                            ArrayList<LaunchPing> launchPingDetailList = readPingDetails();
                            dispatchPingDetails(launchPingDetailList);
                        }

                        // Clearing FG time
                        clearFgTimes();

                        // Saving next FG start time for future use
                        storeFgTimes(true, currentTimeStamp, true);
                    } else if (bgTimeoutCheck <= 0) {
                        bgTimeoutStatus = TIMEOUT_NOT_ELAPSED;

                        // pass the app state is in with in the bgTimeout
                        long duration = (lastFGEndTime - lastFGStartTime);

                        // Start time should be (currentTimeStamp - time spent in FG)
                        currentTimeStamp = currentTimeStamp - duration;

                        // Updating of FG start time
                        storeFgTimes(true, currentTimeStamp, true);
                    }
                }
            } else {
                AppLogger.log('W', "AppLaunchMeasurementManager :: appInForeground:: Invalid context object passed");
            }
        } catch (Exception exception) {
            AppLogger.log('E', "AppLaunchMeasurementManager :: appInForeground:: Exception occurred" + exception.getMessage());
        }
    }

    /**
     * Method responsible to notify SDK that app is moved to background which
     * sends close using session allowing SDK to update current state.
     *
     * @param context
     *            Application context is required to access storage
     * */
    @Deprecated
    public static void appInBackground(Context context) {
        // Same routing as appInForeground: forwarded to the notifier when auto-detection is
        // active, otherwise handled directly.
        if (context != null) {
            // auto detect & register to handle app's background state
            if (AppSdkBase.getAppBgFgTransitionNotifier() == null) {
                AppLogger.log('I', "Ignoring the appInBackground() call, and registering for the App Background/Foreground auto-detection");
                AppSdkBase.registerLifeCycleObserver(context.getApplicationContext());
            }

            // ignore the call if lifecycle is enabled with current state is already set
            if ((AppSdkBase.getAppBgFgTransitionNotifier() != null)
                        && (AppBgFgTransitionNotifier.getInstance().isLifecycleAvailable()) ) {
                if (AppSdkBase.getAppBgFgTransitionNotifier().getTransitionState() != AppBgFgTransitionNotifier.STATE_BACKGROUND) {
                    AppSdkBase.getAppBgFgTransitionNotifier().appInBackgroundState();
                } else {
                    AppLogger.log('I', "Ignoring the appInBackground() call, as the App Background/Foreground auto-detection is active. The current state is - background.");
                }
            } else {
                // handle the call
                onAppBackground(context.getApplicationContext());
            }
        } else {
            AppLogger.log('W', "AppLaunchMeasurementManager :: appInBackground :: Invalid context object passed");
        }
    }

    /**
     * onAppBackground is method responsible to notify SDK to read send close
     * session to SDK about App being moved to background.
     *
     * @param context  Application context is required to access shared preferences and storage
     * */
    static void onAppBackground(Context context) {
        AppLogger.log('D', "App going to background");

        // Only one background is processed per foreground; a repeated call returns before any
        // session is notified.
        if( launchState == STATE_UNSET || launchState == STATE_FOREGROUND ) {
            launchState = STATE_BACKGROUND;
        } else {
            AppLogger.log('W', "appInBackground() should not be called while it's already in background");
            return;
        }

        try {
            // Notify the appInBackground to SDK to handle close session for active mid/postroll sessions.
            sendBackgroundEventToSdk();

            if (context != null) {
                appContext = context.getApplicationContext();
                long currentTimeStamp = SystemClock.elapsedRealtime();

                // Getting the shared preferences store
                if(prefsManager == null) {
                    prefsManager = SharedPrefsStore.getInstance(appContext);
                }

                boolean isSDKDisabled = prefsManager.getBoolean(KEY_SDK_DISABLED, false);
                // Storing FgStartTime if app is not currently in killed +
                // relaunched state (as FgStartTime may already be saved)
                if (prefsManager.getLong(KEY_FG_START_TIME, -1L) != -1L && !isSDKDisabled) {
                    storeFgTimes(false, currentTimeStamp, false);
                }
            } else {
                AppLogger.log('W', "AppLaunchMeasurementManager :: appInBackground :: Invalid context object passed");
            }
        } catch (Exception exception) {
            AppLogger.log('E',"AppLaunchMeasurementManager :: appInBackground:: Exception occurred" + exception.getMessage());
        }
    }

    /**
     * Method responsible to update information about application launch (launch
     * cycle) to class controlling pings firing to SDK.
     *
     * @param totalduration
     *            application duration
     * @param isCrashed
     *            Determines whether crash occured during application launch
     */
    private static void createLaunchPing(long totalduration, boolean isCrashed) {
        // Creating JSON Object for storing ping details
        JSONObject jsonObject = new JSONObject();
        try {
            // creating ping
            jsonObject.put(KEY_TOTAL_DURATION, totalduration);
            // The crash flag is stored as 1 or 0, not as a boolean.
            jsonObject.put(KEY_CRASH_FLAG, isCrashed ? 1 : 0);
            jsonObject.put(KEY_TIMESTAMP, PingUtils.getCurrentTimestamp());

            // Deleting Old Ping Details
            deleteOldPingDetails();

            // storing Ping details in environment
            storePingDetails(jsonObject);
        } catch (JSONException exception) {
            AppLogger.log('E',"AppLaunchMeasurementManager :: createPing:: JSONException occured" + exception.getMessage());
        }
    }

    /**
     * Method responsible to save the time stamp for FG/BG timing of the App
     * lifecycle.
     *
     * @param isFirstRun
     *            Method determines whether application is in FG or in BG
     * @param currentTimeStamp
     *            current time of application
     * @param isCrashed
     *            Determines whether application has crashed at set time.
     */
    private static void storeFgTimes(boolean isFirstRun, long currentTimeStamp, boolean isCrashed) {
        if (prefsManager != null) {
            // Saving FG start time if app is in FG
            if (isFirstRun) {
                prefsManager.putLong(KEY_FG_START_TIME, currentTimeStamp);
            } else {
                // saving FG end time if app is in BG
                prefsManager.putLong(KEY_FG_END_TIME, currentTimeStamp);
            }

            // saving crash flag
            prefsManager.putBoolean(KEY_IS_CRASHED, isCrashed);
        }
    }

    /**
     * Method responsible to remove FG/BG timing from shared preferences
     * required for app launch measurement
     */
    static void clearFgTimes() {
        if (prefsManager != null) {
            // Clearing FG time
            prefsManager.remove(KEY_FG_START_TIME);
            prefsManager.remove(KEY_FG_END_TIME);
            prefsManager.remove(KEY_IS_CRASHED);
        }
    }

    /*
     * Method responsible to remove a particular preference from shared
     * preference store.
     *
     * @param prefName Name of the preference that need to be removed from
     * storage.
     */
    static void removeKey( String prefName ) {
        // Requires prefsManager to be set; otherwise this throws.
        prefsManager.remove(prefName);
    }

    /**
     * Method responsible to store session information which is responsible for
     * updating information about app launch (app launch cycle).
     *
     * @param launchPingJsonObject
     *            Json Object containing details to be saved to storage
     */

    private static void storePingDetails( JSONObject launchPingJsonObject ) {
        if (appContext == null) {
            return;
        }
        launchPrefs = appContext.getSharedPreferences(PARAMS_PREFS_NAME, Context.MODE_PRIVATE);

        if (launchPingJsonObject == null || launchPrefs == null) {
            AppLogger.log('E', "AppLaunchMeasurementManager :: storePingDetails:: Error in storing ping details. Invalid json object / unable to get shared preference object.");
            return;
        }

        try {
            String launchPingsDetails = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);
            // With no stored value, a new one-element array is written.
            if (launchPingsDetails == null || launchPingsDetails.length() == 0) {
                JSONArray launchDetailsArray = new JSONArray();
                launchDetailsArray.put(launchPingJsonObject);

                String encryptedString = PingUtils.encrypt(launchDetailsArray.toString());

                SharedPreferences.Editor launchPrefsEditor = launchPrefs.edit();
                if (launchPrefsEditor != null) {
                    launchPrefsEditor.putString(KEY_LAUNCH_PARAMS, encryptedString);
                    launchPrefsEditor.apply();
                }
            } else {
                // convert string to json Object
                String decryptedString = PingUtils.decrypt(launchPingsDetails);
                JSONArray launchDetailsArray = new JSONArray(decryptedString);

                // Trims at or over the limit, so an array left longer by a lowered limit is cut
                // back too.
                if (launchDetailsArray.length() >= launchPingsLimit) {
                    JSONArray slicedJSONArray = new JSONArray();
                    // Dropping the oldest pings down to one below the limit keeps the array at the
                    // limit after the append.
                    for (int jsonArrayIndex = launchDetailsArray.length() - launchPingsLimit + 1; jsonArrayIndex < launchDetailsArray.length(); jsonArrayIndex++) {
                        slicedJSONArray.put(launchDetailsArray.get(jsonArrayIndex));
                    }
                    launchDetailsArray = slicedJSONArray;
                }

                launchDetailsArray.put(launchPingJsonObject);

                String encryptedString = PingUtils.encrypt(launchDetailsArray.toString());

                SharedPreferences.Editor launchPrefsEditor = launchPrefs.edit();
                if (launchPrefsEditor != null) {
                    launchPrefsEditor.putString(KEY_LAUNCH_PARAMS, encryptedString);
                    launchPrefsEditor.apply();
                }
            }
        } catch (Exception exception) {
            AppLogger.log('E',"AppLaunchMeasurementManager :: storePingDetails:: Exception occurred" + exception.getMessage());
        }
    }

    /**
     * Method responsible to set the launch pings storage limit and to trim
     * the stored pings to it.
     *
     * @param launchPingsStorageLimit
     *            Stores the limit of pings to be stored in storage.
     */
    static void setLaunchPingLimit(int launchPingsStorageLimit) {
        // The new limit is kept even when no context exists yet; it is then enforced only on later
        // writes.
        launchPingsLimit = launchPingsStorageLimit;

        if(appContext == null) {
            return;
        }
        launchPrefs = appContext.getSharedPreferences(PARAMS_PREFS_NAME, Context.MODE_PRIVATE);

        if(launchPrefs == null) {
            AppLogger.log('E',"AppLaunchMeasurementManager :: setLaunchPingLimit:: Error while setting launch pings storage limit. Unable to get shared preference object.");
            return;
        }

        try {
            // Retreiving saved ping from storage
            String launchPingsDetails = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);
            if(launchPingsDetails != null && launchPingsDetails.length() != 0) {
                // converting string to json Object
                String decryptedString = PingUtils.decrypt(launchPingsDetails);

                JSONArray launchDetailsArray = new JSONArray(decryptedString);
                int pingArrayLength = launchDetailsArray.length();

                if(pingArrayLength > launchPingsLimit) {
                    JSONArray slicedJSONArray = new JSONArray();
                    // Keeps the newest entries; for example 250 pings with a limit of 200 start
                    // from index 50.
                    for(int jsonArrayIndex = pingArrayLength-launchPingsLimit; jsonArrayIndex < pingArrayLength; jsonArrayIndex++) {
                        slicedJSONArray.put(launchDetailsArray.get(jsonArrayIndex));
                    }

                    String encryptedString = PingUtils.encrypt(slicedJSONArray.toString());

                    SharedPreferences.Editor launchPrefsEditor = launchPrefs.edit();
                    if (launchPrefsEditor != null) {
                        launchPrefsEditor.putString(KEY_LAUNCH_PARAMS, encryptedString);
                        launchPrefsEditor.apply();
                    }
                }
            }
        } catch( Exception exception ) {
            AppLogger.log('E',"AppLaunchMeasurementManager :: setLaunchPingLimit:: Exception occurred" + exception.getMessage());
        }
    }

    /**
     * Method responsible to fetch pending pings from storage.
     *
     * @return ArrayList containing details of App Launch Pings
     */
    static ArrayList<LaunchPing> readPingDetails() {
        if (appContext == null) {
            // Returns null, not an empty list, when nothing can be read; callers must accept null.
            return null;
        }
        launchPrefs = appContext.getSharedPreferences(PARAMS_PREFS_NAME, Context.MODE_PRIVATE);

        if (launchPrefs == null) {
            AppLogger.log('E',"AppLaunchMeasurementManager :: readPingDetails:: Error in reading ping details. Unable to get shared preference object.");
            return null;
        }

        ArrayList<LaunchPing> appLaunchPingList = null;
        try {
            // Retreiving saved ping from storage
            String launchPingsDetails = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);
            if (launchPingsDetails != null && launchPingsDetails.length() != 0) {
                // converting string to json Object
                String decryptedString = PingUtils.decrypt(launchPingsDetails);

                JSONArray launchDetailsArray = new JSONArray(decryptedString);
                // The list is created only when stored data exists, so an empty store also returns
                // null.
                appLaunchPingList = new ArrayList<>();

                for (int pingIndex = 0; pingIndex < launchDetailsArray.length(); pingIndex++) {
                    LaunchPing launchPingDetail = new LaunchPing();
                    JSONObject pingDetails = launchDetailsArray.getJSONObject(pingIndex);
                    launchPingDetail.setTotalDuration(pingDetails.getLong(KEY_TOTAL_DURATION));
                    launchPingDetail.setCrashFlag(pingDetails.getInt(KEY_CRASH_FLAG));
                    launchPingDetail.setTimestamp(pingDetails.getLong(KEY_TIMESTAMP));
                    appLaunchPingList.add(launchPingDetail);
                }
            }
            AppLogger.log('D',"Ping Details from Storage ----> " + appLaunchPingList);
            return appLaunchPingList;
        } catch (Exception exception) {
            AppLogger.log('E',"AppLaunchMeasurementManager :: readPingDetails:: Exception occured" + exception.getMessage());
        }
        // Pings read before a failure are still returned
        return appLaunchPingList;
    }

    /**
     * Method responsible to delete launch pings present in storage
     */
    static void clearLaunchPingsFromStorage() {
        if(appContext == null) {
            return;
        }
        launchPrefs = appContext.getSharedPreferences(PARAMS_PREFS_NAME, Context.MODE_PRIVATE);

        if(launchPrefs == null) {
            return;
        }

        try {
            // Retreiving saved ping from storage
            String launchPingsDetails = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);
            // Clearing writes an encrypted empty array instead of removing the key.
            if((launchPingsDetails != null && launchPingsDetails.length() != 0)) {
                JSONArray emptyJSONArray = new JSONArray();

                String encryptedString = PingUtils.encrypt(emptyJSONArray.toString() );

                SharedPreferences.Editor launchPrefsEditor = launchPrefs.edit();
                if (launchPrefsEditor != null) {
                    launchPrefsEditor.putString(KEY_LAUNCH_PARAMS, encryptedString);
                    launchPrefsEditor.apply();
                }
            }
        } catch (Exception exception) {
            AppLogger.log('E',"AppLaunchMeasurementManager :: clearLaunchPingsFromStorage:: Exception occurred" + exception.getMessage());
        }
    }

    /**
     * Method responsible to send the launch pings to the DCR Static master session
     */
    static void dispatchPingDetails(ArrayList<LaunchPing> appLaunchPingDTOList) {
        HashMap<String, AppApi> mInstances = PingUtils.getAppApiInstances();
        boolean isMasterIdApp = false;

        if (mInstances == null) {
            return;
        }

        for (AppApi value : mInstances.values()) {
            if (value == null) {
                continue;
            }

            // Pings go only to the first instance whose app id matches the stored master id,
            // ignoring case.
            if (hasMasterAppId() && isMasterApp(value)) {
                // Instance is saved as a masterID
                isMasterIdApp = true;
                SdkSession session = value.getSession();
                if (session != null) {

                    // A null list is sent as the text "NULL".
                    String pingDetails = "NULL";
                    if (appLaunchPingDTOList != null) {
                        pingDetails = appLaunchPingDTOList.toString();
                    }
                    session.sendLaunchPings(pingDetails);
                    break;
                }
            }
        }

        // Warns only when instances exist but none is the master.
        if (!isMasterIdApp && mInstances.size() > 0) {
            AppLogger.log('W',"DCR Static master appid is not resolved on app launch. DCR Static app launch  measurement may not occur, Ignore this for DCR/DTVR video measurement.");
        }
    }

    /**
     * Method responsible to notify SDK that app is moved to background.
     */
    private static void sendBackgroundEventToSdk() {
        HashMap<String, AppApi> mInstances = PingUtils.getAppApiInstances();
        if (mInstances != null) {
            for (AppApi value : mInstances.values()) {
                if (value != null) {
                    SdkSession session = value.getSession();
                    if (session != null) {
                        session.onAppBackground();
                    }
                }
            }
        } else {
            AppLogger.log('W',"AppLaunchMeasurementManager :: sendBackgroundEventToSDK:: Please initialise nielsen sdk before calling appInbackground() / appinForeground()");
        }
    }

    static void setSdkDisabled(boolean isDisabled) {
        if (prefsManager != null) {
            // The launch state is cleared before the flag is written, and nothing happens at all
            // while prefsManager is unset.
            clearLaunchState();
            prefsManager.putBoolean(KEY_SDK_DISABLED, isDisabled);
        }
    }

    /**
     * Method responsible to clear launch pings and FG timings present in storage
     */
    static void clearLaunchState() {
        clearFgTimes();
        clearLaunchPingsFromStorage();
    }

    /**
     * Method responsible to set background timeout value in minutes
     */
    static void setBgTimeoutMinutes(int value) {
        bgTimeoutMinutes = value;
    }

    /**
     * Method responsible to fetch background timeout value in minutes
     */
    public static int getBgTimeoutValue() {
        return bgTimeoutMinutes;
    }

    /**
     * Method responsible to set background timeout status
     */
    static void setBgTimeoutStatus(int value) {
        bgTimeoutStatus = value;
    }

    /**
     * Method responsible to fetch background timeout status
     */
    static int getBgTimeoutStatus() {
        return bgTimeoutStatus;
    }

    /*
     * Returns the App state (BG/FG)
     * <p>
     *
     * @return  the current app state
     */
    static int getLaunchState() {
        return launchState;
    }

    static boolean hasMasterAppId() {
        if (prefsManager != null) {
            return prefsManager.contains(KEY_MASTER_ID);
        }
        return false;
    }

    static String getMasterAppId() {
        if (prefsManager != null) {
            return prefsManager.getString(KEY_MASTER_ID, null);
        }
        return null;
    }

    static void saveMasterAppId(String appId) {
        if (null != appId && !appId.isEmpty()) {
            if (prefsManager != null) {

                prefsManager.putString(KEY_MASTER_ID, appId);

                // masterAppid is may be pending process them once appId is resolved
                // This scenario mean onAppForeground() is called by consumer before to create master appid resolved !
                if( appContext == null ) masterIdPending = true;
            } else {
                AppLogger.log('W',"AppLaunchMeasurementManager :: saveMasterAppId:: Unable to store master appId in shared preferences");
            }
        }
    }

    /**
     * Unlike saveMasterAppId, this never marks the id as pending.
     */
    static void replaceMasterAppId(String appId) {
        if (null != appId && !appId.isEmpty()) {
            if (prefsManager != null) {
                prefsManager.putString(KEY_MASTER_ID, appId);
            } else {
                AppLogger.log('W',"AppLaunchMeasurementManager :: replaceMasterAppId:: Unable to store master appId in shared preferences");
            }
        }
    }

    /**
     * Method responsible to initialize shared preference manager.
     *
     * @param context Application context is used accessing the shared preference.
     */
    static void initPrefs(Context context) {
        if (context != null) {
            prefsManager = SharedPrefsStore.getInstance(context);
        }
    }

    /**
     * Method responsible to delete old pings from storage.
     */
    private static void deleteOldPingDetails() {
        if (appContext == null) {
            return;
        }
        launchPrefs = appContext.getSharedPreferences(PARAMS_PREFS_NAME, Context.MODE_PRIVATE);

        if (launchPrefs == null) {
            AppLogger.log('E',"AppLaunchMeasurementManager :: deleteOldPingDetails:: Error in deleting ping details as shared preferences does not exist.");
            return;
        }

        try {
            // Retreiving saved ping from storage
            String launchPingsDetails = launchPrefs.getString(KEY_LAUNCH_PARAMS, null);
            if (launchPingsDetails != null && launchPingsDetails.length() != 0) {
                // converting string to json Object
                String decryptedString = PingUtils.decrypt(launchPingsDetails);
                JSONArray launchDetailsArray = new JSONArray(decryptedString);
                JSONArray updatedLaunchDetailsArray = new JSONArray();

                for (int arrayIndex = 0; arrayIndex < launchDetailsArray.length(); arrayIndex++) {
                    JSONObject launchDetailsObject = (JSONObject) launchDetailsArray.get(arrayIndex);

                    // Pings older than PingUtils.getOldestValidTimestamp() are dropped; the array
                    // is rewritten even when nothing was removed.
                    if (launchDetailsObject.getLong(KEY_TIMESTAMP) >= PingUtils.getOldestValidTimestamp()) {
                        updatedLaunchDetailsArray.put(launchDetailsObject);
                    }
                }

                String encryptedString = PingUtils.encrypt(updatedLaunchDetailsArray.toString());

                SharedPreferences.Editor launchPrefsEditor = launchPrefs.edit();
                if (launchPrefsEditor != null) {
                    launchPrefsEditor.putString(KEY_LAUNCH_PARAMS, encryptedString);
                    launchPrefsEditor.apply();
                }
            }
        } catch( Exception exception ) {
            AppLogger.log('E',"AppLaunchMeasurementManager :: storePingDetails:: Exception occurred" + exception.getMessage());
        }
    }

    static boolean isMasterApp(AppApi api) {

        boolean isMasterApp = false;

        if( api != null && prefsManager != null ) {
            String masterId = prefsManager.getString(KEY_MASTER_ID, null);
            // Compares ignoring case; a null getAppId() never matches.
            if (masterId != null && masterId.equalsIgnoreCase(api.getAppId())) {
                isMasterApp = true;
            }
        }

        return isMasterApp;
    }

    static void resumeMasterSessions() {
        HashMap<String, AppApi> apiHashMap = PingUtils.getAppApiInstances();

        if (apiHashMap != null) {
            for (AppApi api : apiHashMap.values()) {
                if (api != null) {
                    SdkSession session = api.getSession();
                    // Only sessions that report needing a resume are resumed.
                    if (session != null && session.needsResume()) {
                        session.resume();
                    }
                }
            }
        }
    }

}
