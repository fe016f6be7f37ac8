/*
 * Records a ratio, volume and timestamp together with root, display and target view sizes, which
 * are read once when the sample is built; toString prints them all in one bracketed line.
 */
package com.torvetia.app.sdk

data class ExposureSample(val ratio: Int, val volume: Int, val timestamp: Long, val targetView: NView?, val viewContainerNA: Int) {
    var rootWidth: Int
    var rootHeight: Int
    var screenWidth: Int
    var screenHeight: Int
    var targetWidth: Int
    var targetHeight: Int

    init {
        var decorView = ViewabilityTracker2.decorViewSize
        rootWidth = decorView.first
        rootHeight = decorView.second

        decorView = ViewabilityTracker2.displaySize
        screenWidth = decorView.first
        screenHeight = decorView.second

        // Without a target view, both target dimensions keep the viewContainerNA value.
        targetWidth = viewContainerNA
        targetHeight = viewContainerNA

        targetView?.run {
            targetWidth = this.width
            targetHeight = this.height
        }
    }

    override fun toString(): String {
        return "[$ratio,  $volume, $timestamp, $rootWidth x $rootHeight, $screenWidth x $screenHeight, $targetWidth x $targetHeight]"
    }
}
