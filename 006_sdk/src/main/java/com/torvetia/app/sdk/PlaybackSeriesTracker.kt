/*
 * Turns playback state into five parallel series (visible ratio, audio volume, frame size, screen
 * size and target view size) and condenses them into segments on demand. recordInfo and the player
 * callbacks in onPlaybackEvent append raw entries through recordEvent, where an entry's duration
 * field holds either defaultDuration or a negative marker for pause, forward or rewind. The
 * build*Snapshot methods later filter those entries up to a timestamp and walk them as a small
 * state machine that opens, extends and closes segments. Each builder stores its last entry in the
 * matching last* field so the next snapshot can continue from it. The time and audio builders
 * first splice in changes read from the app's entry buffer, and the size builders merge repeated
 * sizes; removeExpired trims old raw entries and clearLastItems drops the carried state.
 */
package com.torvetia.app.sdk

// Tracks playback transitions and keeps time, audio and size series per session.
class PlaybackSeriesTracker(
    val appApi: AppApi?,
    val processorType: Int
) : PlaybackEventListener, LifecycleListener {

    /**
     * Entries whose offset equals this value are skipped by every snapshot builder.
     */
    val unsetTimeStamp: Long = -1L
    /**
     * Duration stored on ordinary entries and on the zero-length points and segments the builders
     * emit; nothing in this class reassigns it, so it stays 0, which mapEventType maps to -1.
     */
    var defaultDuration: Int = 0
        private set
    /**
     * Negative values stored in place of a duration so the builders can tell event entries from
     * ordinary ones, which carry defaultDuration.
     */
    val pauseEvent: Int = -100
    val forwardEvent: Int = -200
    val rewindEvent: Int = -300

    enum class SeriesType {
        AudioSeries, TimeSeries, DeviceSizeSeries, ViewPortSeries, ViewSeries
    }

    /**
     * Raw entries: each recordEvent call appends one entry to every list with the same offset,
     * timestamp and duration, and removeExpired trims all lists by the same timestamp rule, so
     * while only this class changes them, entry i of one list comes from the same call as entry i
     * of another.
     */
    var timeSeries = ArrayList<TimeSeries>()
    var audioSeries = ArrayList<AudioSeries>()
    var deviceSizeSeries = ArrayList<SizeSeries>()
    var viewPortSeries = ArrayList<SizeSeries>()
    var viewSeries = ArrayList<SizeSeries>()

    /**
     * Last built entry of each series from the previous snapshot; while set, the next snapshot can
     * start its first segment at this entry's offset. Each builder clears its field once used and
     * sets it again at the end.
     */
    var lastTimeSeries: TimeSeries? = null
    var lastAudioSeries: AudioSeries? = null
    var lastDeviceSizeSeries: SizeSeries? = null
    var lastViewPortSeries: SizeSeries? = null
    var lastViewSeries: SizeSeries? = null

    /**
     * Sentinel copied from the viewability tracker in recordInfo; an entry whose ratio equals it
     * gets this value for volume and sizes too, and it is passed as the first field of every
     * SizeSeries.
     */
    var viewContainerNa: Int = -1
    /**
     * First field of every TimeSeries and AudioSeries created here, refreshed from the viewability
     * tracker in recordInfo.
     */
    var flushDelimiter: String = ""
    /**
     * Most recent info passed to recordInfo; a pause event records this info again because pauses
     * are not looked up in the entry buffer.
     */
    var lastInfo: ImpressionEvent? = null

    private var enabled = false
    /**
     * Set by markPendingReset and read together with enabled when a snapshot continues from a
     * carried entry; nothing in this class clears it.
     */
    private var pendingReset = false

    private fun recordEvent(info: ImpressionEvent, offset: Long, timeStamp: Long, duration: Int) {
        // duration is either defaultDuration for an ordinary entry or a marker from handleEvent;
        // the ratio goes straight into the time entry, while the other four series may swap in
        // viewContainerNa.
        timeSeries.add(TimeSeries(flushDelimiter, info.ratio, offset, timeStamp, duration))
        addAudioSeries(info, offset, timeStamp, duration)
        addDeviceSizeSeries(info, offset, timeStamp, duration)
        addViewPortSeries(info, offset, timeStamp, duration)
        addViewSeries(info, offset, timeStamp, duration)
    }

    private fun addAudioSeries(info: ImpressionEvent, offset: Long, timeStamp: Long, duration: Int) {
        synchronized(this) {
            // When the ratio equals viewContainerNa, that value is stored in place of the volume. The
            // size series do the same for both width and height.
            val volume = if (info.ratio != viewContainerNa) info.volume else viewContainerNa
            audioSeries.add(AudioSeries(flushDelimiter, volume, offset, timeStamp, duration))
        }
    }

    private fun addDeviceSizeSeries(info: ImpressionEvent, offset: Long, timeStamp: Long, duration: Int) {
        // Uses the frame dimensions of the info; when the ratio equals the sentinel both
        // dimensions become the sentinel, so sentinel -1 gives (-1, -1).
        val sizes = if (info.ratio != viewContainerNa) {
            Pair(info.frameWidth, info.frameHeight)
        } else {
            Pair(viewContainerNa, viewContainerNa)
        }
        deviceSizeSeries.add(SizeSeries(viewContainerNa, sizes.first, sizes.second, offset, timeStamp, duration))
    }

    private fun addViewPortSeries(info: ImpressionEvent, offset: Long, timeStamp: Long, duration: Int) {
        // Same rule as the device series, but takes the screen dimensions.
        val sizes = if (info.ratio != viewContainerNa) {
            Pair(info.screenWidth, info.screenHeight)
        } else {
            Pair(viewContainerNa, viewContainerNa)
        }
        viewPortSeries.add(SizeSeries(viewContainerNa, sizes.first, sizes.second, offset, timeStamp, duration))
    }

    private fun addViewSeries(info: ImpressionEvent, offset: Long, timeStamp: Long, duration: Int) {
        // Also falls back to the sentinel when the info has no target view, so a missing view is
        // recorded like a sentinel ratio.
        val sizes = if (info.ratio != viewContainerNa && info.targetView != null) {
            Pair(info.targetView.width, info.targetView.height)
        } else {
            Pair(viewContainerNa, viewContainerNa)
        }
        viewSeries.add(SizeSeries(viewContainerNa, sizes.first, sizes.second, offset, timeStamp, duration))
    }

    // Appends a closing entry that continues the last one, stamped with the current time
    private fun appendAudioTerminator(list: ArrayList<AudioSeries>) {
        // Nothing is appended to an empty list; otherwise the new entry keeps the last volume and
        // starts where the last one ends.
        val terminator = if (list.isNotEmpty()) {
            val last = list.last()
            AudioSeries(flushDelimiter, last.volume, last.offset + last.duration, Utils.now(), 5555)
        } else null
        terminator?.let { list.add(it) }
    }

    // Appends a closing entry that continues the last one, stamped with the current time
    private fun appendTimeTerminator(list: ArrayList<TimeSeries>) {
        // For a last entry at offset 40 with duration 15, the terminator starts at offset 55,
        // keeps the last ratio and is stamped with Utils.now().
        val terminator = if (list.isNotEmpty()) {
            val last = list.last()
            TimeSeries(flushDelimiter, last.intersection, last.offset + last.duration, Utils.now(), 5555)
        } else null
        terminator?.let { list.add(it) }
    }

    // Appends a closing entry that continues the last one, stamped with the current time
    private fun appendSizeTerminator(list: ArrayList<SizeSeries>) {
        // The size builders call this and then remove the added entry again with dropLastItem.
        val terminator = if (list.isNotEmpty()) {
            val last = list.last()
            SizeSeries(viewContainerNa, last.width, last.height, last.offset + last.duration, Utils.now(), 5555)
        } else null
        terminator?.let { list.add(it) }
    }

    /**
     * Removes only the final element and does nothing on an empty list.
     */
    private fun dropLastItem(list: ArrayList<SizeSeries>) {
        if (list.isNotEmpty()) list.removeAt(list.lastIndex)
    }

    // Maps the internal event markers to player event codes: 1 pause, 5 rewind, 6 forward
    private fun mapEventType(event: Int): Int {
        // Anything that is not a marker, including defaultDuration, gives -1, which the builders
        // treat as an ordinary entry.
        return when (event) {
            pauseEvent -> 1
            rewindEvent -> 5
            forwardEvent -> 6
            else -> -1
        }
    }

    private fun isPauseEvent(event: Int) = mapEventType(event) == 1

    // Inserts volume changes recorded between two consecutive non-pause entries
    private fun buildAudioSegments(validItems: ArrayList<AudioSeries>): ArrayList<AudioSeries> {
        val result = ArrayList<AudioSeries>()
        // No entries means no buffer lookup and an empty result.
        if (validItems.isEmpty()) return result
        // When appApi or its entry buffer is null, the elvis branch copies validItems unchanged;
        // forEachIndexed returns Unit, so the elvis does not fire when the buffer exists.
        appApi?.getEntryBuffer()?.let { buffer ->
            val anchor = lastAudioSeries ?: validItems.first()
            val recent = buffer.selectBetween(anchor, validItems.last())
            validItems.forEachIndexed { index, current ->
                result.add(current)
                if (index < validItems.lastIndex) {
                    val next = validItems[index + 1]
                    // Gaps that start or end at a pause get no inserted entries.
                    if (!isPauseEvent(current.duration) && !isPauseEvent(next.duration)) {
                        // Strict bounds exclude buffer entries stamped at the same time as either
                        // end of the gap.
                        val between = recent.filter {
                            it.timestamp > current.timestamp && it.timestamp < next.timestamp
                        }
                        // Only real changes are added: with current volume 5 and buffer volumes 5,
                        // 8, 8, 3 in that order, entries for 8 and 3 are inserted.
                        var lastVolume = current.volume
                        between.forEach { event ->
                            if (event.volume != lastVolume) {
                                // Inserted entries reuse the offset of the entry before the gap
                                // and carry defaultDuration, so the snapshot builder treats them
                                // as ordinary entries.
                                result.add(AudioSeries(flushDelimiter, event.volume, current.offset, event.timestamp, defaultDuration))
                                lastVolume = event.volume
                            }
                        }
                    }
                }
            }
        } ?: result.addAll(validItems)
        return result
    }

    // Inserts ratio changes recorded between two consecutive non-pause entries
    private fun buildTimeSegments(validItems: ArrayList<TimeSeries>): ArrayList<TimeSeries> {
        val result = ArrayList<TimeSeries>()
        if (validItems.isEmpty()) return result
        // Same splicing as buildAudioSegments, comparing the buffer entry's ratio with each
        // entry's intersection.
        appApi?.getEntryBuffer()?.let { buffer ->
            val anchor = lastTimeSeries ?: validItems.first()
            // The buffer range runs from the carried time entry, or the first new one, to the last
            // new one.
            val recent = buffer.selectBetween(anchor, validItems.last())
            validItems.forEachIndexed { index, current ->
                result.add(current)
                if (index < validItems.lastIndex) {
                    val next = validItems[index + 1]
                    if (!isPauseEvent(current.duration) && !isPauseEvent(next.duration)) {
                        val between = recent.filter {
                            it.timestamp > current.timestamp && it.timestamp < next.timestamp
                        }
                        var lastIntersection = current.intersection
                        between.forEach { event ->
                            if (event.ratio != lastIntersection) {
                                result.add(TimeSeries(flushDelimiter, event.ratio, current.offset, event.timestamp, defaultDuration))
                                lastIntersection = event.ratio
                            }
                        }
                    }
                }
            }
        } ?: result.addAll(validItems)
        return result
    }

    private fun handleEvent(offset: Long, timestamp: Long, event: Int) {
        // A pause re-records the last info from recordInfo at the pause's offset; nothing is
        // recorded if recordInfo has not run yet.
        if (event == pauseEvent) {
            lastInfo?.let { recordEvent(it, offset, timestamp, event) }
        } else {
            appApi?.getEntryBuffer()?.let { buffer ->
                val match = buffer.findEntry(timestamp) ?: buffer.getLatest()
                match?.let { recordEvent(it, offset, timestamp, event) }
            }
        }
    }

    // Joins consecutive entries of the same size, adding up their durations
    private fun mergeSizeSeries(result: List<SizeSeries>): ArrayList<SizeSeries> {
        // Merged entries are fresh copies, so adding durations leaves the input untouched. For
        // 320x480 lasting 10, then 320x480 lasting 5, then 640x480, the output is 320x480 lasting
        // 15 followed by 640x480.
        var current: SizeSeries? = null
        val merged = ArrayList<SizeSeries>()
        for (item in result) {
            when {
                current == null -> {
                    current = SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, item.duration)
                }
                current.width == item.width && current.height == item.height -> {
                    current.duration += item.duration
                }
                else -> {
                    merged.add(current)
                    current = SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, item.duration)
                }
            }
        }
        // Flushes the final run; an empty input gives an empty list.
        current?.let { merged.add(it) }
        return merged
    }

    /**
     * viewContainerNa and flushDelimiter are refreshed from the viewability tracker before recording,
     * so the new entries carry the current values. Everything runs under the instance lock.
     */
    fun recordInfo(info: ImpressionEvent, offset: Long, timeStamp: Long) {
        synchronized(this) {
            // When appApi or the tracker is null, the previous sentinel and delimiter stay in
            // place.
            appApi?.let { api ->
                api.getViewabilityTracker()?.let { tracker ->
                    viewContainerNa = tracker.viewContainerNa
                }
                api.getViewabilityTracker()?.let { tracker ->
                    flushDelimiter = tracker.flushDelimiter
                }
            }
            // Ordinary entries carry defaultDuration, so mapEventType reports them as -1.
            recordEvent(info, offset, timeStamp, defaultDuration)
            lastInfo = info
        }
    }

    /**
     * This is true when any stored time entry has a ratio other than the current viewContainerNa,
     * such as after recordInfo picks up a new viewContainerNa.
     */
    fun hasMismatchedTypes(): Boolean =
        timeSeries.any { it.intersection != viewContainerNa }

    /**
     * With all carried entries gone, the next snapshot of each series starts its first segment at
     * its first new entry instead of at a carried offset.
     */
    fun clearLastItems() {
        lastTimeSeries = null
        lastAudioSeries = null
        lastViewSeries = null
        lastDeviceSizeSeries = null
        lastViewPortSeries = null
    }

    override fun onPlaybackEvent(event: Int, offset: Long, offsetArrivalTimeInMillis: Long) {
        // Integer division drops the milliseconds: 12999 ms becomes 12, so the event is stamped
        // and looked up in whole seconds.
        val arrivalSec = offsetArrivalTimeInMillis / 1000
        // Only player codes 1, 5 and 6 are recorded; each becomes the matching marker so
        // mapEventType can recover the code when a snapshot is built.
        when (event) {
            1 -> {
                appApi?.log('D', "EVENT_PAUSE reported for ($offset, $arrivalSec)")
                handleEvent(offset, arrivalSec, pauseEvent)
            }
            5 -> {
                appApi?.log('D', "EVENT_REWIND reported for ($offset, $arrivalSec)")
                handleEvent(offset, arrivalSec, rewindEvent)
            }
            6 -> {
                appApi?.log('D', "EVENT_FORWARD reported for ($offset, $arrivalSec)")
                handleEvent(offset, arrivalSec, forwardEvent)
            }
            else -> appApi?.log('D', "Unhandled event - ($event)")
        }
    }

    /**
     * Matters only while disabled: a segment resumed from a carried entry then starts at the new
     * entry's offset with defaultDuration instead of spanning back to the carried offset.
     */
    fun markPendingReset() {
        pendingReset = true
    }

    /**
     * enabled is read only together with pendingReset in the snapshot builders.
     */
    override fun enable() {
        enabled = true
    }

    override fun disable() {
        enabled = false
    }

    /**
     * Drops every raw entry at or before timeStamp from all five lists; the carried last* entries
     * are kept, so the next snapshot can still start from them.
     */
    fun removeExpired(timeStamp: Long) {
        timeSeries.removeAll { it.timestamp <= timeStamp }
        viewSeries.removeAll { it.timestamp <= timeStamp }
        viewPortSeries.removeAll { it.timestamp <= timeStamp }
        deviceSizeSeries.removeAll { it.timestamp <= timeStamp }
        audioSeries.removeAll { it.timestamp <= timeStamp }
    }

    // Snapshot builders: turn the recorded entries up to the given time into closed segments
    fun buildTimeSeriesSnapshot(timeStamp: Long): List<TimeSeries> {
        // A non-positive timeStamp skips building, and since no terminator is added to an empty
        // list the method returns an empty list.
        val result = ArrayList<TimeSeries>()
        if (timeStamp > 0) {
            // Only entries up to timeStamp with a set offset take part; nothing here removes them,
            // so a later snapshot sees them again unless removeExpired runs first.
            val filtered = timeSeries.filter { it.timestamp <= timeStamp && it.offset != unsetTimeStamp } as ArrayList<TimeSeries>
            val built = buildTimeSegments(filtered)
            // previous is the prior built entry and open is the segment still being extended;
            // result receives only closed segments and zero-length points.
            var previous: TimeSeries? = null
            var open: TimeSeries? = null
            var seenPause = false
            for (item in built) {
                // Reset for each entry, so after the loop it tells whether the last entry was a
                // pause.
                seenPause = false
                if (open == null) {
                    // No open segment and nothing carried: this is the first entry, or a seek has
                    // just closed the segment.
                    if (lastTimeSeries == null) {
                        // Any entry other than pause or forward, including a rewind, opens a
                        // segment carrying the entry's own duration field.
                        when (mapEventType(item.duration)) {
                            // A pause emits a zero-length point and opens a zero-length
                            // placeholder, which is later dropped because the previous entry was a
                            // pause.
                            1 -> {
                                result.add(TimeSeries(flushDelimiter, item.intersection, item.offset, item.timestamp, defaultDuration))
                                open = TimeSeries(flushDelimiter, item.intersection, item.offset, item.timestamp, defaultDuration)
                                seenPause = true
                            }
                            // A forward leaves no open segment, so the next entry starts afresh.
                            6 -> open = null
                            else -> open = TimeSeries(flushDelimiter, item.intersection, item.offset, item.timestamp, item.duration)
                        }
                    } else {
                        // A carried entry exists, so the first segment of this snapshot may reach
                        // back to it.
                        val t = mapEventType(item.duration)
                        when {
                            // A pause only emits a point; lastTimeSeries stays set, so the next
                            // entry comes through this branch again.
                            t == 1 -> {
                                result.add(TimeSeries(flushDelimiter, item.intersection, item.offset, item.timestamp, defaultDuration))
                            }
                            // An ordinary entry opens a segment from the carried offset: carried
                            // offset 100 and entry offset 130 give a segment of duration 30
                            // starting at 100.
                            t != 6 && t != 5 -> {
                                val prev = lastTimeSeries!!
                                // While a reset is pending and tracking is disabled, the segment
                                // starts at the entry itself instead.
                                open = if (pendingReset && !enabled) {
                                    TimeSeries(flushDelimiter, item.intersection, item.offset, item.timestamp, defaultDuration)
                                } else {
                                    TimeSeries(flushDelimiter, item.intersection, prev.offset, item.timestamp, (item.offset - prev.offset).toInt())
                                }
                                lastTimeSeries = null
                            }
                            else -> {
                                // A seek emits a point at the carried offset only when its ratio
                                // differs from the carried one, and leaves no open segment.
                                if (lastTimeSeries?.intersection != item.intersection) {
                                    result.add(TimeSeries(flushDelimiter, item.intersection, lastTimeSeries!!.offset, item.timestamp, defaultDuration))
                                }
                                lastTimeSeries = null
                            }
                        }
                    }
                } else {
                    // open is non-null only after at least one entry, so previous is set here.
                    val last = previous!!
                    val lastType = mapEventType(last.duration)
                    val type = mapEventType(item.duration)
                    // Each branch compares against the previous built entry, not against open; the
                    // last branch extends open to the current offset, so open at 10 and an entry
                    // at 25 give duration 15.
                    when {
                        // A ratio change closes the open segment, unless the previous entry was a
                        // pause, whose placeholder is dropped.
                        last.intersection != item.intersection -> {
                            if (lastType != 1) result.add(open)
                            // After a forward the new ratio becomes a point at the previous
                            // offset; otherwise a segment opens from the previous offset to this
                            // one, so previous offset 30 and current 45 give duration 15.
                            if (type == 6) {
                                result.add(TimeSeries(flushDelimiter, item.intersection, last.offset, item.timestamp, defaultDuration))
                                open = null
                            } else {
                                open = TimeSeries(flushDelimiter, item.intersection, last.offset, item.timestamp, (item.offset - last.offset).toInt())
                            }
                        }
                        // A pause with the same ratio closes the segment, emits a point at the
                        // pause and opens a zero-length placeholder.
                        type == 1 -> {
                            result.add(open)
                            result.add(TimeSeries(flushDelimiter, item.intersection, item.offset, item.timestamp, defaultDuration))
                            open = TimeSeries(flushDelimiter, item.intersection, item.offset, item.timestamp, defaultDuration)
                            seenPause = true
                        }
                        // A seek with the same ratio closes the segment and leaves none open.
                        type == 5 || type == 6 -> {
                            if (lastType != 1) result.add(open)
                            open = null
                        }
                        else -> open.duration = (item.offset - open.offset).toInt()
                    }
                }
                previous = item
            }
            // After a trailing pause the open segment was already emitted, so it is not added
            // twice.
            if (!seenPause && open != null) result.add(open)
            // The last built entry, inserted buffer entries included, is carried to the next
            // snapshot.
            if (built.isNotEmpty()) lastTimeSeries = built.last()
        }
        // Closes the result with an entry starting where the last emitted one ends; an empty
        // result gets nothing.
        appendTimeTerminator(result)
        return result
    }

    /**
     * Same state machine as buildTimeSeriesSnapshot, keyed on volume instead of ratio and carrying
     * lastAudioSeries.
     */
    fun buildAudioSeriesSnapshot(timeStamp: Long): List<AudioSeries> {
        val result = ArrayList<AudioSeries>()
        if (timeStamp > 0) {
            val filtered = audioSeries.filter { it.timestamp <= timeStamp && it.offset != unsetTimeStamp } as ArrayList<AudioSeries>
            // Volume changes from the entry buffer are spliced in before the walk.
            val built = buildAudioSegments(filtered)
            var previous: AudioSeries? = null
            var open: AudioSeries? = null
            var seenPause = false
            for (item in built) {
                seenPause = false
                if (open == null) {
                    if (lastAudioSeries == null) {
                        when (mapEventType(item.duration)) {
                            1 -> {
                                result.add(AudioSeries(flushDelimiter, item.volume, item.offset, item.timestamp, defaultDuration))
                                open = AudioSeries(flushDelimiter, item.volume, item.offset, item.timestamp, defaultDuration)
                                seenPause = true
                            }
                            6 -> open = null
                            else -> open = AudioSeries(flushDelimiter, item.volume, item.offset, item.timestamp, item.duration)
                        }
                    } else {
                        val t = mapEventType(item.duration)
                        when {
                            t == 1 -> {
                                result.add(AudioSeries(flushDelimiter, item.volume, item.offset, item.timestamp, defaultDuration))
                            }
                            t != 6 && t != 5 -> {
                                val prev = lastAudioSeries!!
                                open = if (pendingReset && !enabled) {
                                    AudioSeries(flushDelimiter, item.volume, item.offset, item.timestamp, defaultDuration)
                                } else {
                                    AudioSeries(flushDelimiter, item.volume, prev.offset, item.timestamp, (item.offset - prev.offset).toInt())
                                }
                                lastAudioSeries = null
                            }
                            else -> {
                                // A seek emits a point at the carried offset only if its volume
                                // differs from the carried one.
                                if (lastAudioSeries?.volume != item.volume) {
                                    result.add(AudioSeries(flushDelimiter, item.volume, lastAudioSeries!!.offset, item.timestamp, defaultDuration))
                                }
                                lastAudioSeries = null
                            }
                        }
                    }
                } else {
                    val last = previous!!
                    val lastType = mapEventType(last.duration)
                    val type = mapEventType(item.duration)
                    when {
                        last.volume != item.volume -> {
                            if (lastType != 1) result.add(open)
                            if (type == 6) {
                                result.add(AudioSeries(flushDelimiter, item.volume, last.offset, item.timestamp, defaultDuration))
                                open = null
                            } else {
                                open = AudioSeries(flushDelimiter, item.volume, last.offset, item.timestamp, (item.offset - last.offset).toInt())
                            }
                        }
                        type == 1 -> {
                            result.add(open)
                            result.add(AudioSeries(flushDelimiter, item.volume, item.offset, item.timestamp, defaultDuration))
                            open = AudioSeries(flushDelimiter, item.volume, item.offset, item.timestamp, defaultDuration)
                            seenPause = true
                        }
                        type == 5 || type == 6 -> {
                            if (lastType != 1) result.add(open)
                            open = null
                        }
                        else -> open.duration = (item.offset - open.offset).toInt()
                    }
                }
                previous = item
            }
            if (!seenPause && open != null) result.add(open)
            // Carried into the next snapshot, which may start its first segment at this entry's
            // offset.
            if (built.isNotEmpty()) lastAudioSeries = built.last()
        }
        appendAudioTerminator(result)
        return result
    }

    /**
     * Follows the time builder's walk with these differences: no buffer entries are spliced in, a
     * first pause opens a placeholder without emitting a point, a pause right after a carried
     * entry is ignored, a seek after a carried entry always emits a point at its own offset, a
     * size change followed by a forward emits no point, and the result is merged by size.
     */
    fun buildDeviceSizeSnapshot(timeStamp: Long): List<SizeSeries> {
        var result = ArrayList<SizeSeries>()
        if (timeStamp > 0) {
            var previous: SizeSeries? = null
            var open: SizeSeries? = null
            var seenPause = false
            val filtered = deviceSizeSeries.filter { it.timestamp <= timeStamp && it.offset != unsetTimeStamp }
            for (item in filtered) {
                seenPause = false
                if (open == null) {
                    if (lastDeviceSizeSeries == null) {
                        when (mapEventType(item.duration)) {
                            // seenPause stays false here, so the zero-length placeholder is
                            // emitted if no other entry follows.
                            1 -> open = SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                            6 -> open = null
                            else -> open = SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, item.duration)
                        }
                    } else {
                        val t = mapEventType(item.duration)
                        // A pause right after the previous snapshot leaves nothing to record
                        if (t != 1) {
                            if (t != 6 && t != 5) {
                                val prev = lastDeviceSizeSeries!!
                                open = if (pendingReset && !enabled) {
                                    SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                                } else {
                                    SizeSeries(viewContainerNa, item.width, item.height, prev.offset, item.timestamp, (item.offset - prev.offset).toInt())
                                }
                            } else {
                                // A seek emits a zero-length point at its own offset, whether or
                                // not the size changed.
                                result.add(SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration))
                            }
                            lastDeviceSizeSeries = null
                        }
                    }
                } else {
                    val last = previous!!
                    val lastType = mapEventType(last.duration)
                    val type = mapEventType(item.duration)
                    when {
                        last.width != item.width || last.height != item.height -> {
                            if (lastType != 1) result.add(open)
                            open = if (type == 6) {
                                null
                            } else {
                                SizeSeries(viewContainerNa, item.width, item.height, last.offset, item.timestamp, (item.offset - last.offset).toInt())
                            }
                        }
                        type == 1 -> {
                            result.add(open)
                            result.add(SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration))
                            open = SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                            seenPause = true
                        }
                        type == 5 || type == 6 -> {
                            if (lastType != 1) result.add(open)
                            open = null
                        }
                        else -> open.duration = (item.offset - open.offset).toInt()
                    }
                }
                previous = item
            }
            // The last raw entry is carried, since no buffer entries are inserted for sizes.
            if (filtered.isNotEmpty()) lastDeviceSizeSeries = filtered.last()
            if (!seenPause && open != null) result.add(open)
            // Merging runs after the walk, so a pause point and the segment before it join when
            // they share a size, their durations adding up.
            result = mergeSizeSeries(result as List<SizeSeries>)
        }
        // The terminator added here is removed again by dropLastItem, so the list returned is the
        // merged result; a non-positive timeStamp returns an empty list.
        if (result.size > 0) {
            appendSizeTerminator(result)
            dropLastItem(result)
            return result
        }
        return result
    }

    /**
     * Same walk as buildDeviceSizeSnapshot over viewSeries, carrying lastViewSeries; sizes come
     * from the target view, so a missing view appears as sentinel sizes.
     */
    fun buildViewSnapshot(timeStamp: Long): List<SizeSeries> {
        var result = ArrayList<SizeSeries>()
        if (timeStamp > 0) {
            var previous: SizeSeries? = null
            var open: SizeSeries? = null
            var seenPause = false
            val filtered = viewSeries.filter { it.timestamp <= timeStamp && it.offset != unsetTimeStamp }
            for (item in filtered) {
                seenPause = false
                if (open == null) {
                    if (lastViewSeries == null) {
                        when (mapEventType(item.duration)) {
                            1 -> open = SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                            6 -> open = null
                            else -> open = SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, item.duration)
                        }
                    } else {
                        val t = mapEventType(item.duration)
                        // A pause right after the previous snapshot leaves nothing to record
                        if (t != 1) {
                            if (t != 6 && t != 5) {
                                val prev = lastViewSeries!!
                                open = if (pendingReset && !enabled) {
                                    SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                                } else {
                                    SizeSeries(viewContainerNa, item.width, item.height, prev.offset, item.timestamp, (item.offset - prev.offset).toInt())
                                }
                            } else {
                                result.add(SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration))
                            }
                            lastViewSeries = null
                        }
                    }
                } else {
                    val last = previous!!
                    val lastType = mapEventType(last.duration)
                    val type = mapEventType(item.duration)
                    when {
                        last.width != item.width || last.height != item.height -> {
                            if (lastType != 1) result.add(open)
                            open = if (type == 6) {
                                null
                            } else {
                                SizeSeries(viewContainerNa, item.width, item.height, last.offset, item.timestamp, (item.offset - last.offset).toInt())
                            }
                        }
                        type == 1 -> {
                            result.add(open)
                            result.add(SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration))
                            open = SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                            seenPause = true
                        }
                        type == 5 || type == 6 -> {
                            if (lastType != 1) result.add(open)
                            open = null
                        }
                        else -> open.duration = (item.offset - open.offset).toInt()
                    }
                }
                previous = item
            }
            // The last raw view entry up to timeStamp is what the next call reaches back to.
            if (filtered.isNotEmpty()) lastViewSeries = filtered.last()
            if (!seenPause && open != null) result.add(open)
            result = mergeSizeSeries(result as List<SizeSeries>)
        }
        if (result.size > 0) {
            appendSizeTerminator(result)
            dropLastItem(result)
            return result
        }
        return result
    }

    /**
     * Same walk as buildDeviceSizeSnapshot over viewPortSeries, carrying lastViewPortSeries, with
     * sizes taken from the screen dimensions.
     */
    fun buildViewPortSnapshot(timeStamp: Long): List<SizeSeries> {
        var result = ArrayList<SizeSeries>()
        if (timeStamp > 0) {
            var previous: SizeSeries? = null
            var open: SizeSeries? = null
            var seenPause = false
            val filtered = viewPortSeries.filter { it.timestamp <= timeStamp && it.offset != unsetTimeStamp }
            for (item in filtered) {
                seenPause = false
                if (open == null) {
                    if (lastViewPortSeries == null) {
                        when (mapEventType(item.duration)) {
                            1 -> open = SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                            6 -> open = null
                            else -> open = SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, item.duration)
                        }
                    } else {
                        val t = mapEventType(item.duration)
                        // A pause right after the previous snapshot leaves nothing to record
                        if (t != 1) {
                            if (t != 6 && t != 5) {
                                val prev = lastViewPortSeries!!
                                open = if (pendingReset && !enabled) {
                                    SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                                } else {
                                    SizeSeries(viewContainerNa, item.width, item.height, prev.offset, item.timestamp, (item.offset - prev.offset).toInt())
                                }
                            } else {
                                result.add(SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration))
                            }
                            lastViewPortSeries = null
                        }
                    }
                } else {
                    val last = previous!!
                    val lastType = mapEventType(last.duration)
                    val type = mapEventType(item.duration)
                    when {
                        last.width != item.width || last.height != item.height -> {
                            if (lastType != 1) result.add(open)
                            open = if (type == 6) {
                                null
                            } else {
                                SizeSeries(viewContainerNa, item.width, item.height, last.offset, item.timestamp, (item.offset - last.offset).toInt())
                            }
                        }
                        type == 1 -> {
                            result.add(open)
                            result.add(SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration))
                            open = SizeSeries(viewContainerNa, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                            seenPause = true
                        }
                        type == 5 || type == 6 -> {
                            if (lastType != 1) result.add(open)
                            open = null
                        }
                        else -> open.duration = (item.offset - open.offset).toInt()
                    }
                }
                previous = item
            }
            // The last raw viewport entry up to timeStamp is what the next call reaches back to.
            if (filtered.isNotEmpty()) lastViewPortSeries = filtered.last()
            if (!seenPause && open != null) result.add(open)
            result = mergeSizeSeries(result as List<SizeSeries>)
        }
        // As in the other size builders, the terminator is added and removed again before
        // returning.
        if (result.size > 0) {
            appendSizeTerminator(result)
            dropLastItem(result)
            return result
        }
        return result
    }
}
