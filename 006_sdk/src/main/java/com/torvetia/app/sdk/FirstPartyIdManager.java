/*
 * Keeps a first-party id with its creation, access and emm times in one preferences store, reached
 * through a single instance held in a static field. On each config refresh, while the config's
 * enableFpid flag is on, it creates a missing id or replaces one older than its TTL, then pushes
 * all four stored values to the id observers. Access and emm time updates arrive through the
 * time-listener callbacks, are stored, and are forwarded to their own observer lists. The
 * synchronized methods and the refresh block share the instance's monitor, so a refresh and a time
 * update do not interleave.
 */
package com.torvetia.app.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class FirstPartyIdManager implements FpIdChangeRegistry, AppConfig.ConfigChangeListener, ConfigRefreshListener,
        FpIdTimeListener, FpIdNotifier, FpIdEmmTimeObservable {

    /**
     * Preference file name and keys are package-visible and every value is stored as a string; the
     * creation time is a decimal count of seconds.
     */
    static final String PREFS_NAME = "FpIdPrefs";
    static final String FPID_KEY = "FPID";
    static final String FPID_CREATION_TIME_KEY = "FPID_CREATION_TIME";
    static final String FPID_ACCESS_TIME_KEY = "FPID_ACCESS_TIME";
    static final String FPID_EMM_TIME_KEY = "FPID_EMM_TIME";

    private static final int SECONDS_PER_DAY = 86400;

    /**
     * Set by the first getInstance call and never replaced afterwards.
     */
    private static FirstPartyIdManager instance;
    /**
     * Stays null when the first context was null; every read then yields an empty string and every
     * write is skipped.
     */
    private PrefsStore prefs;
    /**
     * Each observer list is created on its first add; until then the matching notify method does
     * nothing.
     */
    private List<FpIdChangeObserver> fpIdObservers;
    private List<AccessTimeObserver> accessTimeObservers;
    private List<EmmTimeObserver> emmTimeObservers;

    private FirstPartyIdManager(Context context) {
        if (context != null) {
            prefs = PrefsStore.getInstance(context);        }
    }

    /**
     * The context of the first call alone decides the store; later contexts are ignored, and a
     * null first context leaves the instance without storage for good.
     */
    synchronized static FirstPartyIdManager getInstance(Context context) {
        if (instance == null) {
            instance = new FirstPartyIdManager(context);        }
        return instance;    }

    /**
     * Delete runs first, so the old access and emm times go with the old id and the new id starts
     * with only a creation time.
     */
    private void regenerateFpId(AppApi appApi) {
        deleteFpId(appApi);
        createFpId(appApi);    }

    boolean hasFpId() {
        return prefs != null ? prefs.contains(FPID_KEY) : false;    }

    /**
     * Does nothing if appApi or its utilities are missing; the creation time is the current UTC
     * time in whole seconds, stored next to the id.
     */
    void createFpId(AppApi appApi) {
        if (appApi != null) {
            Utils cache = appApi.getUtils();
            if (cache != null) {

                String fpid = cache.generateFpId();
                String creationTime = String.valueOf(Utils.currentTimeSeconds());
                appApi.log('D', "First Party Id created (%s) at (%s) secs(UTC)", fpid, creationTime);
                storeFpId(appApi, fpid, creationTime);
            }        }    }

    void storeFpId(AppApi appApi, String fpId, String createTime) {
        if (prefs != null) {
            prefs.putString(FPID_KEY, fpId);
            prefs.putString(FPID_CREATION_TIME_KEY, createTime);
            appApi.log('D', "First Party Id details stored.");
        }    }

    synchronized void storeAccessTime(AppApi appApi, String accessTime) {
        if (prefs != null) {
            prefs.putString(FPID_ACCESS_TIME_KEY, accessTime);
            notifyAccessTimeObservers(accessTime);
            appApi.log('D', "First Party Id Access time (%s) stored.", accessTime);
        }    }

    synchronized void storeEmmTime(AppApi appApi, String emmTime) {
        if (prefs != null) {
            prefs.putString(FPID_EMM_TIME_KEY, emmTime);
            notifyEmmTimeObservers(emmTime);
            appApi.log('D', "First Party Id Emm time (%s) stored.", emmTime);
        }    }

    String getFpId() {
        return prefs != null ? prefs.getString(FPID_KEY, "") : "";    }

    String getCreationTime() {
        return prefs != null ? prefs.getString(FPID_CREATION_TIME_KEY, "") : "";    }


    String getAccessTime() {
        return prefs != null ? prefs.getString(FPID_ACCESS_TIME_KEY, null) : "";    }

    String getEmmTime() {
        return prefs != null ? prefs.getString(FPID_EMM_TIME_KEY, null) : "";    }

    /**
     * Timestamps are removed before the id key; hasFpId looks only at the id key.
     */
    void deleteFpId(AppApi appApi) {
        if (prefs != null) {
            prefs.remove(FPID_CREATION_TIME_KEY);
            prefs.remove(FPID_ACCESS_TIME_KEY);
            prefs.remove(FPID_EMM_TIME_KEY);
            prefs.remove(FPID_KEY);
            appApi.log('D', "Deleted FpId details !");
        }    }

    /**
     * An id with no creation time never expires, and a TTL of zero, returned when config is
     * missing, turns expiry off. With the 180-day default the TTL is 15,552,000 s: an id created
     * at 1,000,000 expires once now reaches 16,552,001, since an age equal to the TTL does not
     * count.
     */
    boolean isFpIdExpired(AppApi appApi) {
        String time = getCreationTime();
        if (time != null && !time.isEmpty()) {
            long createTime = Long.parseLong(time);
            long currentTime = Utils.currentTimeSeconds();
            long ttlInSecs = getFpIdTtl(appApi);
            if (ttlInSecs > 0 && (currentTime - createTime) > ttlInSecs) {
                return true;            }
        }
        return false;    }

    /**
     * The TTL is read from nol_fpid_ttl in days, 180 when absent, and multiplied out to seconds in
     * long arithmetic; 0 comes back when appApi, config or dictionary is missing.
     */
    long getFpIdTtl(AppApi appApi) {
        if (appApi != null) {
            AppConfig config = appApi.getConfig();
            if (config != null) {
                AppDictionary configDict = config.getDictionary();
                if (configDict != null) {
                    long ttlInDays = configDict.getLongValue("nol_fpid_ttl", 180);
                    return ttlInDays * SECONDS_PER_DAY;                }            }        }
        return 0;    }

    /**
     * Off unless the config dictionary's enableFpid value parses as true, with false as the
     * default; any missing link in the chain also yields false.
     */
    boolean isFpIdEnabled(AppApi appApi) {
        if (appApi != null) {
            AppConfig config = appApi.getConfig();
            if (config != null) {
                AppDictionary configDict = config.getDictionary();
                if (configDict != null) {
                    return Utils.parseBoolean(configDict.getValue("enableFpid"), false);                }            }        }
        return false;    }


    @Override
    public void addFpIdChangeObserver(FpIdChangeObserver observer) {
        // Null observers are ignored, and adding the same observer twice makes it notified twice.
        if (fpIdObservers == null)
            fpIdObservers = new ArrayList<>();

        if (observer != null)
            fpIdObservers.add(observer);    }


    @Override
    public void removeFpIdChangeObserver(FpIdChangeObserver observer) {
        // Removes only one occurrence of an observer that was added more than once.
        if (fpIdObservers != null && observer != null)
            fpIdObservers.remove(observer);    }

    @Override
    public void notifyObservers(AppApi appApi) {
        if (fpIdObservers != null) {
            // All four values are read once before the loop, so every observer gets the same
            // snapshot; the log line runs only when an observer list exists.
            String fpId = getFpId();
            String createTime = getCreationTime();
            String accessTime = getAccessTime();
            String emmTime = getEmmTime();
            for (FpIdChangeObserver fpIdObserver : fpIdObservers) {
                fpIdObserver.onFpIdChanged(fpId, createTime, accessTime, emmTime);            }
            appApi.log('D', "Notified FpId (%s), FpId Create Time (%s), FpId Access Time (%s) and FpId Emm Time (%s) to all observers !",
                    fpId, createTime, accessTime, emmTime);        }    }

    @Override
    public void onConfigRefresh(boolean refreshed, AppApi appApi) {
        // Holding the monitor keeps the create-or-renew check and the notify together against
        // concurrent access or emm time stores. Observers are notified after a fresh create, a
        // renewal or an unchanged existing id, but not when tracking is disabled.
        synchronized (this) {
            if (isFpIdEnabled(appApi)) {
                appApi.log('D', "FpId tracking is enabled !");
                if (!hasFpId()) {
                    appApi.log('D', "No First Party Id found !");
                    createFpId(appApi);                } else {
                    String fpId = getFpId();
                    appApi.log('D', "First Party Id already exists (%s) ", fpId);
                    if (isFpIdExpired(appApi)) {
                        appApi.log('D', "First Party Id expired !");
                        regenerateFpId(appApi);                    }                }
                notifyObservers(appApi);            } else {
                appApi.log('D', "FpId tracking is not enabled !");            }        }    }

    @Override
    public void onAccessTimeUpdate(AppApi appApi, String time) {
        // storeAccessTime writes the value and then notifies access time observers while holding
        // the monitor.
        storeAccessTime(appApi, time);    }

    @Override
    public void onEmmTimeUpdate(AppApi appApi, String time) {
        storeEmmTime(appApi, time);    }

    @Override
    public void addAccessTimeObserver(AccessTimeObserver observer) {
        if (accessTimeObservers == null)
            accessTimeObservers = new ArrayList<>();

        if (observer != null)
            accessTimeObservers.add(observer);    }

    @Override
    public void removeAccessTimeObserver(AccessTimeObserver observer) {
        if (accessTimeObservers != null && observer != null)
            accessTimeObservers.remove(observer);    }


    @Override
    public void notifyAccessTimeObservers(String time) {
        if(accessTimeObservers != null) {
            for (AccessTimeObserver observer : accessTimeObservers)
                observer.onAccessTimeStored(time);        }    }

    @Override
    public void addEmmTimeObserver(EmmTimeObserver observer) {
        if (emmTimeObservers == null)
            emmTimeObservers = new ArrayList<>();

        if (observer != null)
            emmTimeObservers.add(observer);    }

    @Override
    public void removeEmmTimeObserver(EmmTimeObserver observer) {
        if (emmTimeObservers != null && observer != null)
            emmTimeObservers.remove(observer);    }


    @Override
    public void notifyEmmTimeObservers(String time) {
        if(emmTimeObservers != null) {
            for (EmmTimeObserver observer : emmTimeObservers)
                observer.onEmmTimeStored(time);        }    }

}
