package com.torvetia.app.sdk

/**
 * Implementations receive one call per visited node.
 */
interface NodeVisitor {
    /**
     * This method is called for each node that is being visited.
     * @param node The current node we are visiting
     */
    fun visit(node: ViewNode)
}
