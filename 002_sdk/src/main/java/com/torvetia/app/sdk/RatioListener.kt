/*
 * Receives visibility percentages together with the view they describe, if any.
 */
package com.torvetia.app.sdk

interface RatioListener {
    fun onRatioChanged(ratio: Int, targetView: NView?)
}
