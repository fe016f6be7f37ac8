/*
 * Holds a y coordinate together with a flag marking it as a start.
 */
package com.torvetia.app.sdk

data class YPoint(
    val y: Float,
    val isStart: Boolean
)
