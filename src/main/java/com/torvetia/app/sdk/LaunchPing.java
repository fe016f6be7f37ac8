package com.torvetia.app.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app launch record: how long the app stayed in the foreground, whether the launch followed
 * a crash, and when it was recorded. Its string form is the record as JSON.
 */
class LaunchPing {
    private long totalDuration;
    private int crashFlag;
    private long timestamp;

    void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    void setCrashFlag(int crashFlag) {
        this.crashFlag = crashFlag;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        try {
            // Fields never set are written as 0, so a fresh record gives all three values as 0.
            return new JSONObject().put("totalduration", totalDuration).put("crashflag", crashFlag)
                    .put("timestamp", timestamp).toString();
        } catch (JSONException e) {
            // A serialization failure falls back to "{}", so toString never returns null.
            return "{}";
        }
    }
}
