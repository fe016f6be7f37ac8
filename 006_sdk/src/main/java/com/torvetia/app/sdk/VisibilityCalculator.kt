package com.torvetia.app.sdk

import android.graphics.Rect
import android.util.Log
import java.util.Collections

/**
 * Provides computation services for calculating visibility ratios based on given View hierarchies.
 */
internal object VisibilityCalculator {

     fun getTag() = TAG

    private val TAG: String = javaClass.simpleName

    /**
     * Walk from target view up to the root view, intersecting its frame by parents' visible area.
     */
   fun clippedFrame(view: NView, rootView: NView): Rect {

        var aView = view
        // Rect.intersect below mutates this rect in place, and the same rect is returned as the
        // clipped frame.
        val viewRect = aView.frame

        // Stops at rootView or at a view with no parent, so a view outside rootView is clipped
        // only by its own ancestors.
        while (aView != rootView && aView.parent != null) {
            val aParentView = aView.parent
            // A hidden or fully transparent view or ancestor anywhere on the path makes the whole
            // frame count as empty.
            if (aParentView != null && !aView.hidden && !aParentView.hidden && aView.alpha != 0f && aParentView.alpha != 0f) {
                // Check if we need to intersect the frame w/parent
                if (aParentView.clipsToBounds) {
                    // Check to see if they intersect
                    if (!viewRect.intersect(aParentView.frame)) {
                        // Intersection is performed on viewRect in-place, no need to reassign.
                        return Rect()
                    }
                }
                aView = aParentView
            } else {
                // Also reached when the parent is null, though the loop condition already excludes
                // that.
                return Rect()
            }
        }
        return viewRect
    }

    /**
     * Calculate any occlusions of the target view.
     * Any view that could obstruct the target view are determined, and intersections are returned.
     */
   fun collectOccluders(view: NView, rootView: NView, targetViewFrame: Rect): ArrayList<ClippedRect> {
        val occluders = ArrayList<ClippedRect>()

        collectSiblingOccluders(rootView, view, targetViewFrame, occluders)

        return occluders
    }

    /**
     * Add all children of a given view as potential occluders.
     */
    fun collectChildOccluders(view: NView, targetView: NView, targetViewFrame: Rect, intoArray: ArrayList<ClippedRect>) {
        for (childView in view.children) {
            collectOccluder(childView, targetView, targetViewFrame, intoArray)
        }
    }
    /**
     * Starting at the target view and walking up the hierarchy, gather any sibling views that could occlude the target view.
     */
    fun collectSiblingOccluders(rootView: NView, targetView: NView, targetViewFrame: Rect,
                                                intoArray: ArrayList<ClippedRect>) {
        var aView: NView? = targetView
        while (aView != null) {
            // Check all siblings that are "after" in the hierarchy to see if they overlap with targetViewFrame.
            val parentsView = aView.parent ?: break
            val siblingViews = parentsView.children
            // indexOf relies on equality of NView; -1 means the hierarchy is inconsistent and
            // collection stops with whatever was gathered so far.
            val position = siblingViews.indexOf(aView)

            if (position == -1) {
                Log.e(TAG, "Error! Parent doesn't have current View as child!")
                return
            }
            // Only siblings after this view are taken, treating later children as drawn on top of
            // it.
            for (i in position + 1 until siblingViews.size) {
                // Add sibling + children
                collectOccluder(siblingViews[i], rootView, targetViewFrame, intoArray)
            }
            // Next level up
            aView = parentsView
        }
    }


    /**
     * Collects occluders based on the view provided.
     *
     *
     * This method adds the view to the list of occluders if it overlaps with the target view. It also checks the children of the view for potential occlusions.
     * Additionally, if the view does not clip to its bounds,it recursively collects occluders from its children.
     *
     * @param view                        The current view being evaluated for occlusion.
     * @param rootView                    The root view serving as the coordinate space for clipping calculations.
     * @param targetFrame                 The frame of the target view for which occluders are being collected.
     * @param intoArray                   The list to which occluders are added.
     */
    fun collectOccluder(view: NView, rootView: NView, targetFrame: Rect, intoArray: ArrayList<ClippedRect>) {

        val viewFrame = clippedFrame(view, rootView)
        // Rect.intersect shrinks viewFrame in place to the overlap with the target, so the
        // rectangle stored below covers only the part over the target.
        val mightOcclude = viewFrame.intersect(targetFrame)
        if (mightOcclude) {
            if (!viewFrame.isEmpty) {
                // For a degenerate rect, we could ditch it here b/c the height or width is empty.
                // We don't have to bother calculating any occlusions as they are empty, but this has no effect on the final ratio.
                intoArray.add(ClippedRect(viewFrame))
            }
        }

        // Children can still occlude even if parent is empty(?!)
        // Iff the frame was clipped by view, we can safely ignore child views (regardless of mightOcclude/viewFrame.isEmpty)
        if (mightOcclude || !view.clipsToBounds) {
            collectChildOccluders(view, rootView, targetFrame, intoArray)
        }
    }

    /**
     * Compute a percentage of visibility for a given targetView and its container view.
     * Any view that intersects the targetView bounds is potentially an occluder, and will reduce visibility.
     *
     */
    fun computeVisibleFraction(view: NView, rootView: NView): Float {
        // Frame of the view clipped by its ancestors
        val viewFrame = clippedFrame(view, rootView)
        if (viewFrame.isEmpty || isOffScreen(viewFrame)) {
            // viewFrame is empty when targetView is clipped by an ancestor to be an empty rectangle.
            return 0f
        }

        // Get percentage of targetView's frame not overlapped by other views (assumed rootview intersection test)
        // This provides of visible fraction of targetView in respect to rootView.bounds
        val occluders = collectOccluders(view, rootView, viewFrame)
        // Int product, so a zero-sized view makes the Float division below yield infinity or NaN
        // rather than throwing.
        val originalArea = view.width * view.height
        val overlap = calculateOverlapArea(occluders)

        // Occluded area is subtracted from the clipped area but divided by the unclipped size, so
        // clipping also lowers the result. Example: 100x100 view clipped to 100x50 with 1000
        // occluded gives (5000-1000)/10000 = 0.4.
        return (viewFrame.width() * viewFrame.height() - overlap) / originalArea
    }

    /**
     * Determines whether the target view frame is off-screen based on the current screen size.
     * The view is considered off-screen if it lies entirely to the left of, to the right of,
     * above or below the screen boundaries.
     *
     * @param targetViewFrame              The frame of the target view to be evaluated.
     */
    fun isOffScreen(targetViewFrame: Rect): Boolean {
        // An empty frame is never reported as off-screen here.
        if (!targetViewFrame.isEmpty) {
            val screenSize = ViewabilityTracker2.screenSize
            // A frame counts as off-screen when its left edge is at or beyond minus its width, or
            // it starts at or past the screen size; e.g. width 50 at left -50 is off, at left -49
            // it is on.
            if (targetViewFrame.left <= 0 - targetViewFrame.width()
                || targetViewFrame.left >= screenSize.first
                || targetViewFrame.top <= 0 - targetViewFrame.height()
                || targetViewFrame.top >= screenSize.second
            ) {
                return true
            }
        }
        return false
    }


    /**
     * From a set of rectangles, calculate the total area they cover, counting overlapping parts once.
     *
     * Algorithm:
     * First, add the left and right edge of each rectangle into a collection.
     * Second, sort collection from left to right to facilitate a sweeplining algorithm.
     * Third, sweep from left to right increasing xPosition keeping track of what rectangle vertical
     * edges are being hit to find segments of rectangles at a given xPosition.
     *
     * @return the area covered by the given rectangles.
     */
    fun calculateOverlapArea(frames: ArrayList<ClippedRect>): Float {
        var totalArea = 0f
        // Consolidate all edges into a list, and sort left-to-right
        val edges = ArrayList<XPoint>()
        if (frames.size > 0) {
            for (r in frames) {
                edges.add(
                    XPoint(
                        r.left.toFloat(),
                        true,
                        ViewSize(r.top.toFloat(), r.top.toFloat() + r.height)
                    )
                )
                edges.add(
                    XPoint(
                        r.left.toFloat() + r.width,
                        false,
                        ViewSize(r.top.toFloat(), r.top.toFloat() + r.height)
                    )
                )
            }
            Collections.sort(edges) { o1, o2 -> compareEdges(o1, o2) }

            // from left-to-right, sweeplining up and down
            val active = ArrayList<ViewSize>()

            var lastEdge: XPoint? = null
            for (edge in edges) {
                // Area is added only once x advances, using the segments active between the
                // previous and current x, so edges sharing an x add nothing between them.
                if (lastEdge != null && lastEdge.xPosition != edge.xPosition) {
                    // Sweep the y-axis
                    var currentHeight = 0
                    var areaForX = 0f

                    // By sorting endpoints, we can go sequentially through the list and increment areaForX for each endpoint gap
                    // when we have 1+ items on the y-axis.
                    val endpoints = ArrayList<SweepPoint>()
                    for (segment in active) {
                        endpoints.add(segment.start)
                        endpoints.add(segment.end)
                    }
                    Collections.sort(endpoints) { o1, o2 -> compareSweepPoints(o1, o2) }

                    // No endpoints if no segments
                    var lastPoint: SweepPoint? = null
                    for (point in endpoints) {
                        // Height counts open segments; a gap is added only while at least one
                        // covers it, so overlaps in y count once.
                        if (currentHeight > 0) {
                            // We measure from last point to current to see if we have any segments encountered
                            // between the 2 points. Exception for the first point we encounter where there was no last point.
                            areaForX += lastPoint?.let { point.position - it.position } ?: 0f
                        }

                        if (point.isStart) {
                            currentHeight++
                        } else {
                            currentHeight--
                        }
                        lastPoint = point
                    }
                    val deltaX = edge.xPosition - lastEdge.xPosition
                    totalArea += areaForX * deltaX


                    // Returns after the first strip that reaches the greatest x, skipping the
                    // remaining edges at that position, which can only close segments.
                    if (edges.last().xPosition == edge.xPosition) {
                        // we are on last one just get out
                        return totalArea
                    }
                }
                lastEdge = edge
                if (edge.isStartEdge()) {
                    active.add(edge.height)
                } else {
                    // end edge
                    active.remove(edge.height)
                }
            }
        }
        return totalArea
    }

    private fun compareEdges(o1: XPoint, o2: XPoint): Int {
        // Sort the end-points of the rectangles in ascending order of x-position
        return if (o1.xPosition > o2.xPosition) {
            1
        } else if (o1.xPosition < o2.xPosition) {
            -1
        } else 0
    }

    private fun compareSweepPoints(o1: SweepPoint, o2: SweepPoint): Int {
        // Sort the sweep points in ascending order of position
        return if (o1.position > o2.position) {
            1
        } else if (o1.position < o2.position) {
            -1
        } else {
            // At equal positions, a start point and an end point always compare as less
            if (o1.isStart != o2.isStart) {
                -1
            } else
                0
        }
    }
}
