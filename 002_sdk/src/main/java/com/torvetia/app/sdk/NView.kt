package com.torvetia.app.sdk

import android.graphics.Rect

/**
 * Layout state of a view, kept as a node of a tree.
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
){
        var children = ArrayList<NView>()
        lateinit var hashValue: String
        /**
         * Adding a child already in the list (the same node, not an equal one) does nothing.
         * Otherwise this node becomes its parent.
         */
        fun addChild(child: NView) {
                if (children.none { it === child }) {
                        child.parent = this;
                        children.add(child);
                }
        }
        /**
         * Removing a node that is not a child does nothing. Otherwise its parent link is cleared.
         */
        fun removeChild(child: NView) {
                if (children.any { it === child }) {
                        child.parent =  null;
                        children.removeAll { it === child };
                }
        }
        /**
         * The parameter shadows the children property, so the loop walks a copy of the passed list
         * and removes each entry from this node, even when the list is this node's own children.
         */
        fun removeChildren( children: ArrayList<NView>) {
                for (child in children.toList()) {
                        removeChild(child);
                }
        }
}
