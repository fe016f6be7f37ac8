/*
 * Models one captured view as a mutable tree node, and keeps each child's parent link in step with
 * the parent's children list.
 */
package com.torvetia.app.sdk

import android.graphics.Rect

internal data class ViewNode(
    var frame: Rect,
    var clipsToBounds: Boolean,
    var alpha: Float,
    var hidden: Boolean,
    var clearBg: Boolean,
    var tag: String,
    var parent: ViewNode?,
    var name: String,
    var width: Int,
    var height: Int
) {
    var children = arrayListOf<ViewNode>()
    /**
     * hashValue must be assigned before it is read; otherwise lateinit throws.
     */
    lateinit var hashValue: String

    fun removeChild(child: ViewNode) {
        // contains relies on data-class equality over constructor properties, so a node with
        // identical fields counts as already present.
        if (this.children.contains(child)) {
            child.parent = null
            this.children.remove(child)
        }
    }
    fun removeChildren(children: ArrayList<ViewNode>) {
        for (child in children) removeChild(child)
    }
    fun addChild(child: ViewNode) {
        // Duplicate adds are ignored, leaving the parent link untouched.
        if (!this.children.contains(child)) {
            child.parent = this
            this.children.add(child)
        }
    }

    override fun toString(): String {
        // Printing the parent recurses up the chain to the root.
        return "NView(frame=$frame, clipsToBounds=$clipsToBounds, alpha=$alpha, hidden=$hidden, clearBg=$clearBg, tag=$tag, parent=$parent, name=$name, width=$width, height=$height)"
    }
}
