package com.torvetia.app.sdk

/**
 * Represents an impression event
 */
internal data class ImpressionEvent(
    val ratio: Int,
    val volume: Int,
    val timestamp: Long,
    val targetView:NView?,
    val viewContainerNAVal:Int
) {
    var frameWidth: Int=0            // Width from the tracker's view size
    var frameHeight: Int=0           // Height from the tracker's view size
    var screenWidth: Int=0           // Width of the device screen
    var screenHeight: Int=0          // Height of the device screen
    var targetWidth: Int=0           // Width of the targetView
    var targetHeight: Int=0   // Height of the targetView
   init {
       // Sizes are read once at construction, so later changes in the tracker do not alter this
       // event.
       val viewSize: Pair<Int, Int> = ViewabilityTracker2.viewSize

       frameWidth = viewSize.first
        frameHeight = viewSize.second
        val screenSize: Pair<Int, Int> = ViewabilityTracker2.screenSize
        screenWidth = screenSize.first
        screenHeight = screenSize.second
        // Without a target view, both target dimensions fall back to viewContainerNAVal.
        targetWidth = viewContainerNAVal
        targetHeight = viewContainerNAVal
        if (targetView!=null) {
            targetWidth = targetView.width
            targetHeight = targetView.height
        }
   }

    override fun toString(): String {
        return ("[" + ratio + ",  " + volume + ", " + timestamp + ", " + frameWidth + " x " + frameHeight + ", "
                + screenWidth + " x " + screenHeight + ", " + targetWidth + " x " + targetHeight + "]")
    }
}
