/*
 * A segmented ping session that, on construction, wires one DtvrSubminuteEventReporter into the
 * aggregator and request config, and builds its ping timer from the session's configured segment
 * duration.
 */
package com.torvetia.app.sdk

class LiveSegmentSession(id: Int,
                         params: AppDictionary, appApi: AppApi)
    : BasePing(id, 10, 2,
        params, appApi) {

    /**
     * The aggregator and request config share this single reporter instance, and whichever of them
     * is null is skipped.
     */
    init {
        val reporter = DtvrSubminuteEventReporter(appApi, requestMode)
        eventReporter = reporter
        reportAggregator?.setEventReporter(reporter)
        requestConfig?.setEventReporter(reporter)
    }

    override fun isSegmented(): Boolean {
        return true
    }

    override fun createTimer(): PingRequest {
        val segmentDuration = sessionParams.getParam("nol_segmentTimerDuration").toInt()
        // The segment duration is scaled by segmentFactor and truncated, so a duration of 60 with
        // a factor of 0.5 gives 30.
        val timerValue = (segmentDuration * segmentFactor).toInt()
        return PingRequest(timerValue,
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
                null)
    }

    override fun createTimerBuilder(): PingRequest.Builder {
        return PingRequest.Builder()
    }
}
