/*
 * Searches ViewNode trees by tag and Android view hierarchies by simple class name, both
 * case-insensitively and by recursion.
 */
package com.torvetia.app.sdk

import android.view.View
import android.view.ViewGroup

object ViewFinder {

    fun findNodeByTag(tag: String, node: ViewNode): ViewNode? {
        var viewNode: ViewNode? = null
        if (node.tag.equals(tag, ignoreCase = true)) {
            viewNode = node
        } else {
            // The loop never stops early, so a later matching subtree overwrites an earlier one:
            // the last match in child order wins.
            for (subNode in node.children) {
                val foundNode = findNodeByTag(tag, subNode)
                if (foundNode != null) viewNode = foundNode
            }
        }
        return viewNode
    }

    fun findViewByClassName(name: String, node: View): View? {
        if (node.javaClass.simpleName.equals(name, ignoreCase = true)) return node
        // Depth-first pre-order search that returns the first match, checking each view before its
        // descendants.
        for (subView in getChildViews(node)) {
            val foundView = findViewByClassName(name, subView)
            if (foundView != null) return foundView
        }
        return null
    }

    /**
     * Any view that is not a ViewGroup yields an empty list.
     */
    fun getChildViews(view: View): List<View> {
        val childViews =  ArrayList<View>()
        if (view is ViewGroup) {
            val viewCount = view.childCount
            for (index in 0..viewCount) {
                val nextChild: View? = view.getChildAt(index)
                if (nextChild != null) childViews.add(nextChild)
            }
        }
        return childViews;
    }
}
