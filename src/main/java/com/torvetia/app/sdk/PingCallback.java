package com.torvetia.app.sdk;

/**
 * Gives the data that a ping is stored with, from the dictionary that built it.
 */
interface PingCallback {
    String getPingData(AppDictionary dictionary);
}
