/*
 * Registration and broadcast contract for observers of stored emm times.
 */
package com.torvetia.app.sdk;

interface FpIdEmmTimeObservable {

    void addEmmTimeObserver(EmmTimeObserver observer);

    void removeEmmTimeObserver(EmmTimeObserver observer);

    void notifyEmmTimeObservers(String time);
}
