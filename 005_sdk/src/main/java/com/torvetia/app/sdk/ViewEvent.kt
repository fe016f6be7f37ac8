/*
 * Captures an event's level, order and timestamp, plus the tracker-reported sizes and the view's
 * size taken once at construction.
 */
package com.torvetia.app.sdk

internal data class ViewEvent(val level: Int, val order: Int, val timestamp: Long, val view: ViewNode?) {

    /**
     * Declared in the body, so the data-class equals, hashCode and copy ignore these fields.
     */
    var screenWidth: Int = 0
    var screenHeight: Int = 0
    var windowWidth: Int = 0
    var windowHeight: Int = 0
    var viewWidth: Int = 0
    var viewHeight: Int = 0

    init {
        // The screen fields take getViewSize() values, while the window fields take
        // getScreenSize() values.
        val viewSize = ViewabilityTracker2.getViewSize()
        screenWidth = viewSize.first
        screenHeight = viewSize.second
        val screenSize = ViewabilityTracker2.getScreenSize()
        windowWidth = screenSize.first
        windowHeight = screenSize.second
        // A null view leaves both view dimensions at 0.
        if (null != view) {
            viewWidth = view.width
            viewHeight = view.height
        }
    }

    override fun toString(): String =
        "[$level,  $order, $timestamp, $screenWidth x $screenHeight, $windowWidth x $windowHeight, $viewWidth x $viewHeight]"
}
