/*
 * Stores an integer rectangle as origin and size, precomputing its area and Android Rect.
 */
package com.torvetia.app.sdk

import android.graphics.Rect

internal data class Frame(val x: Int, val y: Int, val width: Int, val height: Int) {
    val area = width * height
    /**
     * Right and bottom are origin plus size, so Frame(10, 20, 30, 40) yields Rect(10, 20, 40, 60).
     */
    val rect = Rect(x, y, x + width, y + height)

    constructor(rect: Rect): this(rect.left, rect.top, rect.width(), rect.height())

    companion object {
        val EMPTY = Frame(0, 0, 0, 0)
    }
}
