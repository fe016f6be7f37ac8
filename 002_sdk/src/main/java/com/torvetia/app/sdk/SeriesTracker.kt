package com.torvetia.app.sdk

/**
 * SeriesTracker collects time series information (exposure, volume, view) for elapsed main content that is being played.
 */
internal class SeriesTracker(val api: AppApi?, val processorType: Int) : TimeCallback, Notifier {
    /**
     * Default values
     */
    val unsetTime: Long = -1L
    /**
     * Used as the duration for regular and split entries. Its value 0 maps to no event code.
     */
    var defaultDuration: Int = 0
        private set
    /**
     * These negative values are stored in the duration field as event markers. They must not
     * collide with real durations, which are zero or positive.
     */
    val pauseEvent: Int = -100
    val forwardEvent: Int = -200
    val rewindEvent: Int = -300

    /**
     * Starts at -1. It is replaced by the viewability tracker's value on each recordInfo.
     */
    var currentState = -1
    var trackerId: String = ""
    var pendingInfo: ExposureSample? = null

    /**
     * List variables used to collect and store exposure, volume, view in tabular data
     */
    var timeSeries = arrayListOf<ExposureRecord>()
    var audioSeries = arrayListOf<AudioChunkInfo>()
    var viewSeries = arrayListOf<ViewTiming>()
    var viewPortSeries = arrayListOf<ViewTiming>()
    var deviceSizeSeries = arrayListOf<ViewTiming>()

    /**
     * Last entry of each series from the previous collection
     */
    var lastTimeSeries: ExposureRecord? = null
    var lastAudioSeries: AudioChunkInfo? = null
    var lastViewSeries: ViewTiming? = null
    var lastViewPortSeries: ViewTiming? = null
    var lastDeviceSizeSeries: ViewTiming? = null

    /**
     * Flags
     */
    private var active = false
    private var enabled = false

    // Constants
    enum class SeriesType() {
        AudioSeries,
        TimeSeries,
        DeviceSizeSeries,
        ViewPortSeries,
        ViewSeries
    }

    /**
     * This method add a new sample information using input of type Sample
     * @param info exposure info from sample
     * @param offset seconds up to sample time
     * @param timeStamp epoch time in seconds
     * @param durationOfTime reported length of time in seconds, or an event marker
     */
    private fun addSample(info: ExposureSample, offset: Long, timeStamp: Long, durationOfTime: Int) {
        // Add time series information based on Sample parameters
        timeSeries.add(ExposureRecord(trackerId, info.ratio, offset, timeStamp, durationOfTime))
        // Add audio series information based on Sample parameters
        addAudioSample(info, offset, timeStamp, durationOfTime)
        // Add device size series information based on Sample parameters
        addDeviceSizeSample(info, offset, timeStamp, durationOfTime)
        // Add view port series information based on Sample parameters
        addViewPortSample(info, offset, timeStamp, durationOfTime)
        // Add view series information based on Sample parameters
        addViewSample(info, offset, timeStamp, durationOfTime)
    }

    /**
     * Helper function for addSample(...) to add audio series
     * @param info exposure info from sample
     * @param offset seconds up to sample time
     * @param timeStamp epoch time in seconds
     * @param durationOfTime reported length of time in seconds, or an event marker
     */
    private fun addAudioSample(info: ExposureSample, offset: Long, timeStamp: Long, durationOfTime: Int) {
        // Locks on the tracker. recordInfo already holds this lock, so the reentrant monitor lets
        // this nested call proceed.
        synchronized(this) {
            // Audio series information based on Sample parameters
            var volumeToUse = (currentState)
            // When the sample's ratio equals currentState, the entry records currentState as its
            // value instead of the measured one. The same rule is used for the sizes in the
            // helpers below.
            if (info.ratio != currentState) volumeToUse = info.volume
            audioSeries.add(AudioChunkInfo(trackerId, volumeToUse, offset, timeStamp, durationOfTime))
        }
    }

    /**
     * Helper function for addSample(...) to add device size series
     * @param info exposure info from sample
     * @param offset seconds up to sample time
     * @param timeStamp epoch time in seconds
     * @param durationOfTime reported length of time in seconds, or an event marker
     */
    private fun addDeviceSizeSample(info: ExposureSample, offset: Long, timeStamp: Long, durationOfTime: Int) {
        // Device size series information based on Sample parameters
        var dimensionToUse = Pair(currentState, currentState)
        if (info.ratio != currentState) dimensionToUse = Pair(info.rootWidth, info.rootHeight)

        deviceSizeSeries.add(ViewTiming(currentState, dimensionToUse.first, dimensionToUse.second, offset, timeStamp, durationOfTime))
    }

    /**
     * Helper function for addSample(...) to add view port series
     * @param info exposure info from sample
     * @param offset seconds up to sample time
     * @param timeStamp epoch time in seconds
     * @param durationOfTime reported length of time in seconds, or an event marker
     */
    private fun addViewPortSample(info: ExposureSample, offset: Long, timeStamp: Long, durationOfTime: Int) {
        // View port series information based on Sample parameters
        var dimensionToUse = Pair(currentState, currentState)
        if (info.ratio != currentState) dimensionToUse = Pair(info.screenWidth, info.screenHeight)

        viewPortSeries.add(ViewTiming(currentState, dimensionToUse.first, dimensionToUse.second, offset, timeStamp, durationOfTime))
    }

    /**
     * Helper function for addSample(...) to add view series
     * @param info exposure info from sample
     * @param offset seconds up to sample time
     * @param timeStamp epoch time in seconds
     * @param durationOfTime reported length of time in seconds, or an event marker
     */
    private fun addViewSample(info: ExposureSample, offset: Long, timeStamp: Long, durationOfTime: Int) {
        // View series information based on Sample parameters
        var dimensionToUse = Pair(currentState, currentState)

        // With no target view, the entry keeps currentState for both width and height even when
        // the ratio differs.
        if (info.ratio != currentState) {
            if (info.targetView != null) {
                val size = Pair(info.targetView!!.width(), info.targetView!!.height())
                dimensionToUse = Pair(size.first, size.second)
            }
        }

        viewSeries.add(ViewTiming(currentState, dimensionToUse.first, dimensionToUse.second, offset, timeStamp, durationOfTime))
    }

    /**
     * This method closes audio series and append to array list
     */
    private fun closeAudioSeries(seriesValues: ArrayList<AudioChunkInfo>) {
        var lastValue: AudioChunkInfo? = null

        if (seriesValues.isNotEmpty()) {
            val endAudioSeries = seriesValues.last()
            // The closing entry begins where the last entry ends. For example, offset 40 plus
            // duration 10 gives 50.
            val offset = endAudioSeries.offset + endAudioSeries.duration
            lastValue = AudioChunkInfo(trackerId, endAudioSeries.volume, offset, Utils.currentTimeSeconds(), 5555)
        }
        // An empty list stays empty, so no closing entry is ever added on its own.
        lastValue?.let { seriesValues.add(lastValue) }
    }

    /**
     * This method closes time series and append new time series
     */
    private fun closeTimeSeries(seriesValues: ArrayList<ExposureRecord>) {
        var lastValue: ExposureRecord? = null

        if (seriesValues.isNotEmpty()) {
            val lastTimeSeries = seriesValues.last()
            // The closing entry keeps the last intersection, starts at its end offset, and uses
            // the current time.
            val offset = lastTimeSeries.offset + lastTimeSeries.duration
            lastValue = ExposureRecord(trackerId, lastTimeSeries.intersection, offset, Utils.currentTimeSeconds(), 5555)
        }
        lastValue?.let { seriesValues.add(lastValue) }
    }

    /**
     * This method closes device series values and append new device series values
     */
    private fun closeDeviceSizeSeries(seriesValues: ArrayList<ViewTiming>) {
        var lastValue: ViewTiming? = null

        if (seriesValues.isNotEmpty()) {
            val endDeviceSeries = seriesValues.last()
            val offset = endDeviceSeries.offset + endDeviceSeries.duration
            // Used for the device size, view port and view series alike, since all three hold
            // ViewTiming.
            lastValue = ViewTiming(currentState, endDeviceSeries.width, endDeviceSeries.height, offset, Utils.currentTimeSeconds(), 5555)
        }
        lastValue?.let { seriesValues.add(lastValue) }
    }

    /**
     * This method removes last item from the given series
     */
    private fun removeLastItem(seriesValues: ArrayList<ViewTiming>) {
        // Does nothing on an empty list.
        if (seriesValues.isNotEmpty()) seriesValues.removeLast()
    }

    /**
     * Metadata event code given event type
     */
    private fun eventCode(event: Int) : Int {
        // Translates the internal marker durations (-100, -300, -200) back to codes 1, 5 and 6.
        // Any other duration, including ordinary ones, yields -1.
        var metadataEventCode = -1

        when (event) {
            pauseEvent -> metadataEventCode = 1     // video is paused
            rewindEvent -> metadataEventCode = 5     // video is rewound
            forwardEvent -> metadataEventCode = 6    // video is seeking forward
        }

        return metadataEventCode
    }

    /**
     * Returns true if event is a pause event
     */
    private fun isPauseEvent(event: Int) : Boolean {
        return eventCode(event) == 1
    }

    /**
     * Splits size series segments using the stored samples between the first and last entry
     */
    private fun splitBySeries(validSeries: ArrayList<ViewTiming>, seriesType: SeriesType): ArrayList<ViewTiming> {
        // Only the original entries are copied unless viewabilityStorage is present. Without
        // storage, no split entries are produced.
        val splitValues = arrayListOf<ViewTiming>()

        if (api?.viewabilityStorage != null && validSeries.isNotEmpty()) {
            // Collect all samples as series in buffer
            val samplesInBuffer = api.viewabilityStorage.selectBetween(validSeries.first(), validSeries.last())

            for ((index, series) in validSeries.withIndex()) {
                splitValues.add(series)
                // Split at each sample collected over time series
                if (index < validSeries.lastIndex) {
                    val current = validSeries[index]
                    val next = validSeries[index+1]

                    // Stretches that begin or end with a pause marker are not split. Stored
                    // samples inside a paused interval therefore never create entries.
                    if (!isPauseEvent(current.duration) && !isPauseEvent(next.duration)) {
                        // Strict bounds keep samples that fall exactly on an existing entry's
                        // timestamp from being duplicated.
                        val innerSamples = samplesInBuffer.filter { it.timestamp > current.timestamp && it.timestamp < next.timestamp }

                        var mostRecentValues = Pair(current.width, current.height)

                        when (seriesType) {
                            SeriesType.DeviceSizeSeries -> {
                                innerSamples.forEach {
                                    val newValues = Pair(it.rootWidth, it.rootHeight)

                                    // An entry is added only when the size differs from the last
                                    // emitted one. Repeated identical samples produce a single
                                    // split.
                                    if (newValues != mostRecentValues) {
                                        // Split entries reuse the current entry's offset and take
                                        // the sample's own timestamp. They get defaultDuration,
                                        // which keeps eventCode at -1.
                                        splitValues.add(ViewTiming(currentState, newValues.first, newValues.second, current.offset, it.timestamp, defaultDuration))
                                        mostRecentValues = newValues
                                    }
                                }
                            }
                            SeriesType.ViewPortSeries -> {
                                innerSamples.forEach {
                                    val newMostRecentValues = Pair(it.screenWidth, it.screenHeight)

                                    if (newMostRecentValues != mostRecentValues) {
                                        splitValues.add(ViewTiming(currentState, newMostRecentValues.first, newMostRecentValues.second, current.offset, it.timestamp, defaultDuration))
                                        mostRecentValues = newMostRecentValues
                                    }
                                }
                            }
                            SeriesType.ViewSeries -> {
                                innerSamples.forEach {
                                    val newMostRecentValues = Pair(it.targetWidth, it.targetHeight)

                                    if (newMostRecentValues != mostRecentValues) {
                                        splitValues.add(ViewTiming(currentState, newMostRecentValues.first, newMostRecentValues.second, current.offset, it.timestamp, defaultDuration))
                                        mostRecentValues = newMostRecentValues
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }
        }

        return splitValues
    }

    /**
     * Function used to split between multiple audio samples that have different volumes
     */
    private fun splitAudioSeries(validSeries: ArrayList<AudioChunkInfo>) : ArrayList<AudioChunkInfo> {
        val splitValues = arrayListOf<AudioChunkInfo>()

        if (api?.viewabilityStorage != null && validSeries.isNotEmpty()) {
            // Collect all samples as series in buffer
            val samplesInBuffer = api.viewabilityStorage.selectBetween(validSeries.first(), validSeries.last())

            for ((index, series) in validSeries.withIndex()) {
                splitValues.add(series)
                // Split at each sample collected over time series
                if (index < validSeries.lastIndex) {
                    val current = validSeries[index]
                    val next = validSeries[index+1]

                    // As with the size series, volume splits are skipped on either side of a pause
                    // marker.
                    if (!isPauseEvent(current.duration) && !isPauseEvent(next.duration)) {
                        val innerSamples = samplesInBuffer.filter { it.timestamp > current.timestamp && it.timestamp < next.timestamp }

                        var mostRecentVolume = current.volume

                        innerSamples.forEach {
                            if (it.volume != mostRecentVolume) {
                                // An entry is added only on a volume change, anchored at the
                                // preceding entry's offset.
                                splitValues.add(AudioChunkInfo(trackerId, it.volume, current.offset, it.timestamp, defaultDuration))
                                mostRecentVolume = it.volume
                            }
                        }
                    }
                }

            }
        }

        return splitValues
    }

    /**
     * Splits time series segments using the stored samples between the first and last entry
     */
    private fun splitTimeSeries(validSeries: ArrayList<ExposureRecord>) : ArrayList<ExposureRecord> {
        val splitValues = arrayListOf<ExposureRecord>()

        if (api?.viewabilityStorage != null && validSeries.isNotEmpty()) {
            val samplesInBuffer = api.viewabilityStorage.selectBetween(validSeries.first(), validSeries.last())

            for ((index, series) in validSeries.withIndex()) {
                splitValues.add(series)
                // Split at each sample collected over time series
                if (index < validSeries.lastIndex) {
                    val current = validSeries[index]
                    val next = validSeries[index+1]

                    if (!isPauseEvent(current.duration) && !isPauseEvent(next.duration)) {
                        val innerSamples = samplesInBuffer.filter { it.timestamp > current.timestamp && it.timestamp < next.timestamp }

                        var mostRecentViewer = current.intersection

                        innerSamples.forEach {
                            // An entry is added only when the ratio differs from the last emitted
                            // ratio.
                            if (it.ratio != mostRecentViewer) {
                                splitValues.add(ExposureRecord(trackerId, it.ratio, current.offset, it.timestamp, defaultDuration))
                                mostRecentViewer = it.ratio
                            }
                        }
                    }
                }
            }
        }

        return splitValues
    }

    /**
     * Add event sample for original video feed
     */
    private fun addEventSample(offset: Long, timeStamp: Long, event: Int) {
        // A pause reuses the last recorded sample. Rewind and forward look up the stored sample at
        // or before the event time, falling back to the latest one. With no sample available, no
        // entry is added.
        if (event == pauseEvent) {
            pendingInfo?.let { addSample(it, offset, timeStamp, event) }
        } else {
            val samplesInBuffer = api?.viewabilityStorage
            var beforeOrEqualTimestamp = samplesInBuffer?.getAt(timeStamp)

            if (beforeOrEqualTimestamp == null) {
                beforeOrEqualTimestamp = samplesInBuffer?.latest
            }

            // The negative event value goes in as the duration. That is how the collect functions
            // later recognise marker entries through eventCode.
            beforeOrEqualTimestamp?.let { addSample(it, offset, timeStamp, event) }
        }
    }

    /**
     * This method merges consecutive entries with the same width and height by summing their durations
     * @param resultSeries collected series entries
     */
    private fun mergeSeries(resultSeries: List<ViewTiming>): ArrayList<ViewTiming> {
        // Runs of adjacent entries with equal width and height collapse into one, summing their
        // durations. For example, (100x50, 10) followed by (100x50, 5) becomes (100x50, 15). Each
        // merged entry is a fresh object, so the input entries are not modified.
        var viewTimeToMerge: ViewTiming? = null
        val mergedSeries = ArrayList<ViewTiming>()

        for (viewTime in resultSeries) {
            if (viewTimeToMerge == null) {
                viewTimeToMerge = ViewTiming(currentState, viewTime.width, viewTime.height, viewTime.offset, viewTime.timestamp, viewTime.duration)
                continue
            }

            if (viewTimeToMerge.width == viewTime.width && viewTimeToMerge.height == viewTime.height) {
                viewTimeToMerge.duration += viewTime.duration
            } else {
                mergedSeries.add(viewTimeToMerge)
                viewTimeToMerge = ViewTiming(currentState, viewTime.width, viewTime.height, viewTime.offset, viewTime.timestamp, viewTime.duration)
            }
        }

        // Flushes the run still open when the loop ends; an empty input leaves none.
        viewTimeToMerge?.let { mergedSeries.add(it) }

        return mergedSeries
    }

    /**
     * This method reports a list of time tracking information
     * Function is based on different states or series
     * @param timeStamp epoch time in seconds
     * @return MutableList<ExposureRecord>
     */
    fun collectTimeSeries(timeStamp: Long): MutableList<ExposureRecord> {
        val exposureReport = arrayListOf<ExposureRecord>()
        var reduced: ExposureRecord? = null
        var processed = false

        if (timeStamp > 0) {
            var previous: ExposureRecord? = null
            val validList = arrayListOf<ExposureRecord>()

            for (series in timeSeries) {
                // Only entries at or before the collection time count. Entries whose offset is
                // unsetTime (-1) are dropped.
                if (series.timestamp <= timeStamp) {
                    if (series.offset != unsetTime) validList.add(series)
                }
            }
            // Split time series information into segments by intersection changes (won't include pause events in between)
            val resultSeries = splitTimeSeries(validList)

            // Each pass either extends the open segment (reduced), emits it, or starts a new one.
            // previous always holds the entry seen one step earlier.
            resultSeries.forEach { current ->
                // processed only reflects the latest entry
                processed = false

                if (reduced == null) {
                    // The first segment of a collection with nothing carried over from the
                    // previous one. A leading forward marker opens no segment.
                    if (lastTimeSeries == null) {
                        when (eventCode(current.duration)) {
                            1 -> { // video is paused
                                // A pause emits a zero-length marker entry and also reopens a
                                // segment at the same point. processed stops that segment from
                                // being emitted twice at the end.
                                exposureReport.add(ExposureRecord(trackerId, current.intersection, current.offset, current.timestamp, defaultDuration))
                                reduced = ExposureRecord(trackerId, current.intersection, current.offset, current.timestamp, defaultDuration)
                                processed = true
                            }
                            6 -> { // video is seeking forward
                                reduced = null
                            }
                            else -> { // video is playing at the correct time positions
                                reduced = ExposureRecord(trackerId, current.intersection, current.offset, current.timestamp, current.duration)
                            }
                        }
                    } else {
                        // lastTimeSeries is the final entry of the previous collection. It is
                        // cleared once used, so it affects only the first entry here.
                        when (eventCode(current.duration)) {
                            1 -> { // video is paused
                                exposureReport.add(ExposureRecord(trackerId, current.intersection, current.offset, current.timestamp, defaultDuration))
                            }
                            5, 6 -> {
                                // After a seek, an entry is emitted only when the ratio differs
                                // from the one carried over.
                                if (lastTimeSeries!!.intersection != current.intersection) {
                                    exposureReport.add(ExposureRecord(trackerId, current.intersection, lastTimeSeries!!.offset, current.timestamp, defaultDuration))
                                }
                                lastTimeSeries = null
                            }
                            else -> {
                                // When the tracker is enabled but not started, the segment
                                // restarts at the current offset with defaultDuration instead of
                                // bridging from the previous collection.
                                reduced = if (enabled && !active) {
                                    ExposureRecord(trackerId, current.intersection, current.offset, current.timestamp, defaultDuration)
                                } else {
                                    // The span is measured from the carried-over offset. For
                                    // example, last offset 30 and current offset 45 give a
                                    // duration of 15. Long to Int uses toInt, which truncates.
                                    val offsetInterval = (current.offset - lastTimeSeries!!.offset).toInt()
                                    ExposureRecord(trackerId, current.intersection, lastTimeSeries!!.offset, current.timestamp, offsetInterval)
                                }
                                lastTimeSeries = null
                            }
                        }
                    }
                } else {
                    when {
                        // On a ratio change the open segment is emitted, unless the previous entry
                        // was a pause (its marker was already emitted). The new segment starts at
                        // the previous entry's offset.
                        previous!!.intersection != current.intersection -> {
                            if (eventCode(previous!!.duration) != 1) exposureReport.add(reduced!!)

                            when (eventCode(current.duration)) {
                                // A forward seek emits a zero-length entry and closes tracking.
                                // The next entry then starts fresh through the reduced == null
                                // path.
                                6 -> {
                                    exposureReport.add(ExposureRecord(trackerId,
                                        current.intersection,
                                        previous!!.offset,
                                        current.timestamp,
                                        defaultDuration))
                                    reduced = null
                                }
                                else -> reduced = ExposureRecord(trackerId,
                                    current.intersection,
                                    previous!!.offset,
                                    current.timestamp,
                                    (current.offset - previous!!.offset).toInt())
                            }
                        }
                        // On a pause the open segment is emitted first, then a zero-length pause
                        // entry, and a new segment starts at the pause point.
                        eventCode(current.duration) == 1 -> { // video is paused
                            exposureReport.add(reduced!!)
                            exposureReport.add(ExposureRecord(trackerId,
                                current.intersection,
                                current.offset,
                                current.timestamp,
                                defaultDuration))
                            reduced = ExposureRecord(trackerId,
                                current.intersection,
                                current.offset,
                                current.timestamp,
                                defaultDuration)
                            processed = true
                        }
                        // A seek closes the open segment. It is emitted unless the previous entry
                        // was a pause, since in that case it was already emitted.
                        eventCode(current.duration) == 5 || eventCode(current.duration) == 6 -> { // video is rewound or seeking forward
                            if (eventCode(previous!!.duration) != 1) exposureReport.add(reduced!!)
                            reduced = null
                        }
                        else -> {
                            // Same ratio and no marker: the open segment grows to span from its
                            // start to this offset. For example, a start at 10 and a current
                            // offset of 25 give 15.
                            reduced!!.duration = (current.offset - reduced!!.offset).toInt()
                        }
                    }
                }
                previous = current
            }
            // When a Sample comes in and pause event resides outside of buffer lifecycle
            if (!processed) reduced?.let { exposureReport.add(it) }

            // The last entry is carried over to bridge into the next collection. It is left
            // unchanged when nothing was valid.
            if (resultSeries.isNotEmpty()) lastTimeSeries = resultSeries.last()
        }

        // Always appends a closing entry when the report is non-empty. It starts at the last
        // entry's offset plus its duration: offset 40 with duration 10 gives 50. It has the
        // current time and the fixed duration 5555.
        closeTimeSeries(exposureReport)

        return exposureReport
    }

    /**
     * This method collects audio chunk information and volume series based on volume metadata
     * @param timeStamp epoch time in seconds
     */
    fun collectAudioSeries(timeStamp: Long) : MutableList<AudioChunkInfo> {
        val audioSeriesReport = arrayListOf<AudioChunkInfo>()
        var reduced: AudioChunkInfo? = null
        var processed = false

        if (timeStamp > 0) {
            var previous: AudioChunkInfo? = null
            val validList = arrayListOf<AudioChunkInfo>()

            for (series in audioSeries) {
                if (series.timestamp <= timeStamp) {
                    if (series.offset != unsetTime) validList.add(series)
                }
            }

            val resultSeries = splitAudioSeries(validList)

            resultSeries.forEach { current ->
                // processed only reflects the latest entry
                processed = false

                if (reduced == null) {
                    if (lastAudioSeries == null) {
                        // Same state machine as collectTimeSeries, keyed on volume instead of
                        // intersection.
                        when (eventCode(current.duration)) {
                            1 -> { // video is paused
                                audioSeriesReport.add(AudioChunkInfo(trackerId, current.volume, current.offset, current.timestamp, defaultDuration))
                                reduced = AudioChunkInfo(trackerId, current.volume, current.offset, current.timestamp, defaultDuration)
                                processed = true
                            }
                            6 -> { // video is seeking forward
                                reduced = null
                            }
                            else -> { // video is playing at the correct time positions
                                reduced = AudioChunkInfo(trackerId, current.volume, current.offset, current.timestamp, current.duration)
                            }
                        }
                    } else {
                        when (eventCode(current.duration)) {
                            1 -> { // video is paused
                                audioSeriesReport.add(AudioChunkInfo(trackerId, current.volume, current.offset, current.timestamp, defaultDuration))
                            }
                            5, 6 -> {
                                if (lastAudioSeries!!.volume != current.volume) {
                                    audioSeriesReport.add(AudioChunkInfo(trackerId, current.volume, lastAudioSeries!!.offset, current.timestamp, defaultDuration))
                                }
                                lastAudioSeries = null
                            }
                            else -> {
                                reduced = if (enabled && !active) {
                                    AudioChunkInfo(trackerId, current.volume, current.offset, current.timestamp, defaultDuration)
                                } else {
                                    // The span from the carried-over offset to the current one.
                                    // For example, 30 to 45 gives 15.
                                    val audioOffset = (current.offset - lastAudioSeries!!.offset).toInt()
                                    AudioChunkInfo(trackerId, current.volume, lastAudioSeries!!.offset, current.timestamp, audioOffset)
                                }
                                lastAudioSeries = null
                            }
                        }
                    }
                } else {
                    when {
                        // A volume change emits the open chunk, unless the previous entry was a
                        // pause, and starts a new one at the previous offset.
                        previous!!.volume != current.volume -> {
                            if (eventCode(previous!!.duration) != 1) audioSeriesReport.add(reduced!!)

                            when (eventCode(current.duration)) {
                                6 -> {
                                    audioSeriesReport.add(AudioChunkInfo(trackerId,
                                        current.volume,
                                        previous!!.offset,
                                        current.timestamp,
                                        defaultDuration))
                                    reduced = null
                                }
                                else -> reduced = AudioChunkInfo(trackerId,
                                    current.volume,
                                    previous!!.offset,
                                    current.timestamp,
                                    (current.offset - previous!!.offset).toInt())
                            }
                        }
                        eventCode(current.duration) == 1 -> { // video is paused
                            audioSeriesReport.add(reduced!!)
                            audioSeriesReport.add(AudioChunkInfo(trackerId,
                                current.volume,
                                current.offset,
                                current.timestamp,
                                defaultDuration))
                            reduced = AudioChunkInfo(trackerId,
                                current.volume,
                                current.offset,
                                current.timestamp,
                                defaultDuration)
                            processed = true
                        }
                        eventCode(current.duration) == 5 || eventCode(current.duration) == 6 -> { // video is rewound or seeking forward
                            if (eventCode(previous!!.duration) != 1) audioSeriesReport.add(reduced!!)
                            reduced = null
                        }
                        else -> {
                            // Same volume: the open chunk is stretched to the current offset.
                            reduced!!.duration = (current.offset - reduced!!.offset).toInt()
                        }
                    }
                }
                previous = current
            }

            // Unlike the size series, the carried-over entry here is updated after this final
            // flush. Neither value affects the other.
            if (!processed) reduced?.let { audioSeriesReport.add(it) }

            if (resultSeries.isNotEmpty()) lastAudioSeries = resultSeries.last()
        }

        // The audio report keeps its closing entry. The size series remove theirs again.
        closeAudioSeries(audioSeriesReport)

        return audioSeriesReport
    }

    /**
     * This method collects device size series of type ViewTiming
     * @param timeStamp epoch time in seconds
     * @return a list containing device series information
     */
    fun collectDeviceSizeSeries(timeStamp: Long) : MutableList<ViewTiming> {
        var deviceSizeResults: ArrayList<ViewTiming> = arrayListOf()
        var reduced: ViewTiming? = null
        var processed = false

        if (timeStamp > 0) {
            var previous: ViewTiming? = null
            val validList = arrayListOf<ViewTiming>()

            for (series in deviceSizeSeries) {
                if (series.timestamp <= timeStamp) {
                    if (series.offset != unsetTime) validList.add(series)
                }
            }
            // Split device series information into segments by width/height changes (won't include pause events in between)
            val resultSeries = splitBySeries(validList, SeriesType.DeviceSizeSeries)

            resultSeries.forEach { current ->
                // processed only reflects the latest entry
                processed = false

                if (reduced == null) {
                    if (lastDeviceSizeSeries == null) {
                        // Unlike time and audio, the size series emit no zero-length entry for a
                        // leading pause. They only open a segment.
                        when (eventCode(current.duration)) {
                            1 -> { // video is paused
                                reduced = ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration)
                            }
                            6 -> { // video is seeking forward
                                reduced = null
                            }
                            else -> { // video is playing at the correct time positions
                                reduced = ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, current.duration)
                            }
                        }
                    } else {
                        when (eventCode(current.duration)) {
                            // A pause right after a carried-over entry adds nothing and keeps
                            // lastDeviceSizeSeries for the next entry.
                            1 -> { // video is paused
                            }
                            5, 6 -> { // video is rewound or seeking forward
                                // A seek after a carried-over entry emits a zero-length entry at
                                // the current size, whether or not the size changed.
                                deviceSizeResults.add(ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration))
                                lastDeviceSizeSeries = null
                            }
                            else -> { // video is playing at the correct time positions
                                reduced = if (enabled && !active) {
                                    ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration)
                                } else {
                                    val duration = (current.offset - lastDeviceSizeSeries!!.offset).toInt()
                                    ViewTiming(currentState, current.width, current.height, lastDeviceSizeSeries!!.offset, current.timestamp, duration)
                                }

                                lastDeviceSizeSeries = null
                            }
                        }
                    }
                } else {
                    when {
                        // A size change (width or height) emits the open segment, unless the
                        // previous entry was a pause, and starts a new one at the previous offset.
                        previous!!.width != current.width || previous!!.height != current.height -> { // width or height changed
                            if (eventCode(previous!!.duration) != 1) deviceSizeResults.add(reduced!!) // Add previous time series if not a pause event

                            when (eventCode(current.duration)) {
                                6 -> { // video is seeking forward
                                    reduced = null
                                }
                                else -> { // video is playing at the correct time positions
                                    reduced = ViewTiming(currentState, current.width, current.height, previous!!.offset, current.timestamp, (current.offset - previous!!.offset).toInt())
                                }
                            }
                        }
                        eventCode(current.duration) == 1 -> { // video is paused
                            // Emitted unconditionally. On a pause the segment is known to be open,
                            // because reduced is non-null in this branch.
                            deviceSizeResults.add(reduced!!)
                            deviceSizeResults.add(ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration))
                            reduced = ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration)
                            processed = true
                        }
                        eventCode(current.duration) == 5 || eventCode(current.duration) == 6 -> { // video is rewound or seeking forward
                            if (eventCode(previous!!.duration) != 1) {
                                // reduced exists
                                deviceSizeResults.add(reduced!!)
                            }
                            reduced = null
                        }
                        else -> { // video is playing at the same width and height
                            // Same size and no marker: the segment now spans from its start to
                            // this offset.
                            reduced!!.duration = (current.offset - reduced!!.offset).toInt()
                        }
                    }
                }

                previous = current
            }

            // The carried-over entry is updated before the final flush. The flush reads only
            // reduced and processed, so the order does not change the result.
            if (resultSeries.isNotEmpty()) lastDeviceSizeSeries = resultSeries.last()

            // When a Sample comes in and pause event resides outside of buffer lifecycle
            if (!processed) reduced?.let { deviceSizeResults.add(it) }

            // merge consecutive entries of the same size
            deviceSizeResults = mergeSeries(deviceSizeResults)
        }

        if (deviceSizeResults.size > 0) {
            // The closing entry appended here is taken off again by removeLastItem, so the
            // returned list ends with the last real segment.
            closeDeviceSizeSeries(deviceSizeResults)
            removeLastItem(deviceSizeResults)
        }

        return deviceSizeResults
    }

    /**
     * This method collects view port series of type ViewTiming
     * @param timeStamp epoch time in seconds
     * @return a list containing view port series information
     */
    fun collectViewPortSeries(timeStamp: Long) : MutableList<ViewTiming> {
        var viewPortSeriesResults = arrayListOf<ViewTiming>()
        var reduced: ViewTiming? = null
        var processed = false

        if (timeStamp > 0) {
            var previous: ViewTiming? = null
            val validList = arrayListOf<ViewTiming>()

            for (series in viewPortSeries) {
                if (series.timestamp <= timeStamp) {
                    if (series.offset != unsetTime) validList.add(series)
                }
            }
            // Split view port series information into segments by width/height changes (won't include pause events in between)
            val resultSeries = splitBySeries(validList, SeriesType.ViewPortSeries)

            resultSeries.forEach { current ->
                // processed only reflects the latest entry
                processed = false

                if (reduced == null) {
                    if (lastViewPortSeries == null) {
                        when (eventCode(current.duration)) {
                            1 -> { // video is paused
                                reduced = ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration)
                            }
                            6 -> { // video is seeking forward
                                reduced = null
                            }
                            else -> { // video is playing at the correct time positions
                                reduced = ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, current.duration)
                            }
                        }
                    } else {
                        when (eventCode(current.duration)) {
                            1 -> { // video is paused
                            }
                            5, 6 -> { // video is rewound or seeking forward
                                viewPortSeriesResults.add(ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration))
                                lastViewPortSeries = null
                            }
                            else -> { // video is playing at the correct time positions
                                // Enabled but not started: the segment restarts at the current
                                // offset instead of bridging from the previous collection.
                                reduced = if (enabled && !active) {
                                    ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration)
                                }
                                else {
                                    // For example, a carried-over offset of 30 and a current
                                    // offset of 45 give a duration of 15.
                                    val duration = (current.offset - lastViewPortSeries!!.offset).toInt()
                                    ViewTiming(currentState, current.width, current.height, lastViewPortSeries!!.offset, current.timestamp, duration)
                                }
                                lastViewPortSeries = null
                            }
                        }
                    }
                } else {
                    when {
                        previous!!.width != current.width || previous!!.height != current.height -> { // width or height changed
                            if (eventCode(previous!!.duration) != 1) viewPortSeriesResults.add(reduced!!) // If not a pause event (metadata information)

                            when (eventCode(current.duration)) {
                                6 -> { // video is seeking forward
                                    reduced = null
                                }
                                else -> { // video is playing at the correct time positions
                                    reduced = ViewTiming(currentState, current.width, current.height, previous!!.offset, current.timestamp, (current.offset - previous!!.offset).toInt())
                                }
                            }
                        }
                        eventCode(current.duration) == 1 -> { // video is paused
                            viewPortSeriesResults.add(reduced!!)
                            viewPortSeriesResults.add(ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration))
                            reduced = ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration)
                            processed = true
                        }
                        eventCode(current.duration) == 5 || eventCode(current.duration) == 6 -> { // video is rewound or seeking forward
                            if (eventCode(previous!!.duration) != 1) {
                                // reduced exists
                                viewPortSeriesResults.add(reduced!!)
                            }
                            reduced = null
                        }
                        else -> { // video is playing at the same width and height
                            reduced!!.duration = (current.offset - reduced!!.offset).toInt()
                        }
                    }
                }

                previous = current
            }

            if (resultSeries.isNotEmpty()) lastViewPortSeries = resultSeries.last()

            if (!processed) reduced?.let { viewPortSeriesResults.add(it) }

            // merge consecutive entries of the same size
            viewPortSeriesResults = mergeSeries(viewPortSeriesResults)
        }

        if (viewPortSeriesResults.size > 0) {
            // The close-then-remove pair leaves the merged list as it was before this block.
            closeDeviceSizeSeries(viewPortSeriesResults)
            removeLastItem(viewPortSeriesResults)
        }

        return viewPortSeriesResults
    }

    /**
     * This method collects view series information of type ViewTiming
     * @param timeStamp epoch time in seconds
     * @return a list containing view series information
     */
    fun collectViewSeries(timeStamp: Long) : MutableList<ViewTiming> {
        var viewSeriesResults: ArrayList<ViewTiming> = arrayListOf()
        var reduced: ViewTiming? = null
        var processed = false

        if (timeStamp > 0) {
            var previous: ViewTiming? = null
            val validList = arrayListOf<ViewTiming>()

            for (series in viewSeries) {
                if (series.timestamp <= timeStamp) {
                    if (series.offset != unsetTime) validList.add(series)
                }
            }
            // Split view series information into segments by width/height changes (won't include pause events in between)
            val resultSeries = splitBySeries(validList, SeriesType.ViewSeries)

            resultSeries.forEach { current ->
                // processed only reflects the latest entry
                processed = false

                if (reduced == null) {
                    if (lastViewSeries == null) {
                        when (eventCode(current.duration)) {
                            1 -> { // video is paused
                                reduced = ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration)
                            }
                            6 -> { // video is seeking forward
                                reduced = null
                            }
                            else -> { // video is playing at the correct time positions
                                reduced = ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, current.duration)
                            }
                        }
                    } else {
                        when (eventCode(current.duration)) {
                            1 -> { // video is paused
                            }
                            5, 6 -> { // video is rewound or seeking forward
                                viewSeriesResults.add(ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration))
                                lastViewSeries = null
                            }
                            else -> { // video is playing at the correct time positions
                                // Same reset rule as the other series when the tracker is enabled
                                // but not started.
                                reduced = if (enabled && !active) {
                                    ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration)
                                }
                                else {
                                    val duration = (current.offset - lastViewSeries!!.offset).toInt()
                                    ViewTiming(currentState, current.width, current.height, lastViewSeries!!.offset, current.timestamp, duration)
                                }
                                lastViewSeries = null
                            }
                        }
                    }
                } else {
                    when {
                        previous!!.width != current.width || previous!!.height != current.height -> { // width or height changed
                            if (eventCode(previous!!.duration) != 1) viewSeriesResults.add(reduced!!) // Add previous time series if not a pause event

                            when (eventCode(current.duration)) {
                                6 -> { // video is seeking forward
                                    reduced = null
                                }
                                else -> { // video is playing at the correct time positions
                                    reduced = ViewTiming(currentState, current.width, current.height, previous!!.offset, current.timestamp, (current.offset - previous!!.offset).toInt())
                                }
                            }
                        }
                        eventCode(current.duration) == 1 -> { // video is paused
                            viewSeriesResults.add(reduced!!)
                            viewSeriesResults.add(ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration))
                            reduced = ViewTiming(currentState, current.width, current.height, current.offset, current.timestamp, defaultDuration)
                            processed = true
                        }
                        eventCode(current.duration) == 5 || eventCode(current.duration) == 6 -> { // video is rewound or seeking forward
                            if (eventCode(previous!!.duration) != 1) {
                                // reduced exists
                                viewSeriesResults.add(reduced!!)
                            }
                            reduced = null
                        }
                        else -> { // video is playing at the same width and height
                            reduced!!.duration = (current.offset - reduced!!.offset).toInt()
                        }
                    }
                }

                previous = current
            }

            if (resultSeries.isNotEmpty()) lastViewSeries = resultSeries.last()

            // When a Sample comes in and pause event resides outside of buffer lifecycle
            if (!processed) reduced?.let { viewSeriesResults.add(it) }

            // merge consecutive entries of the same size
            viewSeriesResults = mergeSeries(viewSeriesResults)
        }

        if (viewSeriesResults.size > 0) {
            // As with the other size series, the closing entry is removed again before returning.
            closeDeviceSizeSeries(viewSeriesResults)
            removeLastItem(viewSeriesResults)
        }

        return viewSeriesResults
    }

    /**
     * This method records sample information for the given timestamp
     * @param info exposure information from sample
     * @param offset seconds up to sample time
     * @param timeStamp epoch time in seconds
     */
    fun recordInfo(info: ExposureSample, offset: Long, timeStamp: Long) {
        synchronized(this) {
            if (api != null) {
                api.viewabilityTracker?.let { currentState = it.viewContainerNa }
                api.viewabilityTracker?.let { trackerId = it.flushDelimiter }
            }

            // Regular samples carry defaultDuration (0). eventCode maps 0 to -1, so they never
            // count as pause, rewind or forward markers.
            addSample(info, offset, timeStamp, defaultDuration)
            // Kept so a later pause event can reuse the most recent sample's exposure, volume and
            // sizes.
            pendingInfo = info
        }
    }

    /**
     * Returns true if the time series contains an intersection other than currentState
     */
    fun containsCurrentState(): Boolean {
        // Despite the name, this is true when any intersection differs from currentState. It is
        // false for an empty time series.
        return timeSeries.any { series -> series.intersection != currentState }
    }

    /**
     * This method resets time, audio, view, device size, and view port series values from observers
     */
    fun resetLastSeries() {
        // Clearing these makes the next collection start fresh instead of bridging offsets from
        // the previous one.
        lastTimeSeries = null
        lastAudioSeries = null
        lastViewSeries = null
        lastDeviceSizeSeries = null
        lastViewPortSeries = null
    }

    /**
     * This method removes expired sample information from series lists
     * @param timeStamp in seconds as epoch time
     */
    fun removeExpired(timeStamp: Long) {
        // The boundary is inclusive: entries exactly at timeStamp are removed too, matching the <=
        // used when collecting.
        timeSeries.removeAll { timeSeries -> timeSeries.timestamp <= timeStamp }
        viewSeries.removeAll { viewSeries -> viewSeries.timestamp <= timeStamp }
        viewPortSeries.removeAll { viewPortSeries -> viewPortSeries.timestamp <= timeStamp }
        deviceSizeSeries.removeAll { deviceSizeSeries -> deviceSizeSeries.timestamp <= timeStamp }
        audioSeries.removeAll { audioSeries -> audioSeries.timestamp <= timeStamp }
    }

    /**
     * On progress
     * @param event metadata event code
     * @param offset seconds since start
     * @param offsetArrivalTimeInMillis arrival time of the offset in milliseconds
     */
    override fun onProgress(event: Int, offset: Long, offsetArrivalTimeInMillis: Long) {
        // Integer division truncates milliseconds to whole seconds. For example, 12345678 ms
        // becomes 12345 s. All series timestamps are compared in seconds.
        val roundedTimeStamp = offsetArrivalTimeInMillis / 1000

        // The incoming codes 1, 5 and 6 are the same numbers eventCode returns for the internal
        // markers. Other codes are only logged and add nothing.
        when (event) {
            1 -> { // pause
                api?.log('D', "EVENT_PAUSE reported for ($offset, $roundedTimeStamp)")
                addEventSample(offset, roundedTimeStamp, pauseEvent)
            }
            5 -> { // rewind
                api?.log('D', "EVENT_REWIND reported for ($offset, $roundedTimeStamp)")
                addEventSample(offset, roundedTimeStamp, rewindEvent)
            }
            6 -> { // forward
                api?.log('D', "EVENT_FORWARD reported for ($offset, $roundedTimeStamp)")
                addEventSample(offset, roundedTimeStamp, forwardEvent)
            }
            else -> {
                api?.log('D', "Unhandled event - ($event)")
            }
        }
    }

    /**
     * Enables the tracker
     */
    fun enable() {
        // Once enabled, a collection that bridges from the previous one restarts at the current
        // offset until onStart sets active.
        enabled = true
    }

    /**
     * Marks the tracker as active
     */
    override fun onStart() {
        active = true
    }

    /**
     * Marks the tracker as inactive
     */
    override fun onStop() {
        active = false
    }
}
