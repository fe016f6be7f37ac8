/*
 * Measures what percentage of a tagged view is visible and reports it to the registered
 * RatioListener objects. trackView stores the tag and the friendly obstructions, then starts the
 * ViewabilityTracker with updateRatio as its callback. updateRatio searches the node tree it
 * receives for the tag and reports either the visible percentage or the configured container
 * value. onConfigRefresh reloads the delimiter, the timeout, the container value and the enabled
 * flag from the config dictionary. Disabling stops the engine and clears viewability storage. The
 * companion keeps one Activity reference shared by all instances.
 */
package com.torvetia.app.sdk

import android.app.Activity
import android.content.Context
import android.content.res.Resources

class DeviceMetrics(
    val context: Context,
    val mApi: AppApi
) : AppConfig.ConfigListener,
    ViewabilityListener {

    companion object {
        /**
         * The Activity is static, so every instance reads the one most recently assigned.
         */
        private var activityRef: Activity? = null

        var activity: Activity?
            get() = activityRef
            set(value) { activityRef = value }

        fun getDecorViewSize(): Pair<Int, Int> {
            // Returns (0, 0) when there is no activity, window or decor view.
            val decorView = activity?.window?.decorView ?: return Pair(0, 0)
            return Pair(decorView.width, decorView.height)
        }

        fun getDisplaySize(): Pair<Int, Int> {
            // Uses system resources, so this is the whole display size, independent of any
            // activity.
            val metrics = Resources.getSystem().displayMetrics
            return Pair(metrics.widthPixels, metrics.heightPixels)
        }
    }

    private var engine: ViewabilityTracker? = ViewabilityTracker(context, mApi)

    var ratioListeners: ArrayList<RatioListener> = arrayListOf()

    var tag: String? = null
    private var friendlyObstructions: ArrayList<String>? = null

    var disabled: Boolean = false

    private var viewStartTime: Long? = null
    /**
     * Starts at 15 and is replaced by nol_vwTimeout on each config refresh.
     */
    private var timeoutSeconds: Long = 15L

    /**
     * When the target is missing, this value is sent to listeners in place of a ratio. It is -1
     * until config supplies one.
     */
    var viewContainerNa: Int = -1
        private set

    var flushDelimiter: String = ""
        private set

    private var dictionary: AppDictionary? = null

    init {
        // When config is disabled, no refresh runs here, so disabled stays false and the defaults
        // are kept.
        if (mApi.config.isEnabled) {
            onConfigRefresh(didConfigRefresh = false, appApi = mApi)
        }
    }

    private fun updateRatio(node: NView?) {
        // Without a tag there is nothing to look for, so the call does nothing.
        val targetTag = tag ?: return
        if (node == null) return

        // Obstructions are filtered from the whole tree first and again from the target's subtree
        // once it is found.
        friendlyObstructions?.let { TagFilter.filterByTags(it, node) }

        val target = ViewFinder.findNodeByTag(targetTag, node)
        friendlyObstructions?.let { obstructions ->
            if (target != null) TagFilter.filterByTags(obstructions, target)
        }

        // Moves the keyboard node under the target's parent and detaches it from its old parent
        engine?.keyboardNode?.let { keyboard ->
            if (target != null && target.parent != null) {
                target.parent!!.addChild(keyboard)
                keyboard.setParent(null)
            }
        }

        if (target != null) {
            // The fraction is scaled and truncated, for example 0.456 gives 45.
            val ratio = (ViewabilityCalculator.visibleRatio(target, node) * 100).toInt()
            ratioListeners.forEach { it.onRatioChanged(ratio, target) }
            // Clearing the start time means the timeout counts only from the next consecutive
            // miss.
            viewStartTime = null
        } else {
            mApi.log(
                'D',
                "Target View not found. Please check if tag provided is valid. " +
                    "Stopping the viewability observer."
            )

            if (viewStartTime == null) {
                // The clock starts at the first miss only; later misses measure against it.
                viewStartTime = Utils.currentTimestamp()
            }

            // The elapsed value is in milliseconds, so the configured seconds are scaled to match.
            if (Utils.currentTimestamp() - viewStartTime!! >= timeoutSeconds * 1000) {
                engine?.let {
                    it.stop()
                    mApi.log(30, 'E', "")
                }
                // With tag cleared, later updateRatio calls return early and onConfigRefresh does
                // not restart the engine.
                tag = null
                viewStartTime = null
                mApi.log(
                    'D',
                    "Shutting down the Viewability Engine as Target View is not available for %d seconds!",
                    timeoutSeconds
                )
            } else {
                // Each listener receives viewContainerNa with a null target, and the log line
                // repeats once per listener.
                ratioListeners.forEach { listener ->
                    listener.onRatioChanged(viewContainerNa, target)
                    mApi.log(
                        'D',
                        "Adding %d as the intersection ratio in Viewability storage as Traget view is not available!",
                        viewContainerNa
                    )
                }
            }
        }
    }

    private fun windowFocusChanged() {
        // Sends 1 when the engine reports focus, otherwise 0, including when the engine is null.
        val focusedRatio = if (engine?.isFocused() == true) 1 else 0
        ratioListeners.forEach { it.onRatioChanged(focusedRatio, null) }
    }

    fun trackView(tag: String, friendlyObstructions: ArrayList<String>?) {
        // Resetting the miss clock keeps a timeout from an earlier tag from carrying over.
        viewStartTime = null
        this.tag = tag
        engine?.setFocusChangedBlock(::windowFocusChanged)
        this.friendlyObstructions = friendlyObstructions

        if (!disabled) {
            mApi.log('I', "Viewability track view with tag $tag")
            engine?.start(::updateRatio)
        } else {
            mApi.log('W', "Not able to track view with tag $tag as viewability is disabled from config.")
        }
    }

    fun reset() {
        engine?.stop()
        mApi.viewabilityStorage?.clear()
    }

    override fun onConfigRefresh(didConfigRefresh: Boolean, appApi: AppApi?) {
        flushDelimiter = readFlushDelimiter(appApi)
        timeoutSeconds = readTimeout(appApi)
        viewContainerNa = readContainerNa(appApi)

        // A missing dictionary or a missing enableViewability parameter leaves viewability
        // disabled.
        disabled = !isViewabilityEnabled(appApi)

        if (disabled) {
            reset()
            appApi?.log('I', "Viewability is disabled in config.")
        } else if (tag?.isNotEmpty() == true) {
            engine?.start(::updateRatio)
        }
    }

    override fun onDeviceTimeChanged() {
        engine?.start(::updateRatio)
        mApi.log(
            'D',
            "Viewability timer is restarted because of the device time change, either set to past or future date/time"
        )
    }

    fun isViewabilityEnabled(appApi: AppApi?): Boolean =
        appApi?.config?.dictionary?.let { Utils.toBoolean(it.getParam("enableViewability"), false) } ?: false

    fun readTimeout(appApi: AppApi?): Long =
        appApi?.config?.dictionary?.getLongParam("nol_vwTimeout", 15L) ?: 15L

    fun readContainerNa(appApi: AppApi?): Int =
        appApi?.config?.dictionary?.getLongParam("nol_viewContainerNA", -1L)?.toInt() ?: -1

    fun readFlushDelimiter(appApi: AppApi?): String {
        var delimiter = ""
        val appDictionary = appApi?.config?.dictionary
        if (appDictionary != null) {
            delimiter = appDictionary.getStringParam("nol_vbFlushDelimiter", "")
        }
        return delimiter
    }
}
