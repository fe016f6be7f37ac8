/*
 * Keeps exposure samples in a map keyed by timestamp and answers time-based lookups over them. add
 * stores a sample only when its ratio, volume or targetView differs from the previous add, so a
 * run of identical readings keeps just its first timestamp. The map is unordered, so lookups sort
 * its keys on every call, and pruning always spares the newest sample.
 */
package com.torvetia.app.sdk

class SampleStore {



    var samples:HashMap<Long, ExposureSample> = HashMap<Long, ExposureSample>()
    /**
     * Holds the last sample given to add, whether or not it was stored, so changes are detected
     * against that sample.
     */
    var lastSample: ExposureSample? = null

    fun add(item:ExposureSample) {
        if(lastSample == null) {

            samples[item.timestamp] = item
        } else {

            if(lastSample!!.ratio != item.ratio || lastSample!!.volume != item.volume || lastSample!!.targetView != item.targetView) {
                samples[item.timestamp] = item

             }

        }

        lastSample = item

    }


    fun clear() {

        // Pruning at the current time drops every sample except the newest, and clearing
        // lastSample makes the next add store unconditionally.
        this.removeOlderThan(Utils.currentTimestamp())
        lastSample = null
    }

    fun removeOlderThan(timestamp:Long) {

        if(samples.size > 0 ) {
            // the most recent sample is always kept
            val latest = samples.toSortedMap().keys.last()

            // For example, keys 5, 10 and 15 pruned at 12 lose 5 and 10, and pruned at 20 they
            // still keep 15.
            val toRemove = ArrayList<Long>()
            samples.keys.forEach { ts ->
                if (ts < timestamp && ts != latest) {
                    toRemove.add(ts)
                }
            }
            samples.keys.removeAll(toRemove)

        }
    }

    fun getLatest(): ExposureSample? {
        if(samples.size > 0 ) {
            return samples.toSortedMap().values.last()
        } else {
            return null
        }
    }

    /**
     * When there is no exact key, the keys are walked newest first and the method returns the
     * sample at the first ts where ts < timestamp < the next newer key. For example, keys 10, 20,
     * 30 with 25 give the sample at 20, while 35 or 5 give null.
     */
    fun getAt(timestamp:Long):ExposureSample? {

        var sample = samples[timestamp]

        if(sample == null) {
            val timestamps = samples.keys.sortedDescending()
            if(timestamps.isNotEmpty()) {
                var last = timestamps.first()
                for (ts in timestamps) {
                    if (timestamp in (ts + 1) until last) {

                        sample = samples[ts]
                        break
                    }
                    last = ts

                }
            }

        }
        return sample
    }

    /**
     * Both bounds are exclusive and results come in ascending time, while arguments that are not a
     * matching pair of these types leave every sample unfiltered.
     */
    fun selectBetween(prevTimeSeries: Any,current : Any): ArrayList<ExposureSample> {

        val series = ArrayList<ExposureSample>()

        var timestamps = samples.keys.sorted()

        when {
            (prevTimeSeries is ExposureRecord && current is ExposureRecord) -> {

                timestamps = timestamps.filter { prevTimeSeries.timestamp < it && it < current.timestamp }

            }
            (prevTimeSeries is AudioChunkInfo && current is AudioChunkInfo) -> {
                timestamps = timestamps.filter { prevTimeSeries.timestamp < it && it < current.timestamp }

            }

            (prevTimeSeries is  ViewTiming && current is ViewTiming) -> {
                timestamps = timestamps.filter { prevTimeSeries.timestamp < it && it < current.timestamp }
            }

        }

        timestamps.forEach {

            val seriesItem = samples[it]

            if(seriesItem != null) {
                series.add(seriesItem)
            }
        }


        return series

    }


}
