/*
 * Vertical span whose top and bottom become start and end YPoints for the occluded-area sweep.
 */
package com.torvetia.app.sdk

internal data class HeightSegment(val top: Float, val bottom: Float) {
    val topEdge = YPoint(top, true)
    val bottomEdge = YPoint(bottom, false)
}
