/*
 * Holds an x coordinate, a start flag and its height segment.
 */
package com.torvetia.app.sdk

data class XPoint(
    val x: Float,
    val isStart: Boolean,
    val height: HeightSegment
)
