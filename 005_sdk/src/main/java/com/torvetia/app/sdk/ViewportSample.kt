/*
 * Holds one viewport-size sample and renders it as a bracketed list, writing the size as an
 * escaped, quoted WxH string.
 */
package com.torvetia.app.sdk

data class ViewportSample(val viewContainerNAVal: Int, var width: Int, var height: Int, var offset: Long, var timestamp: Long, var duration: Int) {
    override fun toString(): String {
        var viewportSampleString = "[\\\"${width}x${height}\\\",$offset,$timestamp,$duration]"
        // When both dimensions equal viewContainerNAVal, that number replaces the size string. For
        // example, with width and height both 7 and a value of 7, the output is
        // [7,offset,timestamp,duration].
        if (width == viewContainerNAVal && height == viewContainerNAVal){
            viewportSampleString = "[$viewContainerNAVal,$offset,$timestamp,$duration]"
        }
        return viewportSampleString
    }
}
