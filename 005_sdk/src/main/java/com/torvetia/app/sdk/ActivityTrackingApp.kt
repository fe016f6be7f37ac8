package com.torvetia.app.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * This class is used to keep track of the current activity.
 */
class ActivityTrackingApp : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Holds the latest created, started, resumed or paused activity; null once that activity is
     * destroyed.
     */
    var currentActivity : Activity? = null

    init {
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        currentActivity = activity
    }

    /**
     * Stopping keeps the reference, so a stopped activity can remain current until destroyed.
     */
    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }
}
