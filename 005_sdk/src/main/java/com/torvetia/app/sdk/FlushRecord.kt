/*
 * Holds one flush entry and renders it as a bracketed, comma-separated list: intersection, offset,
 * timestamp, then the duration or the delimiter.
 */
package com.torvetia.app.sdk

data class FlushRecord(val flushDelimiter: String, var intersection: Int, var offset: Long, var timestamp: Long, var duration: Int) {
    override fun toString(): String {
        var flushRecordString : String

        // When duration is exactly 5555, the delimiter string is written in the last slot instead
        // of the number.
        if (this.duration == 5555){
            flushRecordString = "[$intersection,$offset,$timestamp,$flushDelimiter]"
        } else {
            flushRecordString = "[$intersection,$offset,$timestamp,$duration]"
        }

        return flushRecordString
    }
}
