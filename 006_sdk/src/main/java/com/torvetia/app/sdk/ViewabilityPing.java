/*
 * A segmented ping that, on each arrival, blanks selected cookie ids in the dictionary, updates
 * the playback series tracker and sends a JSON bundle of five dictionary values through the app's
 * ping sender. Running state, stopping, offsets and playback events are all handed to the tracker,
 * which exists only when playback tracking was enabled at construction; without it those calls do
 * nothing and isTimerRunning returns false. The constructor registers a new callback with the base
 * ping and then attaches this ping to it.
 */
package com.torvetia.app.sdk;

import org.json.JSONObject;

class ViewabilityPing extends BasePing implements PlaybackEventListener {

    /**
     * Null when playback tracking was off at construction; every tracker-dependent method then
     * does nothing or returns false.
     */
    private PlaybackSeriesTracker seriesTracker = null;
    private PingSender sender = null;

    /**
     * Constructor - Initialize instance of base ping and the tracker for playback events.
     *
     * @param id     the id passed to the base ping
     * @param dcr    the dictionary passed to the base ping
     * @param appApi the AppApi object
     */
    public ViewabilityPing(int id, AppDictionary dcr, AppApi appApi) {
        super(id, 3, 2, dcr, appApi);
        PingCallback pingCallback = new PingCallback();
        setCallback(pingCallback);
        pingCallback.attach(this);
        // May be null, in which case sendViewabilityData sends nothing.
        sender = appApi.getPingSender();
        // If playback tracking is enabled, create the tracker object.
        if (Utils.isPlaybackTrackingEnabled())
            seriesTracker = new PlaybackSeriesTracker(appApi, 3);    }

    @Override
    void onArrivalTime(long time) {
        if (seriesTracker != null)
            seriesTracker.onArrivalTime(time);    }

    @Override
    void applyOffset(Long timerOffset, Long timerOffsetMax) {
        Utils.applyTrackerOffset(timerOffset, timerOffsetMax, seriesTracker, appDictionary);    }

    @Override
    PingRequest.Builder createTimerBuilder() {
        return(new PingRequest.Builder()); }

    @Override
    PingRequest createTimer() {
        // The first argument is segmentFactor times interval, narrowed to int after multiplying: 3
        // and 10 give 30.
        return(new PingRequest((int)(segmentFactor * interval), (int)interval, (int)interval, requestName, pingRequestType, httpRequestType,
                requestUrl, userAgent, charsetName, params, (int)retryCount, (int)maxRetries,
                requestMode, appDictionary, true, this));    }


    @Override
    void onPingArrived(long timeArrived) {
        // Cookie ids are blanked first so the tracker update and the data send both see the
        // cleared dictionary.
        clearCookieIds();
        Utils.updateTracker(timeArrived, seriesTracker, dictionary);
        sendViewabilityData();    }

    /**
     * Clear cookie ids if selected.
     */
    private void clearCookieIds() {
        // Clear cookie id value if option is true
        if (dictionary != null) {
            // Each id is cleared when its own option is set.
            if (clearFdCid) {
                dictionary.setValue("nol_fdcid", "");            }
            if (clearPcCid) {
                dictionary.setValue("nol_pccid", "");            }        }    }


    /**
     * org.json drops a key whose value is null, so a dictionary value that is missing is left out
     * of the JSON rather than sent as null.
     */
    private void sendViewabilityData() {
        try {
            if (sender != null && dictionary != null) {
                JSONObject dataObj = new JSONObject();
                dataObj.put("nol_vsData", dictionary.getValue("nol_vsData"));
                dataObj.put("nol_auData", dictionary.getValue("nol_auData"));
                dataObj.put("nol_scrnSize", dictionary.getValue("nol_scrnSize"));
                dataObj.put("nol_winSize", dictionary.getValue("nol_winSize"));
                dataObj.put("nol_vidSize", dictionary.getValue("nol_vidSize"));
                String dataStr = dataObj.toString();
                // Any exception from building or sending is logged here and does not propagate out
                // of onPingArrived.
                sender.send(5, dataStr);                }        } catch (Exception e) {
            Logger.log('E', "Exception occurred in sendViewabilityData method."
                    + "Exception - " + e.getMessage());
        }    }

    @Override
    boolean isTimerRunning() {
        // Returns false whenever there is no tracker.
        if (seriesTracker != null && seriesTracker.isRunning())
            return true;        return false;    }

    @Override
    void stopTimer() {
        if (seriesTracker != null)
            seriesTracker.stop();    }

    @Override
    public void onPlaybackEvent(int event, long offset, long offsetArrivalTimeInMillis) {
        if (seriesTracker != null)
            seriesTracker.onPlaybackEvent(event, offset, offsetArrivalTimeInMillis);    }

    @Override
    boolean isSegmented() {
        // Always true, so the base ping treats this ping as segmented.
        return true;    }

}
