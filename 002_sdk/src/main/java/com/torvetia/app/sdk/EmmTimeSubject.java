package com.torvetia.app.sdk;

/**
 * An interface to notify the observers that Emm got updated
 */
interface EmmTimeSubject {
    /**
     * Adding a subscriber object.
     * @param appFpIdEmmTimeStoredObserver FpIdEmm time addObserver
     */
    void addEmmTimeObserver(final EmmTimeObserver appFpIdEmmTimeStoredObserver);

    /**
     * Removing a subscriber object.
     * @param appFpIdEmmTimeStoredObserver FpIdEmm time RemoveObserver
     */
    void removeEmmTimeObserver(final EmmTimeObserver appFpIdEmmTimeStoredObserver);

    /**
     * Notify the observers with latest fp id emm time.
     * @param fpIdEmmTime FpIdEmm time notifyEmmTimeStored
     */
    void notifyEmmTimeObservers(final String fpIdEmmTime);
}
