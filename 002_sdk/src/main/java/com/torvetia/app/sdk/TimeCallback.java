/*
 * Declares a progress callback taking an int code and two longs.
 */
package com.torvetia.app.sdk;

interface TimeCallback {
    void onProgress(int what, long arg1, long arg2);
}
