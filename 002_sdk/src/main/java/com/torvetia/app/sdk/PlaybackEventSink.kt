package com.torvetia.app.sdk

/**
 * Receives playback events and provides the pending ones.
 */
interface PlaybackEventSink {
    /**
     * Updates the dictionary of data.
     * @param appDictionary The dictionary of data.
     * @param arrivalTime The arrival time reference.
     */
    fun onDictionaryUpdate(appDictionary: AppDictionary, arrivalTime: Long)

    /**
     * Processes an arrived dictionary.
     * @param appDictionary The dictionary of data.
     * @param arrivalTime The arrival time of the dictionary.
     */
    fun onDictionaryArrived(appDictionary: AppDictionary, arrivalTime: Long)

    /**
     * Passes a playback offset.
     * @param offset The current playback offset.
     * @param arrivalTime The arrival time reference.
     */
    fun onOffsetUpdate(offset: Long, arrivalTime: Long)

    /**
     * Notifies that playback has stopped.
     */
    fun onStop()
    /**
     * Passes the channel/station the playback is in now.
     * @param channel - name of the channel/station currently playing
     */
    fun onChannelChange(channel: String)

    /**
     * Passes a change of the mute state.
     * @param muteState - the new mute state
     * @param arrivalTime - the arrival time reference
     */
    fun onMuteStateChange(muteState: String, arrivalTime: Long)
    /**
     * Passes a TSV response.
     * @param tsvResponseArrivalTime - arrival time of the response
     * @param tsvCid - CID associated with the segment
     * @param tsvCidTag - CID Tag associated with the segment
     * @param tsvOffset - Offset at which the request was made.
     * @param tsvResponse - Key value pairs of the response
     */
    fun onTsvResponse(tsvResponseArrivalTime: Long, tsvCid: String, tsvCidTag: String, tsvOffset: Long, tsvResponse: Map<String, String>)
    /**
     * Passes an offset change.
     * @param previousOffset The previous playback offset.
     * @param currentOffset The current playback offset.
     * @param currentOffsetArrivalTime The arrival time of the current offset.
     */
    fun onOffsetChange(previousOffset: Long, currentOffset: Long, currentOffsetArrivalTime: Long)

    /**
     * Passes a segment offset change.
     * @param previousOffset previous segment offset
     * @param currentOffset current segment offset
     * @param currentOffsetArrivalTime arrival time of the current offset
     */
    fun onSegmentOffset(previousOffset: Long, currentOffset: Long, currentOffsetArrivalTime: Long)

    /**
     * Updates the internal time forward.
     * @param arrivalTime The arrival time reference.
     */
    fun onTimeUpdate(arrivalTime: Long)

    /**
     * Passes a breakout code.
     * @param breakoutCode The breakout code to stamp
     */
    fun onBreakoutCode(breakoutCode: String)
    /**
     * Notifies that playback has started.
     */
    fun onStart()

    /**
     * Notifies that playback has paused.
     */
    fun onPause()

    /**
     * Notifies that playback has resumed.
     */
    fun onResume()

    /**
     * Notifies that playback has ended.
     */
    fun onEnd()
    /**
     * Notifies that playback is reset.
     */
    fun onReset()

    /**
     * Get pending events
     *
     * @return list of pending events
     */
    fun getPendingEvents(): List<String>
    /**
     * Clear pending playback events
     */
    fun clear()
}
