package com.torvetia.app.sdk

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Periodically builds a snapshot of the current activity's view tree and
// hands it to the consumer block on a background executor.
class ViewabilityTracker(
    val context: Context,
    val mApi: AppApi
) {
    // Root node of the most recently built view tree.
    private var lastNode: NView? = null
    private var timer: Timer? = null
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()
    // Hashes of nodes to prune from the built tree; reset on every build.
    private lateinit var hashesToRemove: ArrayList<String>
    private var keyboardHandler: KeyboardHandler? = null
    // Delay before the first tick and default tick interval, in seconds.
    private val initialDelay: Long = 1

    private lateinit var block: (NView?) -> Unit

    // Last known window focus state of the activity's decor view.
    var windowFocused = false
    lateinit var focusChangedBlock: () -> Unit

    inner class NodeRunnable(val node: NView?) : Runnable {
        override fun run() {
            block(node)
        }
    }

    fun start(block: (NView?) -> Unit) {
        // A repeated start replaces the block and cancels the previous timer, so only one schedule
        // runs at a time.
        this.block = block
        timer?.cancel()
        // Interval in seconds from the SDK config; Timer works in milliseconds.
        val intervalSeconds = readTimerInterval(mApi)
        timer = Timer()
        // Fixed-rate scheduling catches up after delays, so several ticks can be posted back to
        // back; with a 2-second interval the first tick fires at 1000 ms and then every 2000 ms.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Views are inspected on the main thread.
                val handler = Handler(Looper.getMainLooper())
                // The timer thread only posts here; tick and the whole view walk run on the main
                // looper.
                handler.post(TickRunnable(this@ViewabilityTracker))
            }
        }, initialDelay * 1000, intervalSeconds * 1000)
        mApi.log(
            'I',
            "Viewability started observing target view timer every $intervalSeconds"
        )
    }

    fun stop(){
        timer?.cancel()
        mApi.log('I',"Viewability is closed")
    }

    fun buildViewTree(): NView? {
        // Both fields are reset first so a failed build returns null rather than the previous
        // tree.
        lastNode = null
        hashesToRemove = ArrayList()

        val root = createRootNode()

        if (root != null) {
            lastNode = root
            root.setChildren(collectNodes(ViewabilityTracker2.activity?.window?.decorView!!, lastNode))
        }

        return lastNode
    }

    // Single tick: build tree, prune removed hashes, hand to executor.
    // Without a tree, focusChangedBlock is notified instead.
    fun tick() {
        // The keyboard handler is created lazily on the first tick that sees an activity and is
        // never replaced afterwards.
        if (keyboardHandler == null && ViewabilityTracker2.activity != null) {
            keyboardHandler =
                KeyboardHandler(context, ViewabilityTracker2.activity?.window?.decorView!!)
            mApi.log('I',"Viewability instantiated keyboard handler")
        }
        val node = buildViewTree()
        if(node != null) {
            val children = node.children
            // Pruning touches only the root's direct children; matching nodes deeper in the tree
            // are kept.
            removeHashes(children, hashesToRemove)
            // The single-thread executor runs the consumer in submission order, off the main
            // thread.
            executor.submit(NodeRunnable(node))
        } else if (this::focusChangedBlock.isInitialized) {
            focusChangedBlock()
        }
    }

    fun collectNodes(view: View, parentNView: NView?): ArrayList<NView> {
        // Bucket child views by getZ() and walk them z-ascending.
        val map = HashMap<Int, ArrayList<View>>()
        ViewSearch.getChildViews(view).forEach {
            // Views sharing the same integer z stay in their child-list order within a bucket, so
            // equal-z siblings keep their relative order.
            map.getOrPut(it.z.toInt()) { ArrayList() }.add(it)
        }
        val sortedKeys = map.keys.sorted()
        val result = arrayListOf<NView>()
        sortedKeys.forEach { key ->
            val children = map[key]!!
            children.forEach {
                val node = createNode(it, parentNView)
                // Recursion depth follows the view hierarchy depth; each node is built before its
                // children so they can reference it as parent.
                node.setChildren(collectNodes(it, node))
                result.add(node)
            }
        }
        return result
    }

    fun createNode(uiView: View, parent: NView?): NView {
        // Visible rect in global (root view) coordinates.
        val globalRect = Rect()
        uiView.getGlobalVisibleRect(globalRect)
        val alpha = uiView.alpha
        val clipToOutline = uiView.clipToOutline
        val visibility = uiView.visibility
        // A null tag becomes the string "null" rather than staying null.
        val tag = uiView.tag?.toString().toString()
        val className = uiView.javaClass.name
        return NView(
            globalRect,
            clipToOutline,
            alpha,
            visibility != View.VISIBLE,
            false,
            tag,
            parent,
            className,
            uiView.width,
            uiView.height,
        )
    }

    fun createRootNode(): NView? {
        val window = ViewabilityTracker2.activity?.window
        // Without a window or decor view no root is built and the tick falls back to the focus
        // callback.
        if (window == null || window.decorView == null) return null
        // Track the decor view's window focus; no tree is built while unfocused.
        if (window.decorView.hasWindowFocus() != windowFocused) {
            windowFocused = window.decorView.hasWindowFocus()
        }
        // An unfocused window, for example one covered by a dialog, yields no tree.
        if (!windowFocused) return null
        val globalRect = Rect()
        ViewabilityTracker2.activity?.window?.decorView?.getGlobalVisibleRect(globalRect)
        val rootView = ViewabilityTracker2.activity?.window?.decorView!!.rootView
        val alpha = rootView.alpha
        val clipToOutline = rootView.clipToOutline
        val visibility = rootView.visibility
        val tag = rootView.tag.toString()
        // Only the root node marks full transparency as hidden; child nodes always pass false.
        val hidden = rootView.alpha == 0f
        val className = rootView.javaClass.name
        return NView(
            globalRect,
            clipToOutline,
            alpha,
            visibility != View.VISIBLE,
            hidden,
            tag,
            null,
            className,
            rootView.width,
            rootView.height,
        )
    }

    // Synthetic node for the soft keyboard while it is shown.
    fun createKeyboardNode(): NView? {
        val handler = keyboardHandler
        if (handler != null && handler.isKeyboardShown) {
            val rect: Rect? = handler.keyboardRect()
            // A shown keyboard with no measurable rect yields no node.
            return if (rect == null) null else NView(
                rect,
                true,
                1f,
                true,
                false,
                "keyboard",
                null,
                "keyboard",
                rect.width(),
                rect.height(),
            )
        } else return null
    }

    fun removeHashes(childs: ArrayList<NView>, hashes: ArrayList<String>) {
        hashes.forEach { hash ->
            val items = childs.filter { it.hash == hash }
            childs.removeAll(items)
        }
    }

    fun readTimerInterval(appApi: AppApi?): Long {
        // The one-second initial delay doubles as the default interval when the config or the key
        // is missing.
        val default = initialDelay
        return appApi?.getConfigManager()?.getConfig()?.getLong("viewabilityTrackingTimer", default) ?: default
    }
}
