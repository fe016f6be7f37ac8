/*
 * Stores view events keyed by timestamp and skips an event that repeats the previous one's level,
 * order and view. Lookups walk the keys in sorted order. An event whose timestamp is already a key
 * replaces the stored one.
 */
package com.torvetia.app.sdk

internal class ItemHistory {
    var items = HashMap<Long, ViewEvent>()
    var lastItem : ViewEvent? = null

    fun addItem(item: ViewEvent) {
        if (lastItem == null){
            items[item.timestamp] = item
        }else{
            // The check compares against the last event received, not the last one stored, because
            // lastItem is updated even on a skip. So a run of identical events keeps only its
            // first.
            if(lastItem?.level == item.level && lastItem?.order == item.order){
                if ( lastItem?.view == item.view ) {
                    //Don't add
                }else{
                    items[item.timestamp] = item
                }
            }else{
                items[item.timestamp] = item
            }
        }

        lastItem = item
    }

    fun clear(){
        items = createHashMap()
        lastItem = null
    }

    fun removeItemsBefore(timestamp: Long){
        if(items.size > 0){
            var sorted = items.toSortedMap()
            // The newest key survives pruning even when it is older than timestamp; keys 5 and 8
            // with timestamp 10 leave only 8.
            val lastInSortedMap = sorted.keys.last()

            val listToRemove = ArrayList<Long>()
            items.keys.forEach() {
                if (it < timestamp) {
                    if(it != lastInSortedMap){
                        listToRemove.add(it)
                    }
                }
            }

            items.keys.removeAll(listToRemove)
        }
    }

    fun getLatestItem() : ViewEvent? {

        if(items.size > 0){
            var sorted = items.toSortedMap()
            // toSortedMap orders keys ascending, so the last value is the newest event.
            return sorted.values.last()
        }
        return null
    }

    fun findItem(timestamp: Long) : ViewEvent? {
        var item = items[timestamp]
        // Without an exact match, this returns the event with the largest key below timestamp, but
        // only when timestamp is also below the next larger key. With keys 10, 20 and 30,
        // timestamp 25 gives the event at 20, while 35 or 5 give null.
        if(item == null){
            var timestamps : Collection<Long> = items.keys
            timestamps =  timestamps.sortedDescending()
            if(timestamps.isNotEmpty()) {
                var last = timestamps.first()
                timestamps.forEach() {
                    if (timestamp > it && timestamp < last) {
                        return items[it]
                    }else{
                        last = it
                    }
                }
            }
        }
        return item
    }

    fun getItemsBetween(prevTimeSeries: Any, current: Any): ArrayList<ViewEvent> {
        val listRv = ArrayList<ViewEvent>()

        var list = items.keys.sorted()

        // Bounds are exclusive. When both arguments are not the same one of these three types, no
        // filter runs and every event is returned, ascending by timestamp.
        if(prevTimeSeries is FlushRecord && current is FlushRecord) {
            list = list.filter { it > prevTimeSeries.timestamp && it < current.timestamp }

        }else if(prevTimeSeries is TimedChunk && current is TimedChunk) {
            list = list.filter { it > prevTimeSeries.timestamp && it < current.timestamp }
        }else if(prevTimeSeries is ViewportSample && current is ViewportSample){
            list = list.filter { it > prevTimeSeries.timestamp && it < current.timestamp }
        }

        list.forEach() {
            val item = items[it]

            item?.let {
                listRv.add(item)
            }
        }

        return listRv
    }
}
