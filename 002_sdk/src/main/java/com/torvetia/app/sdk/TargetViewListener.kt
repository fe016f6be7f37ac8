/*
 * A callback interface that receives an NView through its single method, onTargetView.
 */
package com.torvetia.app.sdk

interface TargetViewListener {
    fun onTargetView(targetView: NView)
}
