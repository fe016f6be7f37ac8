/*
 * Holds a view's size and timing, printed as a bracketed list whose size is escaped-quoted text
 * such as \"320x480\".
 */
package com.torvetia.app.sdk

internal data class ViewTiming(
    val viewContainerNAVal: Int,
    var width: Int,
    var height: Int,
    var offset: Long,
    var timestamp: Long,
    var duration:Int
){
    override fun toString(): String {
        var delimited = "[\\\"${this.width}x${this.height}\\\",${this.offset},${this.timestamp},${this.duration}]"
        // If both dimensions equal viewContainerNAVal, that bare number replaces the size text.
        if (width == viewContainerNAVal && height == viewContainerNAVal) {
                delimited = "[${viewContainerNAVal},${this.offset},${this.timestamp},${this.duration}]"
        }
        return delimited
    }
}
