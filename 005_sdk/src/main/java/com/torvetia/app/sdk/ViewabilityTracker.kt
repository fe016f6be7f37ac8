/*
 * Periodically snapshots the current activity's view hierarchy into a ViewNode tree and hands each
 * tree to a callback. startObserving stores the callback and starts a timer whose tasks post
 * timerTick to the main thread, where views are read. timerTick builds the tree through
 * createRootNode and the recursive collectChildNodes, then passes it to the callback on a single
 * background thread. When no focused window is found, focusChangedBlock runs instead, if it has
 * been set.
 */
package com.torvetia.app.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ViewabilityTracker(context: Context, mApi: AppLogger) {
    val context : Context
    private var timer : Timer?
    private val initialDelay = 1L
    private var executor : ExecutorService = Executors.newSingleThreadExecutor()
    val mApi : AppLogger
    private lateinit var block : (ViewNode?) -> Unit
    private var rootNode : ViewNode? = null
    private var keyboardHandler : KeyboardHeightPopup? = null
    internal var windowFocused = false

    init {
        this.context = context
        this.mApi = mApi
        this.timer = null
    }

    fun startObserving(block: (node: ViewNode?) -> Unit) {
        this.block = block
        // A cancelled Timer cannot schedule again, so a new one is built on each start. Cancelling
        // the previous one keeps two timers from ticking at once.
        timer?.cancel()
        val timerInterval = readTimerInterval(mApi)
        timer = java.util.Timer()
        // Config values are seconds; an interval of 3 gives a first tick after 1000 ms, then one
        // every 3000 ms.
        val initialDelay = initialDelay * 1000
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Tick is handled on the main thread
                Handler(Looper.getMainLooper()).post { timerTick() }
            }
        }, initialDelay, timerInterval * 1000 /*in msec*/ )
        mApi.log('I', "Viewability started observing target view timer every $timerInterval", *arrayOfNulls(0))
    }

    fun stopObserving() {
        // Ticks already posted to the main looper can still run after this.
        timer?.cancel()
        mApi.log('I', "Viewability is closed", *arrayOfNulls(0))
    }


    fun buildRootNode(): ViewNode? {
        rootNode = null
        hashesToRemove = ArrayList<String>()
        val root = createRootNode()
        if(root != null) {
            rootNode = root
            val uiView = ViewabilityTracker2.currentActivity?.window?.getDecorView()!!
            root.children = collectChildNodes(uiView, rootNode)
        }

        return rootNode
    }

    fun timerTick() {
        // Instantiate keyboard handler if needed
        if ((keyboardHandler == null) && (ViewabilityTracker2.currentActivity != null)) {
            // Created once, bound to the decor view of whichever activity is current at the first
            // tick that finds one.
            keyboardHandler = KeyboardHeightPopup(context, ViewabilityTracker2.currentActivity?.window?.getDecorView()!!)
            mApi.log('I', "Viewability instantiated keyboard handler", *arrayOfNulls(0))
        }
        val root = buildRootNode()

        if(root != null) {
            val children = root.children
            removeNodesByHashes(children, hashesToRemove)

            // The executor has one thread, so trees reach the callback one at a time, in tick
            // order.
            executor.submit(BlockRunnable(root))
        } else {
            // No focused window available
            if (this::focusChangedBlock.isInitialized) {
                focusChangedBlock.invoke()
            }
        }
    }

    private lateinit var hashesToRemove : ArrayList<String>

    fun collectChildNodes(view: android.view.View, parent: ViewNode?): ArrayList<ViewNode> {

        val rv = ArrayList<ViewNode>()
        val subViews = ViewFinder.getChildViews(view)
        // Siblings are grouped by elevation truncated to Int and emitted in ascending group order,
        // keeping getChildViews order within a group. So z values 4.5 and 4.0 share group 4 and
        // follow 0.0.
        var arrayPerZIndex = HashMap<Int, ArrayList<android.view.View>>()
        subViews.forEach() {
            val key = it.z.toInt()
            if(arrayPerZIndex.get(key) == null){
                arrayPerZIndex.set(key, ArrayList<android.view.View>())
            }
            arrayPerZIndex.get(key)?.add(it)
        }

        arrayPerZIndex.keys.sorted().forEach() {

            arrayPerZIndex.get(it)!!.forEach() {
                val uiView = it
                val node = createNode(uiView, parent)
                node.children = collectChildNodes(uiView, node)
                rv.add(node)
            }
        }

        return rv
    }

    fun createNode(uiView: android.view.View, parent: ViewNode?): ViewNode {
        val frame = android.graphics.Rect()
        uiView.getGlobalVisibleRect(frame);
        // A null tag becomes the text "null", because toString on a null receiver yields that. The
        // fifth argument is always false here.
        return ViewNode(
                frame,
                uiView.clipToOutline,
                uiView.alpha,
                uiView.visibility != android.view.View.VISIBLE,
                false,
                uiView.tag?.toString().toString(),
                parent,
                uiView.javaClass.name,
                uiView.width,
                uiView.height
        )
    }

    fun createRootNode(): ViewNode? {
        if (ViewabilityTracker2.currentActivity?.window != null && ViewabilityTracker2.currentActivity?.window?.decorView != null ) {

            // Refreshing focus first means an unfocused window yields no root, which leads
            // timerTick to call focusChangedBlock.
            if (ViewabilityTracker2.currentActivity?.window?.decorView!!.hasWindowFocus() != windowFocused) {
                windowFocused = ViewabilityTracker2.currentActivity?.window?.decorView!!.hasWindowFocus()
            }

            if (!windowFocused) {
                return null
            }

            val frame = android.graphics.Rect()
            ViewabilityTracker2.currentActivity?.window?.getDecorView()?.getGlobalVisibleRect(frame);

            var visibleFrame = frame

            val  uiView = ViewabilityTracker2.currentActivity?.window?.decorView!!.getRootView()

            // Unlike child nodes, the root's fifth argument is true when alpha is zero.
            return ViewNode(
                    visibleFrame,
                    uiView?.clipToOutline!!,
                    uiView?.alpha!!,
                    uiView?.visibility != android.view.View.VISIBLE,
                    uiView?.alpha == 0.0f,
                    uiView?.tag.toString(),
                    null,
                    uiView?.javaClass?.name.toString(),
                    uiView.width,
                    uiView.height
            )

        } else {
            return null
        }
    }

    fun createKeyboardNode(): ViewNode? {
        // A node exists only while the keyboard is open and its visible frame is known; its size
        // comes from that frame.
        if(keyboardHandler?.keyboardOpen == true){

            val keyboardFrame = keyboardHandler?.visibleFrame

            if(keyboardFrame != null) {
                return ViewNode(
                        keyboardFrame,
                        true,
                        1.0f,
                        true,
                        false,
                        "keyboard",
                        null,
                        "keyboard",
                        keyboardFrame.width(),
                        keyboardFrame.height()
                )
            }

        }
        return null
    }

    fun readTimerInterval(api: AppLogger?): Long {
            val nAppConfig = api?.getConfigManager()?.getAppConfig()
            var timerInterval = initialDelay
            if (nAppConfig != null) {
                // Without an app config the interval stays at initialDelay, which is also
                // getLong's default. The result is the timer period, which scheduleAtFixedRate
                // requires to be positive.
                timerInterval = nAppConfig.getLong("viewabilityTrackingTimer", initialDelay)
            }
    return timerInterval
    }


    fun removeNodesByHashes(childs: ArrayList<ViewNode>, hashes: ArrayList<String>) {

        // For each hash, every direct child whose hashValue equals it is removed; nested nodes are
        // not searched.
        hashes.forEach() {
            var toRemove = ArrayList<ViewNode>()

            childs.forEach() { node ->
                if (node.hashValue.equals(it)) {
                    toRemove.add(node)
                }
            }

            childs.removeAll(toRemove)

        }


    }

    lateinit var focusChangedBlock : () -> Unit

    /**
     * This is an inner class, so run reads the tracker's block as it is when the task executes.
     */
    inner class BlockRunnable(val node: ViewNode?) : Runnable {
        override fun run() {
            block.invoke(node)
        }
    }

}
