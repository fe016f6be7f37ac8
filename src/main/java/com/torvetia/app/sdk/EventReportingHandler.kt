package com.torvetia.app.sdk

/**
 * Receives playback events and provides the pending ones.
 */
interface EventReportingHandler {
    /**
     * Updates the dictionary of data.
     * @param appDictionary The dictionary of data.
     * @param arrivalTime The arrival time reference.
     */
    fun handlePlayInfo(appDictionary: AppDictionary, arrivalTime: Long)

    /**
     * Processes an arrived dictionary.
     * @param appDictionary The dictionary of data.
     * @param arrivalTime The arrival time of the dictionary.
     */
    fun handleMetaData(appDictionary: AppDictionary, arrivalTime: Long)

    /**
     * Passes a playback offset.
     * @param offset The current playback offset.
     * @param arrivalTime The arrival time reference.
     */
    fun handleOffset(offset: Long, arrivalTime: Long)

    /**
     * Notifies that playback has stopped.
     */
    fun handleStop()
    /**
     * Passes the channel/station the playback is in now.
     * @param channel - name of the channel/station currently playing
     */
    fun handlePostChannelChange(channel: String)

    /**
     * Passes a change of the mute state.
     * @param muteState - the new mute state
     * @param arrivalTime - the arrival time reference
     */
    fun handleMute(muteState: String, arrivalTime: Long)
    /**
     * Passes a TSV response.
     * @param tsvResponseArrivalTime - arrival time of the response
     * @param tsvCid - CID associated with the segment
     * @param tsvCidTag - CID Tag associated with the segment
     * @param tsvOffset - Offset at which the request was made.
     * @param tsvResponse - Key value pairs of the response
     */
    fun handleTsvResponse(tsvResponseArrivalTime: Long, tsvCid: String, tsvCidTag: String, tsvOffset: Long, tsvResponse: Map<String, String>)
    /**
     * Passes a jump forward of the offset.
     * @param previousOffset The previous playback offset.
     * @param currentOffset The current playback offset.
     * @param currentOffsetArrivalTime The arrival time of the current offset.
     */
    fun handleFastForward(previousOffset: Long, currentOffset: Long, currentOffsetArrivalTime: Long)

    /**
     * Passes a jump back of the offset.
     * @param previousOffset previous segment offset
     * @param currentOffset current segment offset
     * @param currentOffsetArrivalTime arrival time of the current offset
     */
    fun handleRewind(previousOffset: Long, currentOffset: Long, currentOffsetArrivalTime: Long)

    /**
     * Notifies that a ping was generated (a flush).
     * @param arrivalTime The arrival time reference.
     */
    fun onPingGenerated(arrivalTime: Long)

    /**
     * Passes a breakout code.
     * @param breakoutCode The breakout code to stamp
     */
    fun onBreakoutCodeReceived(breakoutCode: String)
    /**
     * Stamps the last received breakout code.
     */
    fun handleBreakoutCode()

    /**
     * Notifies that the channel is about to change.
     */
    fun handlePreChannelChange()

    /**
     * Puts the header in front of the pending events.
     */
    fun prepareEventsReport()

    /**
     * Notifies that playback has ended.
     */
    fun handleEnd()
    /**
     * Notifies that playback is closed.
     */
    fun handleClose()

    /**
     * Get pending events
     *
     * @return list of pending events
     */
    fun getEventsReport(): List<String>
    /**
     * Clear pending playback events
     */
    fun clear()
}
