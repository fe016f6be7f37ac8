package com.torvetia.app.sdk

/**
 * toString prints four bracketed, comma-separated fields; a duration of exactly 5555 is replaced
 * by flushDelimiter in the last field.
 */
internal data class TimedChunk(val flushDelimiter: String, val volume: Int,
                                      var offset: Long, var timestamp: Long, var duration: Int) {
    // a duration of 5555 prints the flush delimiter in place of the duration
    override fun toString(): String =  if (duration == 5555)
                                "[$volume,$offset,$timestamp,$flushDelimiter]" else
                                "[$volume,$offset,$timestamp,$duration]"
}
