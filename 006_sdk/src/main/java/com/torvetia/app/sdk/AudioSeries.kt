package com.torvetia.app.sdk

/**
 * Represents a segment
 */
internal data class AudioSeries(
    val flushDelimiter: String,  // Flush delimiter
    val volume: Int,        // Volume
    var offset: Long,       // Offset
    var timestamp: Long,    // Timestamp
    var duration: Int       // Duration
) {

    /**
     * @return Print a string representing the segment as [ volume, offset, timestamp, duration ],
     * with the flush delimiter in place of the duration when the duration is 5555
     */
    override fun toString(): String {
        // A duration of 5555 is shown as the flush delimiter instead of a number, so a segment
        // with that duration never prints its numeric duration.
        return if (duration == 5555)
            ("[" + volume + "," + offset + "," + timestamp + "," + flushDelimiter + "]")
        else ("[" + volume + "," + offset + "," + timestamp + "," + duration + "]")
    }
}
