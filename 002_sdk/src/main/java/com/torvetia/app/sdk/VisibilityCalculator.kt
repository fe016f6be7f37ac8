/*
 * Estimates what fraction of a view is on screen and not covered. getVisibleRatio clips the view's
 * frame through its ancestors and rejects empty or off-screen results. It then gathers the frames
 * of later siblings of the view and of each ancestor, with their descendants, each cut to the
 * clipped frame. Finally it subtracts the union area of those frames, which an x sweep computes.
 * The collect methods all append to one shared list.
 */
package com.torvetia.app.sdk

import android.graphics.Rect
import android.util.Log

object VisibilityCalculator {
    val tag: String = this.javaClass.simpleName

    /**
     * Orders sweep events by x only, so events that share an x keep their input order under the
     * stable list sort.
     */
    private fun compareEvents(o1: XPoint, o2: XPoint): Int = when {
        o1.x > o2.x -> 1
        o1.x < o2.x -> -1
        else -> 0
    }

    private fun compareSweepPoints(o1: YPoint, o2: YPoint): Int = when {
        o1.y > o2.y -> 1
        o1.y < o2.y -> -1
        // At the same y a start edge sorts before an end edge.
        o1.isStart != o2.isStart -> if (o1.isStart) -1 else 1
        else -> 0
    }

    /**
     * Walks from the view up to rootView and returns an empty Rect if any step or its parent is
     * hidden or fully transparent, or if a clipping parent does not overlap; otherwise intersect
     * shrinks the frame to each clipping parent.
     */
    fun getClippedFrame(view: NView, rootView: NView): Rect {
        var current = view
        val frame = current.frame

        while (current != rootView && current.parent != null) {
            if (current.parent == null || current.hidden || current.parent.hidden ||
                current.alpha == 0.0f || current.parent.alpha == 0.0f) {
                return Rect();
            }
            if (current.parent == null) {
                break;
            }
            if (current.parent.clipsToBounds && !frame.intersect(current.parent.frame)) {
                return Rect()
            }
            current = current.parent
        }

        return frame
    }

    fun collectOccludingFrames(view: NView, rootView: NView, targetViewFrame: Rect): ArrayList<Frame> {
        val list = arrayListOf<Frame>()

        collectLaterSiblingFrames(rootView, view, targetViewFrame, list)

        return list
    }

    fun collectChildFrames(view: NView, targetView: NView, targetViewFrame: Rect, intoArray: ArrayList<Frame>) {
        for (child in view.children) {
            collectVisibleFrames(child, targetView, targetViewFrame, intoArray)
        }
    }

    /**
     * Climbs from the target to the top, and at each level sends every sibling after the current
     * view, with its subtree, to collectVisibleFrames.
     */
    fun collectLaterSiblingFrames(rootView: NView, targetView: NView, targetViewFrame: Rect, intoArray: ArrayList<Frame>) {
        var targetView: NView? = targetView

        while (true) {
            if (targetView == null) {
                return
            }
            val parent: NView? = targetView.parent ?: return

            val nextSiblingIndex = parent!!.children.indexOfFirst { it === targetView } + 1
            // The search by identity returned -1, so the parent does not list this view and the
            // walk ends with an error log.
            if (nextSiblingIndex == 0) break

            for (i in nextSiblingIndex until parent.children.size) {
                collectVisibleFrames(parent.children[i], rootView, targetViewFrame, intoArray)
            }

            targetView = parent
        }

        Log.e(tag, "Error! Parent doesn't have current View as child!")
    }

    /**
     * Adds the part of the view's clipped frame that overlaps targetFrame, then descends into the
     * children if it overlapped or if the view does not clip them.
     */
    fun collectVisibleFrames(view: NView, rootView: NView, targetFrame: Rect, intoArray: ArrayList<Frame>) {
        val frame = getClippedFrame(view, rootView)
        val intersect = frame.intersect(targetFrame)

        if (intersect && !frame.isEmpty) {
            intoArray.add(Frame(frame))
        }

        if (intersect || !view.clipsToBounds) {
            collectChildFrames(view, rootView, targetFrame, intoArray)
        }
    }

    /**
     * Divides by the full view area, not the clipped area: a 100x100 view clipped to 100x50 with
     * 1000 covered gives (5000 - 1000) / 10000 = 0.4.
     */
    fun getVisibleRatio(view: NView, rootView: NView): Float {
        val frame = getClippedFrame(view, rootView)

        if (frame.isEmpty) {
            return 0.0f
        }

        if (isOffScreen(frame)) {
            return 0.0f
        }

        val occludingFrames = collectOccludingFrames(view, rootView, frame)
        val area = (view.width * view.height).toFloat()
        val unionArea = computeUnionArea(occludingFrames)

        return (frame.width() * frame.height() - unionArea) / area
    }

    fun isOffScreen(targetViewFrame: Rect): Boolean {
        // An empty frame is not treated as off screen; getVisibleRatio has already returned 0 for
        // it.
        if (targetViewFrame.isEmpty) return false

        val displaySize = ViewabilityTracker2.displaySize
        // Off screen means lying entirely past an edge: a left of -100 with a width of 100 gives
        // -100 <= -100.
        return (targetViewFrame.left <= -targetViewFrame.width() || targetViewFrame.left >= displaySize.first
                || targetViewFrame.top <= -targetViewFrame.height() || targetViewFrame.top >= displaySize.second)
    }

    /**
     * Sweeps vertical lines from left to right; between consecutive event x values, the covered
     * height of the active segments times the gap adds to the area. Frames (0,0,10,10) and
     * (5,0,10,10) give three strips of 10*5, which makes 150, the area of their union.
     */
    fun computeUnionArea(frames: ArrayList<Frame>): Float {
        var sweepLineWidth = 0.0f
        var previousXPoint: XPoint? = null
        val points = arrayListOf<XPoint>()

        if (frames.size > 0) {
            for (frame in frames) {
                points.add(XPoint(frame.x.toFloat(), true, HeightSegment(frame.y.toFloat(), ((frame.y + frame.height).toFloat()))))
                points.add(XPoint((frame.x + frame.width).toFloat(), false, HeightSegment(frame.y.toFloat(), ((frame.y + frame.height).toFloat()))))
            }

            points.sortWith { o1, o2 -> compareEvents(o1, o2) }

            val heightSegments = arrayListOf<HeightSegment>()
            var unionArea = 0.0f

            for (currentXPoint in points) {
                val xPoint = previousXPoint
                // An event at the same x as the previous one only changes the active set and adds
                // no area.
                if (xPoint == null || xPoint.x == currentXPoint.x) {
                    if (currentXPoint.isStart) {
                        heightSegments.add(currentXPoint.height)
                    } else {
                        heightSegments.remove(currentXPoint.height)
                    }
                } else {

                    val sweepLine = arrayListOf<YPoint>()
                    for (heightSegment in heightSegments) {
                        sweepLine.add(heightSegment.topEdge)
                        sweepLine.add(heightSegment.bottomEdge)
                    }
                    sweepLine.sortWith { o1, o2 -> compareSweepPoints(o1, o2) }
                    // unionArea here is the covered length along y for this strip, recomputed from
                    // scratch each time.
                    unionArea = 0.0f
                    var coverCount = 0
                    var previousSweepPoint: YPoint? = null
                    for (sweepPoint in sweepLine) {
                        // Covered length grows only while at least one segment is open, so
                        // overlapping segments count once.
                        if (coverCount > 0 && previousSweepPoint != null) {
                            unionArea += sweepPoint.y - previousSweepPoint.y
                        }
                        if (sweepPoint.isStart) {
                            coverCount += 1
                        } else {
                            coverCount -= 1
                        }
                        previousSweepPoint = sweepPoint
                    }

                    sweepLineWidth += unionArea * (currentXPoint.x - xPoint.x)

                    // Once the last x is reached, no strip remains to the right, so the result is
                    // returned.
                    if (points.last().x == currentXPoint.x) {
                        return sweepLineWidth;
                    }

                    if (currentXPoint.isStart) {
                        heightSegments.add(currentXPoint.height)
                    } else {
                        heightSegments.remove(currentXPoint.height)
                    }
                }
                previousXPoint = currentXPoint
            }

            return sweepLineWidth
        } else {
            return 0.0f
        }
    }
}
