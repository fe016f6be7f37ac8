/*
 * An edge at an x position, flagged as span start or end, with a height.
 */
package com.torvetia.app.sdk

internal data class XPoint(val xPosition: Float, private val isStart: Boolean, val height: ViewSize) {
    fun getxPosition() : Float = xPosition
    fun isStartEdge() : Boolean = isStart
    fun getHeightValue() : ViewSize = height
}
