package com.torvetia.app.sdk

import java.util.ArrayList
import java.util.HashMap

// Timestamp-keyed store of impression snapshots.
class EntryBuffer {
    // Snapshots keyed by ImpressionEvent.timestamp.
    var entries: HashMap<Long, ImpressionEvent> = hashMapOf()
    var lastEntry: ImpressionEvent? = null

    // Skip if ratio/volume/target are unchanged so we don't pile up
    // identical entries during a long stable run.
    fun addEntry(item: ImpressionEvent) {
        // The first entry after construction or clear is always stored.
        if (lastEntry == null) {
            entries[item.timestamp] = item
        } else {
            // Anything different from the last entry is worth snapshotting.
            if (lastEntry!!.ratio != item.ratio ||
                lastEntry!!.volume != item.volume ||
                lastEntry!!.targetView != item.targetView
            ) {
                // A changed entry overwrites any existing entry with the same timestamp.
                entries[item.timestamp] = item
            }
        }
        // Updated even when the item is skipped, so each comparison is against the latest item
        // seen, not the latest stored one.
        lastEntry = item
    }

    fun clear(){
        // Clearing keeps the newest entry because removeBefore never drops the last key.
        removeBefore(Utils.currentTimestamp())
        lastEntry = null
    }

    // Drop everything older than `timestamp` except the most recent entry.
    fun removeBefore(timestamp: Long) {
        if (entries.isNotEmpty()) {
            val sortedEntries = entries.toSortedMap()
            val lastKey = sortedEntries.keys.last()
            entries.keys
                .filter { it < timestamp && it != lastKey }
                .also { toRemove -> entries.keys.removeAll(toRemove) }
        }
    }

    fun getLatest(): ImpressionEvent? {
        return if (entries.isNotEmpty()) {
            // Sorting by key makes this the entry with the highest timestamp, regardless of
            // insertion order.
            entries.toSortedMap().values.last()
        } else {
            null
        }
    }

    // Exact-match lookup with a fallback to the closest earlier key that
    // still has a later key after the timestamp.
    fun findEntry(timestamp: Long): ImpressionEvent? {
        var item: ImpressionEvent? = entries[timestamp]
        if (item == null) {
            val keys = entries.keys.toList().sortedDescending()
            if (keys.isNotEmpty()) {
                // Starting prev at the largest key means a timestamp above every key matches
                // nothing and returns null.
                var prev = keys.first()
                for (key in keys) {
                    // Keys are walked descending; with keys 30, 20 and 10, timestamp 25 returns
                    // the entry at 20, while timestamp 5 finds no key below it and returns null.
                    if (timestamp > key && timestamp < prev) {
                        return entries[key]
                    }
                    prev = key
                }
            }
        }
        return item;
    }

    // Return all snapshots whose timestamp falls strictly between the two
    // anchors, in ascending order. Anchors of other or mismatched types
    // leave the keys unfiltered.
    fun selectBetween(prevTimeSeries: Any, current: Any): ArrayList<ImpressionEvent> {
        val list = ArrayList<ImpressionEvent>();
        var keys = entries.keys.toList().sorted()
        // Both bounds are exclusive, so entries sitting exactly on either anchor's timestamp are
        // left out.
        keys = if (prevTimeSeries is TimeSeries && current is TimeSeries)  {
            keys.filter { it > prevTimeSeries.timestamp && it < current.timestamp }
        } else if (prevTimeSeries is AudioSeries && current is AudioSeries) {
            keys.filter { it > prevTimeSeries.timestamp && it < current.timestamp }
        } else if (prevTimeSeries is SizeSeries && current is SizeSeries) {
            keys.filter { it > prevTimeSeries.timestamp && it < current.timestamp }
        } else keys
        keys.forEach { key ->
            entries[key]?.also {
                list.add(it)
            }
        }
        return list;
    }

}
