package com.torvetia.app.sdk

/**
 * One edge of a view's horizontal span: its x position, whether it opens or closes the span, and
 * the height it carries.
 */
internal data class XPoint(private val x: Float, private val isStart: Boolean, private val height: ViewSize) {
    fun getxPosition() : Float = x
    fun isStartEdge() : Boolean = isStart
    fun getHeightValue() : ViewSize = height
}
