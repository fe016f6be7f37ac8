/*
 * Marks a y coordinate as the start or end of a span.
 */
package com.torvetia.app.sdk

data class YPoint(
    val y: Float,
    val isStart: Boolean
)
