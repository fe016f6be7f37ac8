/*
 * Produces segmented viewability pings for one tracking reference. Its playhead config calls back
 * into this object, and when series tracking is enabled, a SeriesTracker receives every progress
 * event and arrival update. On each arrival time it blanks one census id, updates the arrival data
 * and sends a JSON of five dictionary entries through the app's PingSender with code 5.
 */
package com.torvetia.app.sdk;

import org.json.JSONObject;

class ViewabilityPing extends BasePing implements TimeCallback { //NOSONAR

    /**
     * Stays null when series tracking is disabled; every use is null-guarded, so tracking calls do
     * nothing and isTracking returns false.
     */
    private SeriesTracker viewabilityTracker = null;
    private PingSender pingSender = null;

    /**
     * Constructor
     * <p>
     * @param refid - tracking reference
     * @param assetData - asset metadata
     * @param appApi - API
     */
    public ViewabilityPing(final int refid, final AppDictionary assetData, final AppApi appApi) {
        super(refid, 3, 2, assetData, appApi);

        final PlayheadConfig config = new PlayheadConfig();
        setPlayheadConfig(config);
        // Registering this object as the callback routes time events into onProgress.
        config.setCallback(this);

        pingSender = appApi.getPingSender();

        if (Utils.isSeriesTrackingEnabled()) {
            viewabilityTracker = new SeriesTracker(appApi, 3);
        }
    }

    /**
     * Clears census ids from dictionary
     */
    private void clearCensusIds() {
        if (null != this.dictionary) {
            // Only one id is blanked; when both flags are set, nol_fdcid takes precedence.
            if (this.hasFdCid) {
                this.dictionary.put("nol_fdcid", "");
            } else if (this.hasPcCid) {
                this.dictionary.put("nol_pccid", "");
            }
        }
    }

    private void sendViewabilityData() {
        try {
            if (null != pingSender && null != dictionary) {
                // Any exception while building or sending is caught and logged, so onArrivalTime
                // completes even when the send fails.
                final JSONObject jsonObject = new JSONObject();       //viewability json object
                jsonObject.put("nol_vsData", dictionary.getString("nol_vsData"));
                jsonObject.put("nol_auData", dictionary.getString("nol_auData"));
                jsonObject.put("nol_scrnSize", dictionary.getString("nol_scrnSize"));
                jsonObject.put("nol_winSize", dictionary.getString("nol_winSize"));
                jsonObject.put("nol_vidSize", dictionary.getString("nol_vidSize"));
                final String viewabilityJsonString = jsonObject.toString();
                pingSender.send(5, viewabilityJsonString);
            }
        } catch (final Exception exception) {
            Logger.log('E', "Exception occurred in sendViewabilityData method." + "Exception - " + exception.getMessage());
        }
    }

    /**
     * Builds the ping configuration.  <br/>
     * {@inheritDoc}
     */
    @Override
    PingRequest createTimer() {
        // The first value is segmentFactor times interval, truncated to int; for example, a factor
        // of 2 and an interval of 10 give 20.
        return new PingRequest((int) (this.segmentFactor * this.interval),
                (int) this.interval,
                (int) this.interval,
                this.requestName,
                this.pingRequestType,
                this.httpRequestType,
                this.requestUrl,
                this.userAgent,
                this.charsetName,
                this.params,
                (int) this.retryCount,
                (int) this.maxRetries,
                this.requestMode,
                this.appDictionary,
                true,
                this);
    }

    @Override
    PingRequest.Builder createTimerBuilder() {
        return new PingRequest.Builder();
    }

    @Override
    boolean isSegmented() {
        return true;
    }

    @Override
    void onArrivalTime(final long msecs) {
        // Runs before the arrival update and the send, so the dictionary no longer carries the
        // census id afterwards.
        clearCensusIds();
        Utils.updateArrivalTime(msecs, viewabilityTracker, this.dictionary);
        sendViewabilityData();
    }

    @Override
    void onOffsetTimestamp(final Long offsetMillis, final Long arrivalTimeUtcMillis) {
        // Offset updates go to appDictionary, whereas arrival updates in onArrivalTime write to
        // dictionary.
        Utils.updateOffset(offsetMillis, arrivalTimeUtcMillis, viewabilityTracker, this.appDictionary);
    }

    @Override
    void onArrivalTimeUpdate(final long msecs) {
        if (viewabilityTracker != null) {
            viewabilityTracker.updateArrivalTime(msecs);
        }
    }

    @Override
    boolean isTracking() {
        return null != viewabilityTracker && viewabilityTracker.isActive();
    }

    @Override
    void resetTracking() {
        if (null != viewabilityTracker) {
            viewabilityTracker.reset();
        }
    }

    /**
     * Receives time events and forwards them to the tracker.
     */
    @Override
    public void onProgress(final int event, final long offset, final long offsetArrivalTimeInMillis) {
        if (null != viewabilityTracker) {
            viewabilityTracker.processEvent(event, offset, offsetArrivalTimeInMillis);
        }
    }
}
