package com.torvetia.app.sdk

/**
 * Session that reports in segments and registers a DTVR subminute event handler
 * with itself, its report handler and its request config.
 */
class LiveSegmentSession(
    id: Int,
    params: AppDictionary,
    appApi: AppApi
) : BasePing(
    id,
    10,
    2,
    params,
    appApi
) {

    /**
     * Builds the segment based request config from the session's timing values.
     *
     * @return PingRequest     instance that the session uses for reporting
     */
    override fun createTimer(): PingRequest {
        // The segment length comes from config as text; a value that is not a number makes toInt
        // throw.
        val segmentTimerInfo: String = dictionary.getParam("nol_segmentTimerDuration")

        val segmentDuration = segmentTimerInfo.toInt()

        // The first field is the segment duration scaled by segmentFactor and truncated, for example
        // 60 with scale 1.5 gives 90.
        return PingRequest(
            (segmentDuration * segmentFactor).toInt(),
            segmentDuration,
            interval.toInt(),
            requestName,
            pingRequestType,
            httpRequestType,
            requestUrl,
            userAgent,
            charsetName,
            params,
            retryCount.toInt(),
            maxRetries.toInt(),
            requestMode,
            appDictionary,
            false,
            null
        )
    }

    override fun createTimerBuilder(): PingRequest.Builder {
        return PingRequest.Builder()
    }

    /**
     * Method that handles supports segments request
     *
     * @return flag to support segmentation or NOT
     */
    override protected fun isSegmented(): Boolean {
        // Always true, so this session always reports in segments.
        return true
    }

    init {
        // Create Listener class and register it
        var segmentListener = DtvrSubminuteEventReporter(appApi, this.params)
        // add it to session so it can received events
        this.addListener(segmentListener)
        // registration
        reportHandler?.addListener(segmentListener)
        // registration
        requestConfig?.addListener(segmentListener)
    }
}
