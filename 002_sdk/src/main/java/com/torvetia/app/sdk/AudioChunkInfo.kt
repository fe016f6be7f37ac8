/*
 * Holds an audio chunk's volume, offset, timestamp and duration; toString shows flushDelimiter
 * instead of duration when duration is 5555.
 */
package com.torvetia.app.sdk

data class AudioChunkInfo(val flushDelimiter: String, val volume: Int, var offset: Long, var timestamp: Long, var duration: Int) {
    override fun toString(): String {
        return when {
            duration == 5555 -> "[$volume,$offset,$timestamp,$flushDelimiter]"
            else -> "[$volume,$offset,$timestamp,$duration]"
        }
    }
}
