/*
 * Keeps a mutable tree of view nodes, where adding a child sets its parent back-pointer and
 * removing it clears that pointer, so parent and children stay in step.
 */
package com.torvetia.app.sdk

import android.graphics.Rect

/**
 * NView
 * Node of a view tree, holding its frame, display flags and children
 */
data class NView(
    var frame: Rect,
    var clipsToBounds: Boolean,
    var alpha: Float,
    var hidden: Boolean,
    var clearBg: Boolean,
    var tag: String,
    var parent: NView?,
    var name: String,
    var width: Int,
    var height: Int
) {
    var children: ArrayList<NView> = ArrayList()
    lateinit var hashValue: String

    fun addChild(node: NView) {
        // contains uses data-class equality on the constructor fields, so an equal node counts as
        // already present and is skipped.
        if (!children.contains(node)) {
            node.parent = this
            children.add(node)
        }
    }

    fun removeChild(node: NView) {
        if (this.children.contains(node)) {
            this.children.remove(node)
            node.parent = null
        }
    }

    fun removeChildren(nodes: ArrayList<NView?>) {
        for (i in nodes.indices) {
            removeChild(nodes[i]!!)
        }
    }
}
