package com.torvetia.app.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>FirstPartyIdManager</h1>
 * Class provides methods for creating, storing, retrieving and checking the expiry of
 * First Party Id.
 */
    class FirstPartyIdManager implements FpIdChangeSubject, AppConfig.ConfigListener , AccessTimeListener, EmmTimeListener, AccessTimeSubject, EmmTimeSubject {

    /**
     * Stays null when the first caller passes a null context; every getter then returns its
     * default and every store or delete is skipped.
     */
    private AppPreferences preferences;
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;
    /**
     * Created once on the first getInstance call; contexts passed on later calls are ignored.
     */
    private static FirstPartyIdManager instance;

    private List<FpIdChangeObserver> appObservers; // Observers notified on FpId changes.

    private List<AccessTimeObserver> accessTimeObservers; // Managing observers for fpId lastAccessTimeStamp

    private List<EmmTimeObserver> emmTimeObservers; // Managing observers for emmTime

    static final String PREFS_NAME = "FpIdPrefs";
    static final String FPID_KEY = "FPID";
    static final String FPID_CREATION_TIME_KEY = "FPID_CREATION_TIME";
    static final String FPID_ACCESS_TIME_KEY = "FPID_ACCESS_TIME";
    static final String FPID_EMM_TIME_KEY = "FPID_EMM_TIME";

    /**
     * private constructor
     * @param context context
     */
    private FirstPartyIdManager(final Context context) {
        if (context != null) {
            this.preferences = AppPreferences.getInstance(context);
        }
    }

    /** singleton method to instantiate and get the access to this class.
     * @param context context
     * @return the FpId Manager.
     */
     static synchronized FirstPartyIdManager getInstance(final Context context) {
        // Synchronized so that two first callers cannot create two managers that write the same
        // keys.
        if (instance == null) {
            instance = new FirstPartyIdManager(context);
        }
        return instance;
    }

    /**
     * Checks whether shared preference has First Party Id.
     * @return true if shared preferences has First Party Id; false otherwise.
     */
    boolean hasFpId() {
        // Presence is judged by the id key alone; the creation, access and emm time keys are not
        // checked.
        return null != this.preferences && this.preferences.contains(FPID_KEY);
    }

    /**
     * Resets fpid. Deletes the old one and create a new fpid.
     *
     * @param api the api
     */
    private void resetFpId(final AppApi api) {
        // Deleting first also clears the access and emm times, so the new id starts without the
        // old id's timestamps.
        deleteFpId(api);
        createFpId(api);
    }

    /**
     * Creates a new First Party Id.
     *
     * @param api the api
     */
    void createFpId(final AppApi api) {
        if (null != api) {
            //generate FpId
            final AppUtils utility = api.getUtils();
            if (utility != null) {
                final String fpid = utility.generateFpId();
                // Stored as a decimal string of seconds, because isFpIdExpired reads it back with
                // Long.parseLong.
                final String creationTime =  String.valueOf(AppUtils.currentTimeSeconds());
                api.log('D', "First Party Id created (%s) at (%s) secs(UTC)", fpid, creationTime);
                storeFpId(api, fpid, creationTime);
            }

        }
    }

    /**
     * Stores First Party Id in Shared Preferences.
     * @param api, api.
     * @param fpid, value
     * @param fpidCreationTime, creationTime
     */
    void storeFpId(final AppApi api, final String fpid, final String fpidCreationTime) {
        if (null != this.preferences) {
            // The id and its creation time are written together so that the expiry check always
            // has the creation time of the current id.
            this.preferences.putString(FPID_KEY, fpid);
            this.preferences.putString(FPID_CREATION_TIME_KEY, fpidCreationTime);

            api.log('D', "First Party Id details stored.");
        }
    }

    /**
     * Method to store the time value when fpid is last accessed.
     * @param api, api
     * @param fpidAccessTime, accessTime
     */
    synchronized void storeAccessTime(final AppApi api, final String fpidAccessTime) {
        if (null != this.preferences) {
            // Written before observers are notified, so an observer that reads the preferences
            // sees the new value.
            this.preferences.putString(FPID_ACCESS_TIME_KEY, fpidAccessTime);

            // Update the observer that fpidTime stored.
            notifyAccessTimeObservers(fpidAccessTime);
            api.log('D', "First Party Id Access time (%s) stored.", fpidAccessTime);
        }
    }

    /**
     * Method to store the emm time value for fpid.
     * @param api, api
     * @param fpidEmmTime, emm value
     */
    synchronized void storeEmmTime(final AppApi api, final String fpidEmmTime) {
        if (null != this.preferences) {
            // Written before observers are notified, for the same reason as the access time.
            this.preferences.putString(FPID_EMM_TIME_KEY, fpidEmmTime);

            // Update the observer that fpidEmmTime stored.
            notifyEmmTimeObservers(fpidEmmTime);
            api.log('D', "First Party Id Emm time (%s) stored.", fpidEmmTime);
        }
    }

    /**
     * @return String - First Party Id from shared preferences
     * empty string if not found
     */
    String getFpId() {
        String fpid = "";
        if (null != this.preferences) {
            fpid = this.preferences.getString(FPID_KEY, "");
        }
        return fpid;
    }

    /**
     * Retrieves fp id creation time from shared preference.
     * Returns an empty string if there is none.
     * @return  the creation time
     */
    String getCreationTime() {
        String creationTime = "";
        if (null != this.preferences) {
            creationTime = this.preferences.getString(FPID_CREATION_TIME_KEY, "");
        }
        return creationTime;
    }

    /**
     * Method to retrieve cached fpidAccessTime from shared preferences.
     *
     * @return  the accessTime
     */
    String getAccessTime() {
        String accessTime = "";
        if (null != this.preferences) {
            accessTime = this.preferences.getString(FPID_ACCESS_TIME_KEY, null);
        }
        return accessTime;
    }

    /**
     * Method to retrieve cached fpidEmmTime from shared preferences.
     *
     * @return  the emmTime
     */
    String getEmmTime() {
        String emmTime = "";
        if (null != this.preferences) {
            emmTime = this.preferences.getString(FPID_EMM_TIME_KEY, null);
        }
        return emmTime;
    }


    /**
     * Clears all Fp Id details from shared preferences.
     */
    void deleteFpId(final AppApi api) {
        if (null != this.preferences) {
            // All four keys are removed, so a new id never inherits the old timestamps; hasFpId
            // turns false once FPID_KEY is gone.
            this.preferences.remove(FPID_CREATION_TIME_KEY);
            this.preferences.remove(FPID_ACCESS_TIME_KEY);
            this.preferences.remove(FPID_EMM_TIME_KEY);
            this.preferences.remove(FPID_KEY);

            api.log('D', "Deleted FpId details !");
        }
    }

    /**
     * Checks whether First Party Id is expired or not.
     * First Party Id expiry time granularity is seconds. TTL is in days and is configurable.
     *
     * @param api the api
     * @return  true if First Party Id is expired; false otherwise.
     */
    boolean isFpIdExpired(final AppApi api) {
        boolean isExpired = false;
        final String creationTimeStr = getCreationTime();

        if (null != creationTimeStr && !creationTimeStr.isEmpty()) {
            // A stored value that is not a number throws NumberFormatException here, and this
            // method does not catch it.
            final long creationTime = Long.parseLong(creationTimeStr);
            final long currentTimeSecs = AppUtils.currentTimeSeconds();
            final long fpIdTtl = getFpIdTtl(api);
            //check if fpid exists and its value in seconds has been set
            if (fpIdTtl > 0) {
                final long ttlDiff = currentTimeSecs - creationTime;
                // The comparison is strictly greater, so an id exactly TTL seconds old is still
                // valid. With the default of 180 days, the TTL is 15,552,000 seconds.
                if (ttlDiff > fpIdTtl) {
                    isExpired =  true;
                }
            }
        }

        return isExpired;
    }

    /**
     * Returns current configured FpId time to live value in seconds.
     *
     * @param api the api
     * @return  the fp id ttl
     */
    long getFpIdTtl(final AppApi api) {
        long timeToLive = 0L;
        if (null != api) {
            final AppConfig config = api.getConfig();
            if (null != config) {
                final AppDictionary dictionary = config.getDictionary();
                if (null != dictionary) {
                    // The default is 180 days when the key is absent; 180 * 86400 = 15,552,000
                    // seconds.
                    timeToLive = dictionary.getLong("nol_fpid_ttl", 180L);
                    timeToLive *= SECONDS_PER_DAY; // Convert days to seconds
                }
            }
        }
        return timeToLive;
    }

    /**
     *  Checks whether First Party Id tracking is enabled in configuration.
     * @param api the api
     * @return true if FpId tracking is enabled, false otherwise.
     */
    boolean isFpIdEnabled(final AppApi api) {
        boolean enableFpId = false;
        if (null != api) {
            final AppConfig config = api.getConfig();
            if (null != config) {
                final AppDictionary dictionary = config.getDictionary();
                if (null != dictionary) {
                    final String enableFpIdValue = dictionary.getString("enableFpid");
                    // A missing or unparseable value counts as disabled.
                    enableFpId = AppUtils.parseBoolean(enableFpIdValue, false);
                }
            }

        }
        return enableFpId;
    }


    /* Implementation of Observer pattern for observers to subscribe on FpId changes */

    @Override
    public void addAppObserver(final FpIdChangeObserver appFpIdChangeObserver) {
        if (null == this.appObservers) {
            // The list is created on the first add; notifying before any add does nothing.
            this.appObservers = new ArrayList<>();
        }

        if (null != appFpIdChangeObserver) {
            // Duplicates are kept, so an observer added twice is notified twice. ArrayList.remove
            // takes out only one occurrence.
            this.appObservers.add(appFpIdChangeObserver);
        }

    }

    @Override
    public void removeAppObserver(final FpIdChangeObserver appFpIdChangeObserver) {
        if (null != this.appObservers && null != appFpIdChangeObserver) {
            this.appObservers.remove(appFpIdChangeObserver);
        }
    }

    @Override
    public void notifyAppObservers(final AppApi api) {
        // Fetch the FpId and FpId Creation Time from shared preferences.
        if (null != this.appObservers) {
            // The values are read once before the loop, so every observer gets the same snapshot.
            final String fpId = getFpId();
            final String fpIdCreationTime = getCreationTime();
            final String fpAccessTime = getAccessTime();
            final String emmTime = getEmmTime();
            for (final FpIdChangeObserver appFpIdChangeObserver: this.appObservers) {
                appFpIdChangeObserver.onFpIdChanged(fpId, fpIdCreationTime, fpAccessTime, emmTime);
            }
            // Requires a non-null api whenever an observer is registered.
            api.log('D', "Notified FpId (%s), FpId Create Time (%s), FpId Access Time (%s) and FpId Emm Time (%s) to all observers !",
                    fpId, fpIdCreationTime, fpAccessTime, emmTime);
        }
    }



    /**
     * Initializing necessary functions needed by config listener.
     * {@inheritDoc}
     */
    @Override
    public void onConfigRefreshed(final boolean didConfigRefresh, final AppApi api) {
        // Locks the same monitor as storeAccessTime and storeEmmTime, so a refresh and a timestamp
        // write never interleave.
        synchronized (this) {

            final boolean fpIdEnabled = isFpIdEnabled(api);
            
            if (fpIdEnabled) {
                api.log('D', "FpId tracking is enabled !");
                if (!hasFpId()) {
                    api.log('D', "No First Party Id found !");
                    createFpId(api);
                } else {
                    api.log('D', "First Party Id already exists (%s) ", getFpId());
                    // Check if the fpId has expired. If yes, delete the existing one and create a new one.
                    if (isFpIdExpired(api)) {
                        api.log('D', "First Party Id expired !");
                        resetFpId(api);
                    }
                }
                // While tracking is enabled, observers are notified on every refresh, even when
                // the id did not change.
                notifyAppObservers(api);
            } else {
                api.log('D', "FpId tracking is not enabled !");

                // Delete the existing FpId
                if (hasFpId()) {
                    deleteFpId(api);
                    notifyAppObservers(api);
                }
            }
        }
    }

    // Callbacks for storing the access time and the emm time

    @Override
    public void onAccessTimeChanged(final AppApi api, final String fpidAccessTime) {
        storeAccessTime(api, fpidAccessTime);
    }

    @Override
    public void onEmmTimeChanged(final AppApi api, final String fpidEmmTime) {
        storeEmmTime(api, fpidEmmTime);
    }

    @Override
    public void addAccessTimeObserver(final AccessTimeObserver appFpIdAccessTimeStoredObserver) {
        if (null == this.accessTimeObservers) {
            this.accessTimeObservers = new ArrayList<>();
        }

        if (null != appFpIdAccessTimeStoredObserver) {
            this.accessTimeObservers.add(appFpIdAccessTimeStoredObserver);
        }
    }

    @Override
    public void removeAccessTimeObserver(final AccessTimeObserver appFpIdAccessTimeStoredObserver) {
        if (null != this.accessTimeObservers && null != appFpIdAccessTimeStoredObserver) {
            this.accessTimeObservers.remove(appFpIdAccessTimeStoredObserver);
        }
    }

    @Override
    public void notifyAccessTimeObservers(final String fpIdStoredTime) {
        if (null != this.accessTimeObservers) {
            for (final AccessTimeObserver appFpIdAccessTimeStoredObserver: this.accessTimeObservers) {
                appFpIdAccessTimeStoredObserver.onAccessTimeStored(fpIdStoredTime);
            }
        }
    }

    @Override
    public void addEmmTimeObserver(final EmmTimeObserver appFpIdEmmTimeStoredObserver) {
        if (null == this.emmTimeObservers) {
            this.emmTimeObservers = new ArrayList<>();
        }

        if (null != appFpIdEmmTimeStoredObserver) {
            this.emmTimeObservers.add(appFpIdEmmTimeStoredObserver);
        }
    }

    @Override
    public void removeEmmTimeObserver(final EmmTimeObserver appFpIdEmmTimeStoredObserver) {
        if (null != this.emmTimeObservers && null != appFpIdEmmTimeStoredObserver) {
            this.emmTimeObservers.remove(appFpIdEmmTimeStoredObserver);
        }
    }

    @Override
    public void notifyEmmTimeObservers(final String emmTime) {
        if (null != this.emmTimeObservers) {
            for (final EmmTimeObserver appFpIdEmmTimeStoredObserver: this.emmTimeObservers){
                appFpIdEmmTimeStoredObserver.onEmmTimeStored(emmTime);
            }
        }
    }
    
}
