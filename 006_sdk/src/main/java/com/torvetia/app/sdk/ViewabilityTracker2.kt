package com.torvetia.app.sdk

import android.app.Activity
import android.content.Context
import android.content.res.Resources

/**
 * Receives config refreshes and timer restarts; viewability updates go to the registered
 * observers.
 */
class ViewabilityTracker2(val context: Context, val api: AppApi) : ConfigChangeListener,
    ViewabilityListener {

    companion object {

        var activity: Activity? = null

        /** get both view size in pixels */
        val viewSize: Pair<Int, Int>
            get() {
                var viewSize = Pair<Int, Int>(0, 0)
                // A missing activity, window or decor view yields (0, 0) rather than failing, so
                // callers must treat zero as unknown.
                if (activity == null || activity?.window == null || activity?.window?.decorView == null) {
                    return viewSize
                }
                val width = activity?.window?.decorView?.width
                val height = activity?.window?.decorView?.height
                // The decor view was checked non-null just above, so the width and height reads
                // are only null if it changed in between.
                viewSize = Pair(width!!, height!!)

                return viewSize
            }

        /** get screen size in pixels */
        val screenSize: Pair<Int, Int>
            get() {
                val screenSize = Pair(
                    Resources.getSystem().displayMetrics.widthPixels,
                    Resources.getSystem().displayMetrics.heightPixels
                )
                return screenSize
            }
    }

    var tag: String? = null
    var listeners = ArrayList<ViewabilityObserver>()
    private var engine: ViewabilityTracker? = ViewabilityTracker(context, api)
    private var friendlyObstructions: ArrayList<String>? = null
    var viewabilityDisabled = false
    private var startTime: Long? = null
    private var config: AppDictionary? = null
    var flushDelimiter = ""
        private set
    private var timeout: Long = 15
    var viewContainerNa: Int = -1
        private set

    init {
        // When config is already disabled at construction, the refresh path runs once so
        // delimiter, timeout, the not-available value and the disabled flag are all set.
        if (api.config.isDisabled) {
            onConfigRefresh(false, api)
        }
    }

    private fun updateViewability(virtualRoot: NView?) {
        // Verify that tag is valid and we have a virtualRoot Nielsen.NView to process
        if (this.tag == null || virtualRoot == null) return

        // Find any obstruction views and prune them from the tree

        if (friendlyObstructions != null) {
            // Listed obstruction tags are pruned from the whole tree first, so those views never
            // count as covering the target.
            TagPruner.pruneChildrenByTags(friendlyObstructions!!, virtualRoot)
        }


        // Find the node for the View with this specific tag
        val destination = ViewSearch.findNodeByTag(this.tag!!, virtualRoot)


        // The target's own subtree is pruned again after lookup, so listed children inside the
        // target are also dropped before the visible fraction is computed.
        if (destination != null && friendlyObstructions != null) {
            TagPruner.pruneChildrenByTags(friendlyObstructions!!, destination)
        }


        // Create Keyboard node and add it to the parent of 'destination' for visibility calculation

        val keyboard = engine?.createKeyboardNode()
        if (engine != null && keyboard != null) {
            if (destination != null && destination.parent != null) {
                // The keyboard node is attached as a sibling of the target so it can occlude it,
                // then its parent link is cleared while it stays in the parent's child list.
                destination.parent!!.addChild(keyboard)
                keyboard.parent = null
            }

        }
        // A found target resets the timeout clock, so the timeout measures only consecutive
        // misses.
        if (destination != null) {
            // Compute the viewability of the view with the given tag
            val percentVisible = VisibilityCalculator.computeVisibleFraction(destination, virtualRoot) * 100

            // Notify viewability observers
            for(l in listeners) l?.onViewabilityUpdate(percentVisible.toInt(), destination)
            // Reset timeout
            startTime = null
        } else {
            api.log(
                DLOG_DEBUG,
                "Target View not found. Please check if tag provided is valid. Stopping the viewability observer."
            )
            // The first miss starts the timeout clock; later misses compare against it. The
            // elapsed time is in milliseconds while the timeout is in seconds (default 15).
            if (startTime == null) {
                startTime = Utils.currentTimestamp()
            }
            // check for timeout.
            if (Utils.currentTimestamp() - startTime!! >= timeout * 1000) {
                // timeout occured. Stop our timer.
                engine?.let {
                    it.stop()
                    api.log(
                        30,
                        DLOG_ERROR,
                        ""
                    )
                }
                // Clearing the tag makes later passes return early, so tracking stays off until
                // trackView is called again.
                tag = null
                startTime = null

                api.log(
                    DLOG_DEBUG,
                    "Shutting down the Viewability Engine as Target View is not available for %d seconds!",
                    timeout
                )
            } else {
                // Until the timeout passes, each observer gets the configured not-available value
                // (default -1) in place of a percentage, with a null node.
                for (l in listeners) {
                    l?.onViewabilityUpdate(viewContainerNa, destination)
                    api.log(
                        DLOG_DEBUG,
                        "Adding %d as the intersection ratio in Viewability storage as Traget view is not available!",
                        viewContainerNa
                    )
                }
            }
        }
    }

    private fun notifyListeners() {
        // With no engine, focus is treated as false, so observers get 0.
        val focused = engine?.windowFocused ?: false
        listeners.forEach { it?.onViewabilityUpdate(if (focused) 1 else 0, null) }
    }

    fun trackView(tag: String, friendlyObstructions: ArrayList<String>?) {
        // We want to verify that the given tag exists on the hierarchy.  This will be done on the NEXT
        // frame update so we do not look up the tag here but we record it for the next pass.
        // Reset timeout
        startTime = null
        // The tag is only stored here; it is looked up on the next frame pass.
        this.tag = tag
        // The engine starts with the tree callback before the disabled check, so it can run even
        // when config has viewability off.
        engine?.start { updateViewability(it) }
        this.friendlyObstructions = friendlyObstructions
        // The focus callback is set only when viewability is enabled.
        if (!viewabilityDisabled) {
            api.log(DLOG_INFO, "Viewability track view with tag $tag")
            engine?.focusChangedBlock = { notifyListeners() }
        } else {
            api.log(
                DLOG_WARNING,
                "Not able to track view with tag $tag as viewability is disabled from config."
            )
        }
    }

    fun stopViewability() {
        engine?.stop()
        api.entryBuffer?.let {
            api.entryBuffer?.clear()
        }
    }



    /*
         * This method will be called by API, in case of any configuration change
         */

    override fun onConfigRefresh(didConfigRefresh: Boolean, appApi: AppApi?) {
        // Read the flush delimiter from config

        flushDelimiter = readFlushDelimiter(appApi)

        // Read the timeout from config
        timeout = getTimeout(appApi)

        // Read viewContainerNotAvailable from config
        viewContainerNa = getViewContainerNotAvailable(appApi)

        // Start/Stop viewability by checking if it's enabled in config
        val viewabilityEnabled = isViewabilityEnabled(appApi)
        // The disabled flag is updated before stopping, so a later trackView call logs a warning
        // instead of starting focus notifications.
        viewabilityDisabled = !viewabilityEnabled
        if (!viewabilityEnabled) {

            // Stopping also clears the API entry buffer, discarding unflushed viewability entries.
            stopViewability()

            appApi?.log(DLOG_INFO, "Viewability is disabled in config.")
            return
        } else if (viewabilityEnabled && tag != null && tag!!.isNotEmpty()) {
            engine?.start { updateViewability(it) }
            return
        } else {
            return
        }
    }

    /*
         * Method to determine if viewability is enable by checking it config or not
         */
    fun isViewabilityEnabled(appApi: AppApi?): Boolean {
        // Check for enableViewability in current session tagstate config
        var viewabilityEnabled = false
        val config = appApi?.config
        val tagState = config?.dictionary
        // Any missing config level falls back to disabled.
        if (appApi == null || config == null || tagState == null) {
            return viewabilityEnabled
        }
        viewabilityEnabled = Utils.toBoolean(
            tagState.getParam(
                "enableViewability"
            ), false
        )
        return viewabilityEnabled
    }

    /*
         * Method to get timeout from current session config
         */
    fun getTimeout(appApi: AppApi?): Long {
        // Check for nol_vwTimeout in current session tagstate config
        var vbTimeOut: Long = 15
        val config = appApi?.config
        val params = config?.dictionary
        // Any missing config level keeps the default of 15.
        if (appApi == null || config == null || params == null) {
            return vbTimeOut
        }
        vbTimeOut = params.getLongValue("nol_vwTimeout", vbTimeOut)
        return vbTimeOut
    }

    /*
         * Method to viewContainerNotAvailable from current session config
         */
    fun getViewContainerNotAvailable(appApi: AppApi?): Int {
        // Check for nol_viewContainerNA in current session tagstate config
        var viewContainerNotAvailable = -1
        val config = appApi?.config
        val params = config?.dictionary
        if (appApi == null || config == null || params == null) {
            return viewContainerNotAvailable
        }
        // The value is read as a Long and narrowed to Int.
        viewContainerNotAvailable =
            params.getLongValue("nol_viewContainerNA", viewContainerNotAvailable.toLong()).toInt()
        return viewContainerNotAvailable
    }

    /*
         * Method to read the flush delimiter from current session config
         */
    fun readFlushDelimiter(appApi: AppApi?): String {
        // To check for nol_vbFlushDelimiter in current session tagstate config
        var flushDelimter = ""
        val config = appApi?.config
        val params = config?.dictionary
        if (appApi == null || config == null || params == null) {
            return flushDelimter
        }
        flushDelimter = params.getParamAsString("nol_vbFlushDelimiter", flushDelimter)
        return flushDelimter
    }

    override fun restartTimer() {
        // The engine restarts with the tree callback after a device time change, so the timer runs
        // again on the new clock.
        engine?.start { updateViewability(it) }
        api.log(
            DLOG_DEBUG,
            "Viewability timer is restarted because of the device time change, either set to past or future date/time"
        )
    }
}
