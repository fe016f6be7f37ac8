/*
 * Runnable that forwards each timer tick to the tracker's viewability check.
 */
package com.torvetia.app.sdk

internal class ViewabilityTick(private val tracker: ViewabilityTracker) :Runnable {
    override fun run() {

        tracker.checkViewability()
    }
}
