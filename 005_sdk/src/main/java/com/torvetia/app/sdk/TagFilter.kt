package com.torvetia.app.sdk

/**
 * A tag removed at one level is no longer searched for below that node.
 */
object TagFilter {
    /**
     * filter the view tree
     *
     * @param tags array list of tags
     * @param node node whose children are filtered
     */
    fun filterByTags(tags: ArrayList<String>, node: ViewNode) {
        // An empty tag list leaves the tree untouched and stops the recursion.
        if (tags.size > 0) {
            val childrenTagMatched = ArrayList<ViewNode>()
            val code = ArrayList(tags.filterNotNull())
            for (child in node.children) {
                // Matching children are collected first and removed after the loop, so
                // node.children is not modified while it is iterated.
                if (tags.contains(child.tag)) {
                    childrenTagMatched.add(child)
                    // Removes one occurrence, so a tag listed twice can match children at two
                    // levels.
                    code.remove(child.tag)
                }
            }

            node.removeChildren(childrenTagMatched)
            for (child in node.children)
            {
                // Each child gets its own copy, so removals in one subtree never affect its
                // siblings.
                val codeSub = ArrayList(code.filterNotNull())
                filterByTags(codeSub, child)
            }
        }
    }

}
