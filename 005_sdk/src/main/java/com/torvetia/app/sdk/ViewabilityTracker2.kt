/*
 * Tracks how much of one tagged view is on screen and reports it to registered listeners as a
 * percentage. trackView stores the target tag and optional filter tags, then starts the
 * ViewabilityTracker engine with updateRatio as its callback. Each update locates the tagged node
 * in the engine's tree, computes its visible fraction and notifies listeners. While the target is
 * missing, listeners get containerNA until the timeout runs out, after which the engine stops.
 * onConfigChanged reads the enable flag, timeout, containerNA and flush delimiter from the
 * logger's app dictionary, and can disable tracking or restart observing.
 */
package com.torvetia.app.sdk

import android.app.Activity
import android.content.Context
import android.content.res.Resources

class ViewabilityTracker2(val context: Context, val api: AppLogger) : ApiSettings.ConfigListener {
    /**
     * Shared across instances: callers set the current activity here, and both view sizing and
     * focus reporting read it.
     */
    companion object ScreenInfo {
        internal var currentActivity: Activity? = null

        public fun setActivity(activity: Activity?){
            currentActivity = activity
        }

        public fun getActivity(): Activity? {
            return currentActivity
        }

        /**
         * Reads system Resources, so this is the full display size, not the activity window's
         * size.
         */
        fun getScreenSize(): Pair<Int, Int> {
            val displayMetrics = Resources.getSystem().displayMetrics
            return Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }

        fun getViewSize(): Pair<Int, Int> {
            var size: Pair<Int, Int> = Pair(0,0)
            // Stays (0,0) when there is no activity, window or decor view.
            getActivity()?.window?.decorView?.let { size = Pair((getActivity()?.window?.decorView?.width)!!, (getActivity()?.window?.decorView?.height)!!) }
            return size
        }
    }
    /**
     * Entries may be null and are skipped by the safe calls at each notification.
     */
    var listeners = ArrayList<IndexedNodeListener?>()
    var viewTag: String? = null
    private var engine: ViewabilityTracker? = null
    private var viewTags: ArrayList<String>? = null

    var disabled = false

    /**
     * Start of the current stretch in which the target view is missing; null while it is found.
     */
    private var startTime: Long? = null

    private var appDictionary: AssetData? = null

    var flushDelimiter = ""
        private set

    private var timeoutSeconds = 15L
    /**
     * Value sent to listeners while the target is missing; -1 unless the config sets it.
     */
    var containerNA = -1
        private set

    /**
     * The engine must exist before onConfigChanged, which may start observing on it; if the config
     * is not ready, defaults stay until onConfigChanged is called.
     */
    init {
        engine = ViewabilityTracker(context, api)
        val restTimeConfig = api.config
        if (restTimeConfig.isReady()) {
            onConfigChanged(false,api)
        }
    }

    /**
     * Resetting startTime gives a new tag a fresh timeout; when disabled, the tag is not stored,
     * so later enabling will not observe it.
     */
    @Synchronized
    fun trackView(tag: String, viewTags: ArrayList<String>?) {
        startTime = null
        if (disabled.not()) {
            api.log('I', "Viewability track view with tag $tag")
            this.viewTag = tag

            // Focus changes are reported as 1 or 0 instead of a ratio.
            engine?.focusChangedBlock ={ windowFocusChanged() }

            this.viewTags = viewTags
            engine?.startObserving({ updateRatio(it) })
        } else {
            api.log('W', "Not able to track view with tag $tag as viewability is disabled from config.")
        }
    }

    /**
     * viewTag is kept, so re-enabling through onConfigChanged resumes observing the same tag.
     */
    fun stopTracking() {
        engine?.stopObserving()
        api.viewabilityStore?.clear()
    }

    @Synchronized
    private fun updateRatio(rootNode: ViewNode?) {
        this.viewTag?.let { tag ->
            rootNode?.let { root ->
                this.viewTags?.let {
                    // Tag filters run on the whole tree before the search and again on the found
                    // subtree.
                    TagFilter.filterByTags(it, root)
                }
                val child = ViewFinder.findNodeByTag(tag, root)
                child?.let {
                    this.viewTags?.let {
                        TagFilter.filterByTags(it, child)
                    }
                }
                // Move the keyboard node under the target view's parent
                val keyboard = engine?.createKeyboardNode()
                keyboard?.let { keyboard ->
                    child?.let { root: ViewNode ->
                        root.parent?.let { parent ->
                            parent.addChild(keyboard)
                            keyboard.parent = null
                        }
                    }
                }

                if (child != null) {
                    // Example: a visible fraction of 0.42 gives 42.0, and listeners receive 42.
                    val ratio = ViewVisibility.getVisibleFraction(child, rootNode) * 100
                    this.listeners.forEach {
                        it?.onChildChanged(ratio.toInt(), child)
                    }
                    // Finding the target restarts the missing-view timer.
                    this.startTime = null
                } else {
                    api.log('D', "Target View not found. Please check if tag provided is valid. Stopping the viewability observer.")

                    if (this.startTime == null) {
                        this.startTime = Clock.now()
                    }
                    // Example with timeout 15: first miss at 100, a miss at 110 gives 10 and sends
                    // containerNA; at 115 the difference is 15 and observing stops. Units are
                    // whatever Clock.now() returns.
                    val diff = Clock.now() - this.startTime!!

                    // Give up once the target view has been missing for the configured timeout
                    if (diff >= this.timeoutSeconds) {
                        engine?.let {
                            it.stopObserving()
                            api.logError(30, 'E', "")
                        }
                        // With no tag, later callbacks do nothing and onConfigChanged will not
                        // restart; trackView is needed to resume.
                        this.viewTag = null
                        this.startTime = null
                        api.log('D', "Shutting down the Viewability Engine as Target View is not available for %d seconds!", this.timeoutSeconds)
                    } else {
                        this.listeners.forEach {
                            it?.let { listener ->
                                listener.onChildChanged(this.containerNA, child)
                                api.log('D', "Adding %d as the intersection ratio in Viewability storage as Traget view is not available!", this.containerNA)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun windowFocusChanged() {
        // The engine refreshes its focus flag only while an activity window is there.
        val visible = getActivity()?.window?.decorView != null && (engine?.windowFocused ?: false)
        this.listeners.forEach{
            it?.onChildChanged( if (visible) 1 else 0, null)
        }
    }

    /**
     * All four values are re-read each time, so a key that is absent falls back to its default.
     */
    @Synchronized
    override fun onConfigChanged(updated: Boolean, appLogger: AppLogger?) {
        this.flushDelimiter = readFlushDelimiter(appLogger)
        this.timeoutSeconds = readTimeout(appLogger)
        this.containerNA = readContainerNA(appLogger)
        this.disabled = isViewabilityEnabled(appLogger).not()
        if (this.disabled) {
            stopTracking()
            appLogger?.log('I', "Viewability is disabled in config.")
        } else if (!disabled) {
            if (viewTag != null && (viewTag?.length ?: 0) > 0) {
                // Restarts only when a non-empty tag is still stored.
                engine?.startObserving({ updateRatio(it) })
            }
        }
    }

    /**
     * Returns false when the logger, config or dictionary is null, so viewability stays off by
     * default.
     */
    fun isViewabilityEnabled(appLogger: AppLogger?): Boolean{
        var readableValue = false

        appLogger?.config?.appDictionary?.let {
            readableValue = Clock.parseBoolean(it.getParam("enableViewability"), false)
        }

        return readableValue
    }

    fun readTimeout(appLogger: AppLogger?): Long{
        var readableValue = 15L

        appLogger?.config?.appDictionary?.let {
            // A missing key keeps the 15 default.
            readableValue = it.getParamAsLong("nol_vwTimeout", readableValue)
        }

        return readableValue
    }

    fun readContainerNA(appLogger: AppLogger?): Int{
        var na = -1
        appLogger?.config?.appDictionary?.let {
            // The Long value is cut to Int by toInt.
            na = it.getParamAsLong("nol_viewContainerNA", na.toLong()).toInt()
        }
        return na
    }

    fun readFlushDelimiter(appLogger: AppLogger?): String{
        var readableValue = ""
        appLogger?.config?.appDictionary?.let {
            readableValue = it.getParamAsString("nol_vbFlushDelimiter", "")
        }
        return readableValue
    }
}
