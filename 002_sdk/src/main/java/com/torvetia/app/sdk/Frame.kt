/*
 * An immutable integer rectangle with a precomputed area and an android Rect whose right is x plus
 * width and whose bottom is y plus height.
 */
package com.torvetia.app.sdk

import android.graphics.Rect

data class Frame(val x: Int, val y: Int, val width: Int, val height: Int) {
    constructor(rect: Rect) : this(rect.left, rect.top, rect.width(), rect.height())

    val area: Int = width * height
    val rect: Rect = Rect(x, y, x + width, y + height)

    companion object {
        val EMPTY = Frame(0, 0, 0, 0)
    }
}
