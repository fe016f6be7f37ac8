/*
 * Holds one exposure sample and prints it as a bracketed, comma-separated list.
 */
package com.torvetia.app.sdk

internal data class ExposureRecord(
    val flushDelimiter:String,
    var intersection:Int,
    var offset:Long,
    var timestamp:Long,
    var duration:Int
) {
    override fun toString(): String {
        // When duration is 5555, flushDelimiter takes the duration's last slot.
        return if (duration == 5555) {
            "[$intersection,$offset,$timestamp,$flushDelimiter]"
        } else {
            "[$intersection,$offset,$timestamp,$duration]"
        }
    }
}
