/*
 * Callback pair that implementers receive on start and on stop.
 */
package com.torvetia.app.sdk

interface Notifier {
    fun onStart()
    fun onStop()
}
