package com.torvetia.app.sdk

/**
 * The TagPruner recursively prunes the child views of the specified view
 * whose tag value matches one of the given tags.
 */
object TagPruner {
    /**
     * @param tags to prune from the view
     * @param node view whose children are to be pruned
     */
    fun pruneChildrenByTags(tags: ArrayList<String?>, node: NView) {
        // if we have tags to look for
        if (tags.size > 0) {
            // keep a list of tags we delete as we recursively iterate
            val pruningCandidates: ArrayList<NView> = ArrayList<NView>()
            val currentPrunableTags: ArrayList<String?> = ArrayList<String?>()
            // Null tags are dropped here, yet the contains check below still uses the original
            // list, which may include null.
            currentPrunableTags.addAll(tags.filterNotNull())
            // grab this view's children;
            // note: we don't prune this view itself as it belongs to the caller of this operation
            val children: ArrayList<NView> = node.children
            // for all children of this view
            for (child: NView in children) {
                // check whether the child's tag is one we are looking for
                if (tags.contains(child.tag)) {
                    // add this to the pruning candidates list
                    pruningCandidates.add(child)
                    // stop looking for this tag further down
                    currentPrunableTags.remove(child.tag)
                }
            }
            // Removal happens after the scan so the child list is not modified while it is being
            // iterated.
            node.removeChildren(pruningCandidates)
            // iterate over this view's children
            for (child: NView in node.children) {
                // Recursion runs over the children that remain, with a fresh copy of the remaining
                // tags for each child.
                pruneChildrenByTags(ArrayList<String?>(currentPrunableTags.filterNotNull()), child)
            }
        }
    }
}
