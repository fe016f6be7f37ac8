package com.torvetia.app.sdk

import android.graphics.Rect
import android.util.Log

internal object ViewVisibility {

    val tag = javaClass.simpleName

    /**
     * Test if targetViewFrame is offscreen (no longer visible on screen)
     *
     * @param targetViewFrame rect of screen to test against
     * @return true if targetViewFrame is offscreen
     */
    fun isOffscreen(targetViewFrame: Rect): Boolean {
        var isOffScreen = false
        if (!targetViewFrame.isEmpty) {
            val screenSize = ViewabilityTracker2.getScreenSize()
            // Offscreen means fully outside; a frame 100 wide at left -100 is off, at left -99 is
            // still on by one pixel.
            isOffScreen = targetViewFrame.left <= 0 - targetViewFrame.width() ||
                    targetViewFrame.left >= screenSize.first ||
                    targetViewFrame.top <= 0 - targetViewFrame.height() ||
                    targetViewFrame.top >= screenSize.second
        }
        return isOffScreen
    }

    /**
     * Gets the view visibility frame, the rectangle with the coordinates
     * of the clipped areas for the given [view] and [topRootView]
     *
     * @param view the view whose clipped rect is computed
     * @param topRootView the view at which the walk up the hierarchy stops
     */
    fun computeClippedRect(view: ViewNode, topRootView: ViewNode): Rect {
        var prevSubview = view
        // A copy of the frame is intersected as the walk climbs, so the returned value holds all
        // ancestor clipping and the node's own frame stays as it is.
        val runningRect = Rect(prevSubview.frame)
        var nextSubview: ViewNode? = prevSubview.parent
        // Stops on reaching topRootView or the tree root; topRootView's own flags and frame are
        // never applied.
        while (prevSubview != topRootView && nextSubview != null) {
            // A hidden or fully transparent view or ancestor makes the whole view invisible, shown
            // as an empty rect.
            if (prevSubview.hidden || nextSubview.hidden || prevSubview.alpha == 0f ||
                    nextSubview.alpha == 0f) {
                return Rect()
            }
            if (nextSubview.clipsToBounds) {
                // Only ancestors that clip to bounds narrow the rect; no overlap means nothing is
                // drawn.
                if (!runningRect.intersect(nextSubview.frame)) {
                    return Rect()
                }
            }
            prevSubview = nextSubview
            nextSubview = prevSubview.parent
        }
        return runningRect
    }

    /**
     * This method takes in the view we want to check occlusion and the view that is at the top of the hierarchy.
     * It collects all occluding frames into a new list.
     * @param view The view that we want to check occlusion
     * @param topRootView The view that is at the top of the hierarchy
     * @param targetViewFrame rect of screen to test against
     * @return ArrayList<Frame> for occluding frames
     */
    fun getOccludingFrames(view: ViewNode, topRootView: ViewNode,
                                             targetViewFrame: Rect): ArrayList<Frame>
    {
        val occludingRects = ArrayList<Frame>()
        collectSiblingFrames(topRootView, view, targetViewFrame, occludingRects)
        return occludingRects
    }

    /**
     * This method takes in a view and a superview. Then, it adds all occluding rects' of descendants
     * (not including [superView] or [targetView]).
     * @param superView The comparison superview. This is the view that we start from.
     * @param targetView The view we are currently checking.
     * @param targetViewFrame frame of target view
     * @param occludingRects The data structure used to contain the occluding frames.
     */
    fun collectChildFrames(superView: ViewNode, targetView: ViewNode,
                                      targetViewFrame: Rect, occludingRects: ArrayList<Frame>) {
        val subviews = superView.children
        for (subview in subviews) {
            collectFrames(subview, targetView, targetViewFrame, occludingRects)
        }
    }

    /**
     * This method takes in the view we want to check occlusion and the view that is at the top of the hierarchy.
     * It will add the frames of all later siblings of [targetView] and of its ancestors
     * that intersect with [targetViewFrame] to [occludingRects].
     *
     * @param rootView The view that is at the top of the hierarchy
     * @param targetView The view that we want to check for occlusion (not visible)
     * @param targetViewFrame frame of target view
     * @param occludingRects The ArrayList<Frame> to add the frames to
     */
    fun collectSiblingFrames(rootView: ViewNode, targetView: ViewNode,
                                        targetViewFrame: Rect, occludingRects: ArrayList<Frame>) {
        // Walks upward; at each level, siblings after the current view are drawn above it and may
        // cover it.
        var subview: ViewNode? = targetView
        var superview: ViewNode? = targetView.parent

        while (subview != null) {
            superview = subview.parent
            // Base Case
            if (superview == null) {
                return
            }
            val subviews = superview.children
            val targetViewIndex = subviews.indexOf(subview)
            // A child missing from its parent's list stops the walk, keeping frames found so far.
            if (targetViewIndex == -1) {
                Log.e(tag, "Error! Parent doesn't have current View as child!")
                return
            }
            // Only later siblings are taken; earlier ones are drawn beneath.
            for (i in targetViewIndex + 1 until subviews.size) {
                collectFrames(subviews[i], rootView, targetViewFrame, occludingRects)
            }
            subview = superview
        }
    }

    /**
     * This method takes in a view and a superview. Then, it adds all occluding rects (including subviews)
     * to the "occludingRects"
     *
     * @param view view to check against
     * @param superview superview
     * @param targetViewFrame frame of target view
     * @param occludingRects The data structure used to contain the occluding frames.
     */
    fun collectFrames(view: ViewNode, superview: ViewNode, targetViewFrame: Rect,
                                 occludingRects: ArrayList<Frame>) {
        val viewFrame = computeClippedRect(view, superview)
        // intersect both tests overlap and shrinks viewFrame to the overlapping part, so only the
        // covered region is stored.
        val rectAndViewIntersected = viewFrame.intersect(targetViewFrame)
        // Only non-empty overlaps are added, so zero-area frames never reach the sweep.
        if (rectAndViewIntersected && !viewFrame.isEmpty) {
            occludingRects.add(Frame(viewFrame))
        }
        // Children are still searched when the parent does not clip, since they may extend outside
        // its bounds and cover the target.
        if (rectAndViewIntersected || !view.clipsToBounds) {
            collectChildFrames(view, superview, targetViewFrame, occludingRects)
        }
    }

    /**
     * Returns the visible, non-occluded part of [view] as a fraction of its full area.
     */
    fun getVisibleFraction(view: ViewNode, topRootView: ViewNode): Float {
        var percentViewable = 0f
        val targetViewFrame = computeClippedRect(view, topRootView)
        if (!targetViewFrame.isEmpty && !isOffscreen(targetViewFrame)) {
            val occludingRects = getOccludingFrames(view, topRootView,
                targetViewFrame)
            // The denominator is the full unclipped size, so clipping and occlusion both lower the
            // result; a zero-size view gives a non-finite value.
            val originalAreaOfView = view.width * view.height
            var occludedArea = computeOccludedArea(occludingRects).toFloat()
            val intersectionArea = targetViewFrame.width() * targetViewFrame.height()
            // Example: 100x100 view fully on screen with a 50x100 sibling over it gives (10000 -
            // 5000) / 10000 = 0.5.
            val remainingArea = intersectionArea - occludedArea
            percentViewable = remainingArea / originalAreaOfView
        }
        return percentViewable
    }

    /**
     * Computes the area covered by the union of the given frames by sweeping over their
     * left and right edges. Returns 0 if the list is empty.
     *
     * @param frames array list of frames to calculate occluded area
     * @return float for the occluded area from the frames
     */
    fun computeOccludedArea(frames: ArrayList<Frame>): Float {
        // Overlapping frames are counted once because the union is measured, not the sum of areas.
        var occludedArea = 0f
        val xPoints = ArrayList<XPoint>()
        if (frames.size > 0) {
            for (rect in frames) {
                val leftEdge = XPoint(rect.x.toFloat(), true, HeightSegment(rect.y.toFloat(), rect.y.toFloat() + rect.height))
                val rightEdge = XPoint(rect.x.toFloat() + rect.width, false, HeightSegment(rect.y.toFloat(), rect.y.toFloat() + rect.height))
                xPoints.add(leftEdge)
                xPoints.add(rightEdge)
            }
        } else {
            return occludedArea
        }

        // Edges are processed left to right; each strip between two distinct x values is height
        // times width.
        xPoints.sortWith(EdgeComparator)



        val activeSegments = ArrayList<HeightSegment>()
        var prevEdge: XPoint? = null
        for (edge in xPoints) {
            // Equal x positions add no width, so all edges at one x are applied before the next
            // strip is measured.
            if (prevEdge != null && prevEdge.x != edge.x) {
                val ySegments = ArrayList<YPoint>()

                for (segment in activeSegments) {
                    ySegments.add(segment.topEdge)
                    ySegments.add(segment.bottomEdge)
                }

                ySegments.sortWith(SegmentComparator)

                var counter = 0
                var lastYPos: YPoint? = null
                var heightofActiveSegments = 0f
                for (yPoint in ySegments) {
                    // Height is counted only while at least one segment is open; two segments 0-10
                    // and 5-20 give 20, not 25.
                    if (counter > 0 && lastYPos != null) {
                        heightofActiveSegments += (yPoint.y - lastYPos.y)
                    }
                    lastYPos = yPoint
                    if (yPoint.isStart) counter++ else counter--
                }
                val width = edge.x - prevEdge.x
                occludedArea += heightofActiveSegments * width
                // At the last x no segments remain open, so the loop ends early.
                if (xPoints.last().x == edge.x) {
                    break
                }
            }
            prevEdge = edge
            if (edge.isStart) {
                activeSegments.add(edge.height)
            } else {
                // Removes by data-class equality, so one of two identical spans is dropped and the
                // other stays active.
                activeSegments.remove(edge.height)
            }
        }
        return occludedArea
    }

    /**
     * Orders edges by x only; edges at equal x keep their relative order.
     */
    private object EdgeComparator : Comparator<XPoint> {

        override fun compare(lhs: XPoint, rhs: XPoint): Int {
            return if (lhs.x > rhs.x) {
                1
            } else if (lhs.x < rhs.x) {
                -1
            } else 0
        }
    }

    private object SegmentComparator : Comparator<YPoint> {
        override fun compare(lhs: YPoint, rhs: YPoint): Int {
            return if (lhs.y > rhs.y) {
                1
            } else if (lhs.y < rhs.y) {
                -1
            } else if (lhs.isStart != rhs.isStart) {
                if (lhs.isStart) -1 else 1
            } else 0
        }
    }
}
