/*
 * Periodically snapshots the focused activity's view hierarchy as a tree of ViewNode and hands it
 * to a caller-supplied block. start schedules a Timer whose ticks are posted to the main looper,
 * so checkViewability and the view reads run on the UI thread. Each tick rebuilds the tree from
 * the decor view, filters the root's direct children by hash and submits the root to a
 * single-thread executor that invokes the block. When no root can be built because there is no
 * activity or no window focus, the focus-changed block runs instead, if one was set. start must
 * run before any tick submits work, because block is lateinit.
 */
package com.torvetia.app.sdk

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ViewabilityTracker(private val context: Context, private val api: AppApi) {

    /**
     * Having one worker thread means trees reach the block one at a time and in submission order,
     * off the main thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private var timer: Timer? = null
    /**
     * The value is in seconds and serves both as the first-tick delay and as the fallback tick
     * interval.
     */
    private val initialDelay = 1L
    private lateinit var block:(ViewNode?)->Unit
    private var currentNode: ViewNode? = null
    /**
     * This list is replaced with an empty one on every capture and then used to filter that
     * capture's top-level children.
     */
    private lateinit var hashesToRemove: ArrayList<String>
    private var focused = false
    /**
     * Reading this before it is set throws an exception, so checkViewability tests isInitialized
     * first.
     */
    private lateinit var focusChangedBlock: ()->Unit
    private var keyboardHandler:KeyboardAwarePopup? = null


    fun getApi(): AppApi {
        return this.api
    }

     fun isFocused(): Boolean {
        return this.focused
    }

     fun setFocused(focused: Boolean) {
        this.focused = focused
    }

     fun getFocusChangedBlock(): () -> Unit {
        return this.focusChangedBlock
    }

     fun setFocusChangedBlock(block: () -> Unit) {
        this.focusChangedBlock = block
    }

    open fun getContext(): Context {
        return this.context
    }
    /**
     * Cancelling the old timer prevents two schedules from running at once. With an interval of 2,
     * the first tick comes after 1000 ms and later ticks come every 2000 ms. An interval of 0 or
     * less makes scheduleAtFixedRate throw IllegalArgumentException.
     */
    open fun start(block: (ViewNode?)->Unit) {
        this.block = block
        timer?.cancel()
        var interval = readTimerInterval(api)

        timer = Timer()
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post(ViewabilityTick(this@ViewabilityTracker))
            }
        }, initialDelay * 1000L, interval * 1000L)
        api.log('I', "Viewability started observing target view timer every $interval" , arrayOf())
    }

    /**
     * A cancelled Timer cannot be rescheduled, so a later start builds a new one, while the
     * executor keeps running.
     */
    open fun stop() {
        timer?.cancel()
        api.log('I',"Viewability is closed",arrayOf())
    }

    open fun captureRootNode(): ViewNode? {

        currentNode = null
        hashesToRemove = ArrayList()
        buildRootNode()?.let { root ->
            currentNode = root

            currentNode!!.setChildren(
                collectChildNodes(
                    DeviceMetrics.getActivity()
                        ?.window?.decorView!!, currentNode
                )
            )
        }


        return currentNode
    }

    fun checkViewability() {

        // The keyboard handler is created only once, on the first tick that finds an activity.
        if(keyboardHandler == null && DeviceMetrics.getActivity()!=null) {
            keyboardHandler = KeyboardAwarePopup(context, DeviceMetrics.getActivity()?.window?.decorView!!)
            api.log('I', "Viewability instantiated keyboard handler", arrayOf())

      }

        val root = captureRootNode()

        root?.let {

            var childs = it.getChildren()
            removeNodesByHash(childs, hashesToRemove)


            executor.submit(NodeTask(it))
        } ?: run {
           if(this::focusChangedBlock.isInitialized) {
               this.getFocusChangedBlock().invoke()
           }
        }


    }

    /**
     * The tree is built depth first, and siblings are ordered by ascending z while views at the
     * same z keep getChildViews order. Because z is truncated to Int, values of 0.4 and 0.9 share
     * depth 0, and children with z 4, 0 and 4 come out as the z 0 view followed by both z 4 views.
     */
    open fun collectChildNodes(view: View, parentNView: ViewNode?): ArrayList<ViewNode> {

        // group the child views by their z elevation, then build nodes in ascending z order
        var viewsByDepth = HashMap<Int, ArrayList<View>>()

        for (child in ViewFinder.getChildViews(view)) {

            val z = child.z.toInt()

            var viewsForDepth = viewsByDepth[z]

            if (viewsForDepth == null) {
                viewsForDepth = ArrayList()
                viewsByDepth[z] = viewsForDepth
            }

            viewsForDepth.add(child)
        }

        var nodes = ArrayList<ViewNode>()
        viewsByDepth.keys.sorted().forEach { depth ->


            viewsByDepth[depth]!!.forEach { child ->

                val cNode = createNode(child, parentNView)
                cNode.setChildren(collectChildNodes(child, cNode))
                nodes.add(cNode)
            }

        }


        return nodes
    }

    open fun createNode(uiView: View, parent: ViewNode?): ViewNode {

        var bounds = Rect()

        uiView.getGlobalVisibleRect(bounds)

        val alpha = uiView.alpha
        val clipsBounds = uiView.clipToOutline
        val visible = uiView.visibility == View.VISIBLE
        // A view with no tag yields the string "null", because the second toString runs on the
        // null result.
        val tag = uiView.tag?.toString().toString()
        val clazz = uiView.javaClass.name

        return ViewNode(
            bounds = bounds,
            clipsBounds = clipsBounds,
            alpha = alpha,
            isHidden = visible.not(),
            isTransparent = false,
            tag = tag,
            parent = parent,
            clazz = clazz,
            width = uiView.width,
            height = uiView.height
        )

    }

    fun buildRootNode(): ViewNode? {

        var windowDecorView = DeviceMetrics.getActivity()?.window?.decorView ?: return null

        // The focus flag is refreshed on every tick, so when focus is lost, later ticks produce no
        // tree and take the focus-changed path.
        if (windowDecorView.hasWindowFocus() != focused) {
           focused = windowDecorView.hasWindowFocus()
        }

        if (focused.not()) return null

        var bounds = Rect()
        // The bounds come from the decor view, but alpha, visibility, tag and size come from its
        // rootView.
        windowDecorView.getGlobalVisibleRect(bounds)

        val rootView = windowDecorView.rootView
        val alpha = rootView.alpha
        val clipsBounds = rootView.clipToOutline
        val visible = rootView.visibility == View.VISIBLE
        val tag = rootView.tag?.toString().toString()
        val clazz = rootView.javaClass.name

        return ViewNode(
            bounds = bounds,
            clipsBounds = clipsBounds,
            alpha = alpha,
            isHidden = visible.not(),
            isTransparent = rootView.alpha == 0F,
            tag = tag,
            parent = null,
            clazz = clazz,
            width = rootView.width,
            height = rootView.height

        )


    }

    /**
     * This node is returned only while the keyboard handler reports a visible keyboard with a
     * known rect. It is marked hidden, and its size comes from that rect.
     */
    fun keyboardNode(): ViewNode? {

         val keyboard = keyboardHandler?:return null

         if(keyboard.isKeyboardVisible().not()) return null

         val kbounds = keyboard.getVisibleRect()?:return null

         val kBoundsNode = ViewNode(
            bounds = kbounds,
            clipsBounds = true,
            alpha = 1F,
            isHidden = true,
            isTransparent = false,
            tag = "keyboard",
            parent = null,
            clazz = "keyboard",
            width = kbounds.width(),
            height = kbounds.height()
        )

        return kBoundsNode
    }


    /**
     * Matching runs per hash over the given list only and removes direct children in place, not
     * deeper descendants.
     */
    open fun removeNodesByHash(childs: ArrayList<ViewNode>, hashes: ArrayList<String>) {
        hashes.forEach { hash ->
            val toRemove = ArrayList<ViewNode>()
            childs.forEach { node ->

                if (node.getHashValue() == hash) {

                    toRemove.add(node)
                }
            }

            childs.removeAll(toRemove)
        }
    }


    fun readTimerInterval(appApi: AppApi?): Long {

          // The value is read in seconds, and initialDelay is used whenever the api, config or
          // parameters are null or when getLong falls back to its default.
          return appApi?.getConfig()?.getParameters()?.getLong("viewabilityTrackingTimer", initialDelay ) ?: initialDelay
    }

    /**
     * This task runs on the executor thread and hands the captured tree to the block stored by
     * start.
     */
    inner class NodeTask(val node: ViewNode?):Runnable {

        override fun run() {
            block(node)
        }

    }


}
