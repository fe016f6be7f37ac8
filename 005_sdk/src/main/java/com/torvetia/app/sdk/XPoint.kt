/*
 * Marks an x coordinate where a span starts or ends, with its HeightSegment.
 */
package com.torvetia.app.sdk

data class XPoint(
    val x: Float,
    val isStart: Boolean,
    val height: HeightSegment
)
