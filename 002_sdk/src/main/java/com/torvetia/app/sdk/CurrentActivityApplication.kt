package com.torvetia.app.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

/*
instrument an application object to keep track of the current activity
 */

class CurrentActivityApplication : Application(), Application.ActivityLifecycleCallbacks {
    var activity: Activity? = null

    init {
        // Register to receive Activity Lifecycle Callbacks
        registerActivityLifecycleCallbacks(this)
    }

    /**
     * Created, started, resumed and paused all record the activity, so the field holds whichever
     * activity last got one of these callbacks.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { this.activity = activity }
    override fun onActivityStarted(activity: Activity) { this.activity = activity }
    override fun onActivityResumed(activity: Activity) { this.activity = activity }
    override fun onActivityPaused(activity: Activity) { this.activity = activity }
    /**
     * Stopping and saving state leave the field unchanged.
     */
    override fun onActivityStopped(activity: Activity) { }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
    /**
     * A destroyed activity sets the field to null only when it is the one the field holds.
     */
    override fun onActivityDestroyed(activity: Activity) { if (this.activity === activity) this.activity = null }

}
