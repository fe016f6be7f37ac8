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
         * Adding a child already in the list does nothing. Otherwise this node becomes its parent.
         */
        fun addChild(child: NView) {
                if (!children.contains(child)) {
                        child.parent = this;
                        children.add(child);
                }
        }
        /**
         * Removing a node that is not a child does nothing. Otherwise its parent link is cleared.
         */
        fun removeChild(child: NView) {
                if (children.contains(child)) {
                        child.parent =  null;
                        children.remove(child);
                }
        }
        /**
         * The parameter shadows the children property, so the loop walks the passed list and
         * removes each entry from this node.
         */
        fun removeChildren( children: ArrayList<NView>) {
                for (child in children) {
                        removeChild(child);
                }
        }
}
