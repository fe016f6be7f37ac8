package com.torvetia.app.sdk

import android.view.View
import android.view.ViewGroup

object ViewFinder {

    /**
     * Given a root node of an [NView] tree,
     * find a node whose tag matches [tag], ignoring case
     */
    fun findNodeByTag(tag: String, rootView: NView): NView? {
        var foundView: NView? = null
        if (!rootView.tag.equals(tag,true)) {
            // The search does not stop at the first hit, so a match in a later child subtree
            // replaces an earlier one.
            rootView.children.forEach({
                val possibleView = findNodeByTag(tag, it)
                if (possibleView!=null) {
                    foundView = possibleView
                }
            })
        } else {
            return rootView
        }
        return foundView
    }

    /**
     * Given a root view in the actual UI,
     * find a view whose class simple name matches [name], ignoring case
     */
    fun findViewByName(name:String, rootView: View): View? {
        var foundView: View? = null
        // The search is depth-first, and the first matching view found is returned.
        if (!rootView.javaClass.simpleName.equals(name,true)) {
            for (child in getChildViews(rootView)) {
                val possibleView = findViewByName(name, child)
                if (possibleView!=null) {
                    foundView = possibleView
                    break
                }
            }
        } else {
            foundView = rootView
        }
        return foundView
    }

    /**
     * A view that is not a ViewGroup yields an empty list.
     */
    fun getChildViews(view:View): MutableList<View> {
        val viewList = mutableListOf<View>()
        // see if we have any children
        if (view is ViewGroup) {
            // getChildAt returns null past the last child
            val rangeEnd = view.getChildCount()
            if (rangeEnd >= 0) {
                // The range includes the child count, one past the last index. The null check
                // drops that extra position.
                for (i in 0..rangeEnd) {
                    val child = view.getChildAt(i)
                    if (child != null) {
                        viewList.add(child)
                    }
                }
            }
        }
        return viewList
    }

}
