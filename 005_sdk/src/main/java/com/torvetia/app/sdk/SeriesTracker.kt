/*
 * Records playback samples into five parallel lists: level-based time records, audio chunks,
 * device sizes, viewport sizes and view sizes. When asked, it folds the samples up to a chapter
 * end into runs. onSample and the forward, rewind and pause callbacks go through addSample, which
 * appends one entry to every list using the series id and media id last taken from the logger's
 * view tracker. Each collect* method filters its list by chapterEnd, inserts in-between changes
 * from the logger's item history, and walks the result. It extends a current run, closes it when
 * the value changes or a state code arrives, and adds an end node. The last expanded entry of each
 * pass stays in a pending* field so the next call can continue from its offset; clearPending drops
 * that link, and removeSeriesUpTo discards consumed samples.
 */
package com.torvetia.app.sdk

/**
 * Collects time/audio/deviceSize/viewPort/view series
 * and tracks pause/rewind/forward states.
 */
class SeriesTracker(val sdk: AppLogger?, val trackMode: Int) : PlaybackListener {

    /**
     * Chooses which width/height pair expandSeries reads from history items; TimeSeries and
     * AudioSeries insert nothing there.
     */
    enum class SeriesType {
        AudioSeries,
        TimeSeries,
        DeviceSizeSeries,
        ViewPortSeries,
        ViewSeries
    }

    /**
     * Offset that marks a sample with no usable playback position; every collect* method filters
     * such samples out before folding.
     */
    val invalidTime = -1L

    /**
     * Duration given to fresh samples and inserted history entries; it differs from all three
     * negative state codes, so classifyState maps it to -1.
     */
    val defaultValue: Int = 0

    // State codes stored as the duration of pause, forward and rewind samples
    val pauseCode = -100
    val forwardCode = -200
    val rewindCode = -300

    /**
     * Raw samples appended by addSample in arrival order; the collect* methods only read them, and
     * removeSeriesUpTo trims them.
     */
    var timeSeries = arrayListOf<FlushRecord>()
    var audioSeries = arrayListOf<TimedChunk>()
    var sizeSeries = arrayListOf<ViewportSample>()
    var viewPortSeries = arrayListOf<ViewportSample>()
    var viewSeries = arrayListOf<ViewportSample>()

    /**
     * Run being built inside one collect* pass; each pass resets it to null at the start, so it
     * never outlives a call.
     */
    var currentTimeSeries: FlushRecord? = null
    var currentAudioSeries: TimedChunk? = null
    var currentDeviceSize: ViewportSample? = null
    var currentViewPort: ViewportSample? = null
    var currentView: ViewportSample? = null

    /**
     * Last expanded entry of the previous pass of the matching collect* method; the next pass
     * starts its first run at this entry's offset, so runs bridge across calls.
     */
    var pendingTime: FlushRecord? = null
    var pendingAudio: TimedChunk? = null
    var pendingDeviceSize: ViewportSample? = null
    var pendingViewPort: ViewportSample? = null
    var pendingView: ViewportSample? = null

    /**
     * Copied from the view tracker in onSample; samples whose event level equals it store this id
     * in place of order or sizes, and hasCurrentSeriesData compares against it.
     */
    var currentSeriesId = -1
    /**
     * Copied from the view tracker's flushDelimiter in onSample and stamped on every time and
     * audio entry.
     */
    var mediaId = ""

    /** Drops every stored sample whose timestamp is not after [chapterEnd]. */
    fun removeSeriesUpTo(chapterEnd: Long) {
        // The same "timestamp <= chapterEnd" test the collect* filters use, so every sample a pass
        // could read is dropped here.
        timeSeries.removeAll { item -> item.timestamp <= chapterEnd }
        viewSeries.removeAll { item -> item.timestamp <= chapterEnd }
        viewPortSeries.removeAll { item -> item.timestamp <= chapterEnd }
        sizeSeries.removeAll { item -> item.timestamp <= chapterEnd }
        audioSeries.removeAll { item -> item.timestamp <= chapterEnd }
    }

    /**
     * Folds time samples up to chapterEnd into runs that share an intersection value. Example with
     * no pending entry: three samples at level 3 with offsets 0, 1000 and 2500 and duration 0. The
     * first opens a run at offset 0. The next two set its duration to 1000 and then 2500. The run
     * is emitted, followed by an end node at offset 2500, and the third sample becomes
     * pendingTime.
     */
    fun collectTimeSeries(chapterEnd: Long): List<FlushRecord> {
        val output = arrayListOf<FlushRecord>()
        // A zero or negative chapter end returns an empty list and leaves the pending and current
        // state untouched.
        if (chapterEnd <= 0) {
            return output
        }
        // Each pass starts without an open run; only pendingTime carries over from the last call.
        currentTimeSeries = null
        var pauseFlag = false
        // Filters into a new list, so the stored samples stay in place until removeSeriesUpTo
        // runs.
        val records = timeSeries.filter {
            it.timestamp <= chapterEnd && it.offset != invalidTime
        }
        val enriched = splitTimeSeries(ArrayList(records))
        for (item in enriched) {
            // Reset for every item, so after the loop the flag reflects only the last item.
            pauseFlag = false
            if (currentTimeSeries == null) {
                // Continues the previous pass. With pending offset 4000 and a first item at 5000,
                // the run opens at 4000 with duration 1000. If the first item is rewind or
                // forward, a zero-duration record at the pending offset is emitted instead and no
                // run stays open.
                if (pendingTime != null) {
                    val state = classifyState(item.duration)
                    if (state != 6 && state != 5) {
                        currentTimeSeries = FlushRecord(mediaId, item.intersection, pendingTime!!.offset, item.timestamp, (item.offset - pendingTime!!.offset).toInt())
                    } else {
                        output += FlushRecord(mediaId, item.intersection, pendingTime!!.offset, item.timestamp, defaultValue)
                    }
                    // The pending entry is consumed once; the first item itself is not used
                    // further.
                    pendingTime = null
                    continue
                }
                val state = classifyState(item.duration)
                // A pause with no open run is emitted as a zero-duration marker. A zero-duration
                // run is also opened at the pause offset unless trackMode is 7.
                if (state == 1) {
                    pauseFlag = true
                    output += FlushRecord(mediaId, item.intersection, item.offset, item.timestamp, defaultValue)
                    currentTimeSeries = FlushRecord(mediaId, item.intersection, item.offset, item.timestamp, defaultValue)
                    if (trackMode == 7) {
                        currentTimeSeries = null
                    }
                } else {
                    // Opens a run with the item's own duration, which is 0 for ordinary samples
                    // and inserted history entries.
                    currentTimeSeries = FlushRecord(mediaId, item.intersection, item.offset, item.timestamp, item.duration)
                }
                continue
            }
            val incomingState = classifyState(item.duration)
            if (currentTimeSeries?.intersection == item.intersection) {
                when (incomingState) {
                    // Closes the open run, then emits a zero-duration pause marker. pauseFlag
                    // keeps the run reopened here from being emitted again if the pause is the
                    // last item.
                    1 -> {
                        pauseFlag = true
                        output += currentTimeSeries!!
                        output += FlushRecord(mediaId, item.intersection, item.offset, item.timestamp, defaultValue)
                        currentTimeSeries = FlushRecord(mediaId, item.intersection, item.offset, item.timestamp, defaultValue)
                        if (trackMode == 7) {
                            currentTimeSeries = null
                        }
                    }
                    // A rewind or forward closes the run with the duration it had reached, so the
                    // offset jump is not counted. A zero-duration run then starts at the new
                    // offset.
                    5, 6 -> {
                        output += currentTimeSeries!!
                        currentTimeSeries = FlushRecord(mediaId, item.intersection, item.offset, item.timestamp, 0)
                    }
                    else -> {
                        // extend the duration of the active entry
                        currentTimeSeries!!.duration = (item.offset - currentTimeSeries!!.offset).toInt()
                    }
                }
            } else {
                // when the id changes, close the active series first.
                output += currentTimeSeries!!
                // The new run takes the item's duration as it stands, without classifying it.
                currentTimeSeries = FlushRecord(mediaId, item.intersection, item.offset, item.timestamp, item.duration)
            }
        }
        // If the last item was a pause, its marker is already in the output, so the reopened run
        // is not added.
        if (!pauseFlag && currentTimeSeries != null) {
            output += currentTimeSeries!!
        }
        // Set even when the output is empty, so the next pass can start from this item's offset.
        if (enriched.isNotEmpty()) {
            pendingTime = enriched.last()
        }
        appendTimeEnd(output)
        return output
    }

    /**
     * Works like collectTimeSeries but groups by the volume field, which addAudioSample fills with
     * an event's order or with currentSeriesId. Pauses emit zero-duration markers, rewind or
     * forward restarts the run at the new offset, and the last expanded entry becomes
     * pendingAudio.
     */
    fun collectAudioSeries(chapterEnd: Long): List<TimedChunk> {
        val output = arrayListOf<TimedChunk>()
        if (chapterEnd <= 0) {
            return output
        }
        currentAudioSeries = null
        var pauseFlag = false
        val records = audioSeries.filter {
            it.timestamp <= chapterEnd && it.offset != invalidTime
        }
        // splitAudioSeries inserts order changes taken from history between neighbouring samples,
        // but not across pause samples.
        val enriched = splitAudioSeries(ArrayList(records))
        for (item in enriched) {
            pauseFlag = false
            if (currentAudioSeries == null) {
                if (pendingAudio != null) {
                    val state = classifyState(item.duration)
                    // Bridges from the previous pass: the run starts at pendingAudio's offset and
                    // lasts up to this item's offset.
                    if (state != 6 && state != 5) {
                        currentAudioSeries = TimedChunk(mediaId, item.volume, pendingAudio!!.offset, item.timestamp, (item.offset - pendingAudio!!.offset).toInt())
                    } else {
                        output += TimedChunk(mediaId, item.volume, pendingAudio!!.offset, item.timestamp, defaultValue)
                    }
                    pendingAudio = null
                    continue
                }
                val state = classifyState(item.duration)
                if (state == 1) {
                    pauseFlag = true
                    output += TimedChunk(mediaId, item.volume, item.offset, item.timestamp, defaultValue)
                    currentAudioSeries = TimedChunk(mediaId, item.volume, item.offset, item.timestamp, defaultValue)
                    if (trackMode == 7) {
                        currentAudioSeries = null
                    }
                } else {
                    currentAudioSeries = TimedChunk(mediaId, item.volume, item.offset, item.timestamp, item.duration)
                }
                continue
            }
            val incomingState = classifyState(item.duration)
            // A change of volume closes the open run and starts a new one from the item.
            if (currentAudioSeries?.volume == item.volume) {
                when (incomingState) {
                    1 -> {
                        pauseFlag = true
                        output += currentAudioSeries!!
                        output += TimedChunk(mediaId, item.volume, item.offset, item.timestamp, defaultValue)
                        currentAudioSeries = TimedChunk(mediaId, item.volume, item.offset, item.timestamp, defaultValue)
                        if (trackMode == 7) {
                            currentAudioSeries = null
                        }
                    }
                    5, 6 -> {
                        output += currentAudioSeries!!
                        currentAudioSeries = TimedChunk(mediaId, item.volume, item.offset, item.timestamp, 0)
                    }
                    else -> {
                        // The duration is the offset distance from the run's start, cut to Int.
                        currentAudioSeries!!.duration = (item.offset - currentAudioSeries!!.offset).toInt()
                    }
                }
            } else {
                output += currentAudioSeries!!
                currentAudioSeries = TimedChunk(mediaId, item.volume, item.offset, item.timestamp, item.duration)
            }
        }
        if (!pauseFlag && currentAudioSeries != null) {
            output += currentAudioSeries!!
        }
        if (enriched.isNotEmpty()) {
            pendingAudio = enriched.last()
        }
        // Adds an end node after the last run, offset by that run's duration.
        appendAudioEnd(output)
        return output
    }

    /**
     * Folds device-size samples into runs of equal width and height, using the same pending, pause
     * and jump handling as collectTimeSeries with three differences. A pause emits no marker. A
     * pending entry followed by rewind or forward emits nothing. The result is then passed through
     * mergeSameState.
     */
    fun collectSizeSeries(chapterEnd: Long): List<ViewportSample> {
        var output = arrayListOf<ViewportSample>()
        if (chapterEnd <= 0) {
            return output
        }
        currentDeviceSize = null
        var pauseFlag = false
        val records = sizeSeries.filter {
            it.timestamp <= chapterEnd && it.offset != invalidTime
        }
        // expandSeries adds screen-size changes from history; it returns an empty list when sdk is
        // null.
        val enriched = expandSeries(ArrayList(records), SeriesType.DeviceSizeSeries)
        for (item in enriched) {
            pauseFlag = false
            if (currentDeviceSize == null) {
                if (pendingDeviceSize != null) {
                    val state = classifyState(item.duration)
                    if (state != 6 && state != 5) {
                        currentDeviceSize = ViewportSample(currentSeriesId, item.width, item.height, pendingDeviceSize!!.offset, item.timestamp, (item.offset - pendingDeviceSize!!.offset).toInt())
                    }
                    pendingDeviceSize = null
                    continue
                }
                val state = classifyState(item.duration)
                // A pause with no open run emits nothing and leaves no run open.
                if (state == 1) {
                    if (trackMode == 7) {
                        currentDeviceSize = null
                    }
                } else {
                    currentDeviceSize = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, item.duration)
                }
                continue
            }
            val incomingState = classifyState(item.duration)
            // A run continues only while both width and height match.
            if (currentDeviceSize?.width == item.width && currentDeviceSize?.height == item.height) {
                when (incomingState) {
                    1 -> {
                        pauseFlag = true
                        // Closes the run by emitting a copy of it; unless trackMode is 7, a
                        // zero-duration run reopens at the pause offset.
                        output += ViewportSample(currentSeriesId, currentDeviceSize!!.width, currentDeviceSize!!.height, currentDeviceSize!!.offset, currentDeviceSize!!.timestamp, currentDeviceSize!!.duration)
                        if (trackMode == 7) {
                            currentDeviceSize = null
                        } else {
                            currentDeviceSize = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, defaultValue)
                        }
                    }
                    5, 6 -> {
                        output += currentDeviceSize!!
                        currentDeviceSize = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, 0)
                    }
                    else -> {
                        currentDeviceSize!!.duration = (item.offset - currentDeviceSize!!.offset).toInt()
                    }
                }
            } else {
                output += currentDeviceSize!!
                currentDeviceSize = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, item.duration)
            }
        }
        // pendingDeviceSize is stored before the final flush, unlike the time and audio methods;
        // the order does not change the result.
        if (enriched.isNotEmpty()) {
            pendingDeviceSize = enriched.last()
        }
        if (!pauseFlag && currentDeviceSize != null) {
            output += currentDeviceSize!!
        }
        // Joins neighbouring runs of equal size, which a pause or jump may have split, and adds
        // their durations.
        output = mergeSameState(output)
        if (output.size > 0) {
            appendSizeEnd(output)
            removeLastSize(output)
        }
        return output
    }

    /**
     * Same algorithm as collectSizeSeries, applied to viewport samples, with window sizes from
     * history inserted by expandSeries.
     */
    fun collectViewPortSeries(chapterEnd: Long): List<ViewportSample> {
        var output = arrayListOf<ViewportSample>()
        if (chapterEnd <= 0) {
            return output
        }
        currentViewPort = null
        var pauseFlag = false
        val records = viewPortSeries.filter {
            it.timestamp <= chapterEnd && it.offset != invalidTime
        }
        val enriched = expandSeries(ArrayList(records), SeriesType.ViewPortSeries)
        for (item in enriched) {
            pauseFlag = false
            if (currentViewPort == null) {
                if (pendingViewPort != null) {
                    val state = classifyState(item.duration)
                    if (state != 6 && state != 5) {
                        // The bridged run keeps the current item's size but starts at the previous
                        // pass's last offset.
                        currentViewPort = ViewportSample(currentSeriesId, item.width, item.height, pendingViewPort!!.offset, item.timestamp, (item.offset - pendingViewPort!!.offset).toInt())
                    }
                    pendingViewPort = null
                    continue
                }
                val state = classifyState(item.duration)
                if (state == 1) {
                    if (trackMode == 7) {
                        currentViewPort = null
                    }
                } else {
                    currentViewPort = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, item.duration)
                }
                continue
            }
            val incomingState = classifyState(item.duration)
            // Width and height must both match, or the open run closes and a new one starts.
            if (currentViewPort?.width == item.width && currentViewPort?.height == item.height) {
                when (incomingState) {
                    1 -> {
                        pauseFlag = true
                        output += ViewportSample(currentSeriesId, currentViewPort!!.width, currentViewPort!!.height, currentViewPort!!.offset, currentViewPort!!.timestamp, currentViewPort!!.duration)
                        if (trackMode == 7) {
                            currentViewPort = null
                        } else {
                            currentViewPort = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, defaultValue)
                        }
                    }
                    5, 6 -> {
                        output += currentViewPort!!
                        currentViewPort = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, 0)
                    }
                    else -> {
                        currentViewPort!!.duration = (item.offset - currentViewPort!!.offset).toInt()
                    }
                }
            } else {
                output += currentViewPort!!
                currentViewPort = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, item.duration)
            }
        }
        if (enriched.isNotEmpty()) {
            pendingViewPort = enriched.last()
        }
        if (!pauseFlag && currentViewPort != null) {
            output += currentViewPort!!
        }
        // Adjacent runs with equal viewport size are joined before returning.
        output = mergeSameState(output)
        if (output.size > 0) {
            appendSizeEnd(output)
            removeLastSize(output)
        }
        return output
    }

    /**
     * Same algorithm as collectSizeSeries, applied to view samples, with view sizes from history
     * inserted by expandSeries.
     */
    fun collectViewSeries(chapterEnd: Long): List<ViewportSample> {
        var output = arrayListOf<ViewportSample>()
        if (chapterEnd <= 0) {
            return output
        }
        currentView = null
        var pauseFlag = false
        val records = viewSeries.filter {
            it.timestamp <= chapterEnd && it.offset != invalidTime
        }
        val enriched = expandSeries(ArrayList(records), SeriesType.ViewSeries)
        for (item in enriched) {
            pauseFlag = false
            if (currentView == null) {
                if (pendingView != null) {
                    val state = classifyState(item.duration)
                    if (state != 6 && state != 5) {
                        // Bridges across calls from pendingView's offset to this item's offset.
                        currentView = ViewportSample(currentSeriesId, item.width, item.height, pendingView!!.offset, item.timestamp, (item.offset - pendingView!!.offset).toInt())
                    }
                    pendingView = null
                    continue
                }
                val state = classifyState(item.duration)
                if (state == 1) {
                    if (trackMode == 7) {
                        currentView = null
                    }
                } else {
                    currentView = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, item.duration)
                }
                continue
            }
            val incomingState = classifyState(item.duration)
            if (currentView?.width == item.width && currentView?.height == item.height) {
                when (incomingState) {
                    1 -> {
                        pauseFlag = true
                        output += ViewportSample(currentSeriesId, currentView!!.width, currentView!!.height, currentView!!.offset, currentView!!.timestamp, currentView!!.duration)
                        if (trackMode == 7) {
                            currentView = null
                        } else {
                            currentView = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, defaultValue)
                        }
                    }
                    5, 6 -> {
                        output += currentView!!
                        currentView = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, 0)
                    }
                    else -> {
                        currentView!!.duration = (item.offset - currentView!!.offset).toInt()
                    }
                }
            } else {
                output += currentView!!
                currentView = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, item.duration)
            }
        }
        if (enriched.isNotEmpty()) {
            pendingView = enriched.last()
        }
        if (!pauseFlag && currentView != null) {
            output += currentView!!
        }
        // Adjacent runs with equal view size are joined before returning.
        output = mergeSameState(output)
        if (output.size > 0) {
            appendSizeEnd(output)
            removeLastSize(output)
        }
        return output
    }

    /**
     * Holds the lock on this while it refreshes currentSeriesId and mediaId from the logger's view
     * tracker, then records the event with duration defaultValue. If sdk or the tracker is null,
     * the ids keep their previous values.
     */
    fun onSample(info: ViewEvent, offset: Long, timeStamp: Long) {
        synchronized(this) {
            sdk?.let { api ->
                val view = api.viewTracker()
                if (view != null) {
                    currentSeriesId = view.containerNA
                }
                val viewTracker = api.viewTracker()
                if (viewTracker != null) {
                    mediaId = viewTracker.flushDelimiter
                }
            }
            addSample(info, offset, timeStamp, defaultValue)
        }
    }

    /**
     * Appends one entry to each of the five lists with the same offset, timestamp and code, so one
     * event is seen by every collect* method. The time entry stores the event's level as its
     * intersection.
     */
    private fun addSample(status: ViewEvent, offset: Long, timeStamp: Long, stateCode: Int) {
        val nLevel = status.level
        val eventTime = FlushRecord(mediaId, nLevel, offset, timeStamp, stateCode)
        timeSeries.add(eventTime)
        addAudioSample(status, offset, timeStamp, stateCode)
        addSizeSample(status, offset, timeStamp, stateCode)
        addViewPortSample(status, offset, timeStamp, stateCode)
        addViewSample(status, offset, timeStamp, stateCode)
    }

    /**
     * Stores currentSeriesId as the volume when the event's level equals currentSeriesId, and the
     * event's order otherwise. Runs in collectAudioSeries group on this value.
     */
    private fun addAudioSample(status: ViewEvent, offset: Long, timeStamp: Long, stateCode: Int) {
        synchronized(this) {
            var nOrder: Int = currentSeriesId
            if (status.level != currentSeriesId) {
                nOrder = status.order
            }
            val eventAudio = TimedChunk(mediaId, nOrder, offset, timeStamp, stateCode)
            audioSeries.add(eventAudio)
        }
    }

    /**
     * When the level equals currentSeriesId, both dimensions are set to that id, so such samples
     * compare equal to each other in collectSizeSeries. Otherwise the size comes from
     * ViewabilityTracker2.deviceSize().
     */
    private fun addSizeSample(status: ViewEvent, offset: Long, timeStamp: Long, stateCode: Int) {
        var deviceSize: Pair<Int, Int> = Pair(currentSeriesId, currentSeriesId)
        if (status.level != currentSeriesId) {
            deviceSize = ViewabilityTracker2.deviceSize()
        }
        val eventDevice = ViewportSample(currentSeriesId, deviceSize.first, deviceSize.second, offset, timeStamp, stateCode)
        sizeSeries.add(eventDevice)
    }

    /**
     * Same rule as addSizeSample, but it reads ViewabilityTracker2.viewportSize().
     */
    private fun addViewPortSample(status: ViewEvent, offset: Long, timeStamp: Long, stateCode: Int) {
        var viewportSize: Pair<Int, Int> = Pair(currentSeriesId, currentSeriesId)
        if (status.level != currentSeriesId) {
            viewportSize = ViewabilityTracker2.viewportSize()
        }
        val eventViewPort = ViewportSample(currentSeriesId, viewportSize.first, viewportSize.second, offset, timeStamp, stateCode)
        viewPortSeries.add(eventViewPort)
    }

    /**
     * Uses the event's own view width and height only when the level differs from currentSeriesId
     * and a view is present; otherwise both dimensions are set to currentSeriesId.
     */
    private fun addViewSample(status: ViewEvent, offset: Long, timeStamp: Long, stateCode: Int) {
        var viewportSize: Pair<Int, Int> = Pair(currentSeriesId, currentSeriesId)
        val captureCell = status.view
        if (status.level != currentSeriesId && captureCell != null) {
            viewportSize = Pair(captureCell.width, captureCell.height)
        }
        val eventViewPort = ViewportSample(currentSeriesId, viewportSize.first, viewportSize.second, offset, timeStamp, stateCode)
        viewSeries.add(eventViewPort)
    }

    /**
     * Adds an end node at the offset where the last run stops, stamped with the current time and
     * duration 5555. Example: a last run at offset 4000 with duration 1500 gives an end offset of
     * 5500. An empty list gets no node.
     */
    private fun appendAudioEnd(onceSeries: ArrayList<TimedChunk>) {
        var endNode: TimedChunk? = null
        if (onceSeries.isNotEmpty()) {
            val lastNode = onceSeries.last()
            endNode = TimedChunk(mediaId,
                lastNode.volume,
                lastNode.offset + lastNode.duration,
                JsonUtil.currentTimestamp(),
                5555)
        }
        if (endNode != null) {
            onceSeries.add(endNode)
        }
    }

    /**
     * Same as appendAudioEnd for time records; the end node keeps the last run's intersection.
     */
    private fun appendTimeEnd(onceSeries: ArrayList<FlushRecord>) {
        var endNode: FlushRecord? = null
        if (onceSeries.isNotEmpty()) {
            val lastNode = onceSeries.last()
            endNode = FlushRecord(mediaId,
                lastNode.intersection,
                lastNode.offset + lastNode.duration,
                JsonUtil.currentTimestamp(),
                5555)
        }
        if (endNode != null) {
            onceSeries.add(endNode)
        }
    }

    /**
     * Same end-node rule for size samples: last offset plus last duration, the current time and
     * 5555.
     */
    private fun appendSizeEnd(onceSeries: ArrayList<ViewportSample>) {
        var endNode: ViewportSample? = null
        if (onceSeries.isNotEmpty()) {
            val lastNode = onceSeries.last()
            endNode = ViewportSample(currentSeriesId, lastNode.width, lastNode.height, lastNode.offset + lastNode.duration, JsonUtil.currentTimestamp(), 5555)
        }
        if (endNode != null) {
            onceSeries.add(endNode)
        }
    }

    /**
     * Removes the final element; an empty list is left as it is.
     */
    private fun removeLastSize(signal: ArrayList<ViewportSample>) {
        if (signal.isNotEmpty()) {
            signal.removeLast()
        }
    }

    /** Maps a state code to 1 (pause), 5 (rewind), 6 (forward) or -1. */
    private fun classifyState(code: Int): Int {
        // Any other code, including defaultValue, gives -1, which sends ordinary samples to the
        // extend or new-run branches of the collect* methods.
        var output = -1
        if (code == pauseCode) {
            output = 1
        } else if (code == rewindCode) {
            output = 5
        } else if (code == forwardCode) {
            output = 6
        }
        return output
    }

    /** True when the code is the pause state code. */
    private fun isPauseState(code: Int): Boolean {
        return classifyState(code) == 1
    }

    /**
     * Returns true as soon as a time sample's intersection (the event level) differs from
     * currentSeriesId; an empty list returns false.
     */
    fun hasCurrentSeriesData(): Boolean {
        for (item in timeSeries) {
            if (item.intersection != currentSeriesId) {
                return true
            }
        }
        return false
    }

    /**
     * After this call, the next pass of each collect* method opens its first run at that pass's
     * own first sample instead of bridging from the previous call.
     */
    fun clearPending() {
        pendingTime = null
        pendingAudio = null
        pendingView = null
        pendingDeviceSize = null
        pendingViewPort = null
    }

    /**
     * For each pair of neighbouring samples, reads the history items strictly between their
     * timestamps and inserts an entry whenever the chosen width/height pair changes. Each inserted
     * entry gets the left sample's offset and the history item's timestamp. History is fetched
     * once for the range from the first sample to the last. Example: A is 1920x1080 at t=100, B is
     * at t=200, and history has 1280x720 at t=150 and again at t=170. One 1280x720 entry is
     * inserted at t=150.
     */
    private fun expandSeries(series: ArrayList<ViewportSample>, seriesType: SeriesType): ArrayList<ViewportSample> {
        val output = ArrayList<ViewportSample>()
        if (series.isNotEmpty()) sdk?.let { api ->
            val historyItems = api.itemHistory().getItemsBetween(series.first(), series.last())
            for (index in series.indices) {
                val cell = series[index]
                output += cell
                if (index < series.lastIndex) {
                    val nextCell = series[index + 1]
                    // Strict bounds keep history items that share a sample's timestamp from being
                    // inserted next to that sample.
                    val traceTimes = historyItems.filter {
                        it.timestamp > cell.timestamp && it.timestamp < nextCell.timestamp
                    }
                    // Starts from the left sample's size and tracks the last inserted size, so a
                    // repeated identical history item adds only one entry.
                    var nLevel = cell.width
                    var nOrder = cell.height
                    when (seriesType) {
                        // Neither branch inserts anything; the time and audio lists are split by
                        // their own methods.
                        SeriesType.TimeSeries -> { }
                        SeriesType.AudioSeries -> { }
                        SeriesType.ViewPortSeries -> {
                            for (node in traceTimes) {
                                if (node.windowWidth != nLevel || node.windowHeight != nOrder) {
                                    output += ViewportSample(currentSeriesId, node.windowWidth, node.windowHeight, cell.offset, node.timestamp, defaultValue) // defaultValue = 0
                                    nLevel = node.windowWidth
                                    nOrder = node.windowHeight
                                }
                            }
                        }
                        SeriesType.DeviceSizeSeries -> {
                            for (node in traceTimes) {
                                if (node.screenWidth == nLevel && node.screenHeight == nOrder) {
                                    continue
                                }
                                output += ViewportSample(currentSeriesId, node.screenWidth, node.screenHeight, cell.offset, node.timestamp, defaultValue) // defaultValue = 0
                                nLevel = node.screenWidth
                                nOrder = node.screenHeight
                            }
                        }
                        SeriesType.ViewSeries -> {
                            for (node in traceTimes) {
                                if (node.viewWidth != nLevel || node.viewHeight != nOrder) {
                                    output += ViewportSample(currentSeriesId, node.viewWidth, node.viewHeight, cell.offset, node.timestamp, defaultValue) // defaultValue = 0
                                    nLevel = node.viewWidth
                                    nOrder = node.viewHeight
                                }
                            }
                        }
                    }
                }
            }
        }
        return output
    }

    /**
     * Like expandSeries, but inserts history entries whose order differs from the last value seen,
     * starting from the left sample's volume. An empty input or a null sdk returns an empty list.
     */
    private fun splitAudioSeries(series: ArrayList<TimedChunk>): ArrayList<TimedChunk> {
        val output = ArrayList<TimedChunk>()
        if (series.isNotEmpty()) sdk?.let { api ->
            val historyItems = api.itemHistory().getItemsBetween(series.first(), series.last())
            for (index in series.indices) {
                val cell = series[index]
                output += cell
                if (index < series.lastIndex) {
                    val nextCell = series[index + 1]
                    // No entries are inserted between a pause sample and its neighbour, so a
                    // paused gap gets no order changes.
                    if (isPauseState(cell.duration) || isPauseState(nextCell.duration)) {
                        continue
                    }
                    val traceTimes = historyItems.filter {
                        it.timestamp > cell.timestamp && it.timestamp < nextCell.timestamp
                    }
                    var nOrder = cell.volume
                    for (node in traceTimes) {
                        if (node.order != nOrder) {
                            output += TimedChunk(mediaId, node.order, cell.offset, node.timestamp, defaultValue)
                            nOrder = node.order
                        }
                    }
                }
            }
        }
        return output
    }

    /**
     * Same as splitAudioSeries, comparing history levels against the sample's intersection.
     */
    private fun splitTimeSeries(series: ArrayList<FlushRecord>): ArrayList<FlushRecord> {
        val output = ArrayList<FlushRecord>()
        if (series.isNotEmpty()) sdk?.let { api ->
            val historyItems = api.itemHistory().getItemsBetween(series.first(), series.last())
            for (idx in series.indices) {
                val cell = series[idx]
                output += cell
                if (idx < series.lastIndex) {
                    val nextCell = series[idx + 1]
                    if (isPauseState(cell.duration) || isPauseState(nextCell.duration)) {
                        continue
                    }
                    val traceTimes = historyItems.filter {
                        it.timestamp > cell.timestamp && it.timestamp < nextCell.timestamp
                    }
                    var nOrder = cell.intersection
                    for (node in traceTimes) {
                        if (node.level != nOrder) {
                            output += FlushRecord(mediaId, node.level, cell.offset, node.timestamp, defaultValue)
                            nOrder = node.level
                        }
                    }
                }
            }
        }
        return output
    }

    /** Records a sample for the item seen at [timeStamp], or the latest item if none matches. */
    private fun recordSampleAt(offset: Long, timeStamp: Long, stateCode: Int) {
        val api = sdk
        if (api != null && api.itemHistory() != null) {
            // Uses the history item at the given timestamp, or the latest item if none matches. If
            // both are null, nothing is recorded.
            val node = api.itemHistory().findItem(timeStamp) ?: api.itemHistory().getLatestItem()
            if (node != null) {
                // Unlike onSample, this does not refresh currentSeriesId or mediaId, so the entry
                // uses the values from the last onSample call.
                addSample(node, offset, timeStamp, stateCode)
            }
        }
    }

    /**
     * Event 6 records the forward code and event 5 the rewind code, matching the numbers
     * classifyState returns. The reported timestamp becomes the sample's offset, and the current
     * clock becomes its timestamp.
     */
    override fun onTransportEvent(eventType: Int, timestamp: Long) {
        when (eventType) {
            6 -> {
                sdk?.log('D', "EVENT_FORWARD reported for ($timestamp)")
                recordSampleAt(timestamp, JsonUtil.currentTimestamp(), forwardCode)
            }
            5 -> {
                sdk?.log('D', "EVENT_REWIND reported for ($timestamp)")
                recordSampleAt(timestamp, JsonUtil.currentTimestamp(), rewindCode)
            }
            else -> sdk?.log('D', "Unhandled event - ($eventType)")
        }
    }

    /**
     * Event 1 records the pause code. The reported timestamp becomes the offset, and position
     * becomes the timestamp that findItem matches.
     */
    override fun onPauseEvent(eventType: Int, timestamp: Long, position: Long) {
        when (eventType) {
            1 -> {
                sdk?.log('D', "EVENT_PAUSE reported for ($timestamp, $position)")
                recordSampleAt(timestamp, position, pauseCode)
            }
            else -> sdk?.log('D', "Unhandled event - ($eventType)")
        }
    }

    /**
     * Joins consecutive entries with equal width and height by adding their durations; the first
     * entry of each group keeps its offset and timestamp. Example: 1080x1920 with duration 1000,
     * then 1080x1920 with 500, then 720x1280 with 0 gives 1080x1920 with 1500 and 720x1280 with 0.
     * Every output entry is a new object carrying currentSeriesId.
     */
    private fun mergeSameState(list: List<ViewportSample>): ArrayList<ViewportSample> {
        var current: ViewportSample? = null
        val output = ArrayList<ViewportSample>()
        for (item in list) {
            if (current == null) {
                current = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, item.duration)
            } else if (current.width != item.width || current.height != item.height) {
                output += current
                current = ViewportSample(currentSeriesId, item.width, item.height, item.offset, item.timestamp, item.duration)
            } else {
                current.duration += item.duration
            }
        }
        if (current != null) output += current
        return output
    }
}
