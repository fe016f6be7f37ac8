package com.torvetia.app.sdk

/**
 * For listening to changes in indexed children of a node
 */
internal interface IndexedNodeListener {
    /**
     * index and new child node
     */
    fun onChildChanged(index: Int, node: ViewNode?)
}
