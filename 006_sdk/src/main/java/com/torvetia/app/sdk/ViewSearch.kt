package com.torvetia.app.sdk

import android.view.View
import android.view.ViewGroup

object ViewSearch {

    /**
     * Finds and returns the node that has the same tag as given
     * from specified view tree
     *
     * @param tag The tag that wish to find
     * @param root The root node of the view tree
     *
     * @return The node with the same tag as given
     */
    fun findNodeByTag(tag: String, root: NView): NView? {
        // The tag match ignores case.
        if (root.tag.equals(tag, true)) return root
        var result: NView? = null
        // Every child is searched and a later match overwrites an earlier one, so the last match
        // in child order wins.
        for (node in root.children) {
            val temp = findNodeByTag(tag, node)
            if (temp != null) {
                result = temp
            }
        }
        return result
    }

    /**
     * Finds and returns the view that has the same name as given
     * from specified view tree
     *
     * @param name The name that wish to find
     * @param root The root node of the view tree
     *
     * @return The view with the same name as given
     */
    fun findViewByName(name: String, root: View): View? {
        // Matches the view's simple class name, ignoring case, depth first; the first match found
        // is returned.
        if (root.javaClass.simpleName.equals(name, true)) return root
        for (childView in getChildViews(root)) {
            val descendant = findViewByName(name, childView)
            if (descendant != null) {
                return descendant
            }
        }
        return null
    }

    /**
     * Finds and returns a list of child views from the specified view
     *
     * @param parent The view to be searched
     *
     * @return The children views of parent
     */
    fun getChildViews(parent: View): List<View> {
        val result = mutableListOf<View>()
        if (parent is ViewGroup) {
            // The range includes childCount itself; getChildAt returns null for that index, and
            // the null check skips it.
            for (i in 0..parent.childCount) {
                val child = parent.getChildAt(i)
                if (child != null) {
                    result.add(child)
                }
            }
        }
        return result
    }
}
