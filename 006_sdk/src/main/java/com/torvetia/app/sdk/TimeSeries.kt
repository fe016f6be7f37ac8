package com.torvetia.app.sdk

/**
 * Segment entry with its flush delimiter, intersection, offset, timestamp and duration
 */
data class TimeSeries(
    /**
     * The flush delimiter
     */
    val flushDelimiter: String,
    /**
     * The intersection
     */
    var intersection: Int,
    /**
     * The offset
     */
    var offset: Long,
    /**
     * The timestamp
     */
    var timestamp: Long,
    /**
     * The duration
     */
    var duration: Int
) {
    /**
     * Overrides the toString method of TimeSeries.
     * A duration of 5555 is printed as the flush delimiter instead.
     *
     * @return the formatted string version of a segment object
     */
    override fun toString(): String {
        // A duration of 5555 marks a flush entry, e.g. Segment("F", 1, 20, 300, 5555) prints
        // [1,20,300,F], while duration 7 prints [1,20,300,7].
        if (duration == 5555) {
            // Same four-field layout as the normal form, with the flush delimiter in the last slot
            // instead of the number.
            return "[$intersection,$offset,$timestamp,$flushDelimiter]"
        }
        // Every other duration, including 0 or a negative value, is printed as the number, so
        // flushDelimiter shows up only for 5555.
        return "[$intersection,$offset,$timestamp,$duration]"
    }
}
