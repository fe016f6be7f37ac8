package com.torvetia.app.sdk

/**
 * A vertical segment given by its top and bottom,
 * with a sweep point for each edge.
 */
internal data class HeightSegment(val top: Float, val bottom: Float) {
    /**
     * The top edge is flagged true and the bottom edge false.
     */
    val topEdge = YPoint(top,true)
    val  bottomEdge = YPoint(bottom,false)

}
