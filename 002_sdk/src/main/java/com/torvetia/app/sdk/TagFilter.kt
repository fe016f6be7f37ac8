/*
 * Removes the children whose tag is in the list, then recurses into the kept children with the
 * matched tags dropped, so a matched tag is not searched for deeper; an empty list ends the
 * recursion.
 */
package com.torvetia.app.sdk

object TagFilter {
    fun filterByTags(tags: ArrayList<String>, node: NView) {
        if (tags.size > 0) {
            val viewsToRemove = arrayListOf<NView>()
            val remainingTags = arrayListOf<String>()
            remainingTags.addAll(tags.filterNotNull())

            for (child in node.children) {
                if (tags.contains(child.tag)) {
                    viewsToRemove.add(child)
                    remainingTags.remove(child.tag)
                }
            }

            node.removeChildren(viewsToRemove)
            for (child in node.children) {
                filterByTags(ArrayList<String>(remainingTags.filterNotNull()), child)
            }
        }
    }
}
