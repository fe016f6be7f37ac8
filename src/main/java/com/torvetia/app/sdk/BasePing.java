package com.torvetia.app.sdk;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Base of the processors that measure a stream through its ID3 tags: each tag gives the channel
 * (the PC or FD cid, by the request mode), the offset and the breakout code, which drive the event
 * reporter; the segment timer sends the events report as one ping per segment, through the same
 * ping store and sender as the other pings.
 * <p>
 * A tag has 7 fields: www.torvetia.com/PC cid/FD cid/payload/offset/breakout code/flags.
 */
public abstract class BasePing extends ProcessorBase {
    /**
     * Same values as the reporter's mode, 1 for PC and 2 for FD.
     */
    static final int MODE_PC = 1;
    static final int MODE_FD = 2;

    // One set of names for every subclass: the values that createTimer() hands to PingRequest.
    double segmentFactor;
    long interval;
    String requestName;
    int pingRequestType;
    String httpRequestType;
    String requestUrl;
    String userAgent;
    String charsetName;
    AppDictionary params;
    AppDictionary sessionParams;
    AppDictionary appDictionary;
    long retryCount;
    long maxRetries;
    int requestMode;

    EventReportingHandler eventReporter;
    PingRequest.Builder reportAggregator;
    PingRequest requestConfig;

    private Timer segmentTimer = null;
    private String channel = "";

    BasePing(int id, int processorType, int sessionType, AppDictionary dictionary, AppApi appApi) {
        super(id, processorType, sessionType, dictionary, appApi);
        params = dictionary;
        sessionParams = dictionary;
        appDictionary = appApi.getConfig().getDictionary();
        segmentFactor = 1.0;
        interval = dictionary.getLongValue("nol_segmentTimerDuration", 0);
        requestName = processorName + "-TSV";
        pingRequestType = 3;
        httpRequestType = "GET";
        requestUrl = dictionary.getParam("nol_tsvURL");
        userAgent = "";
        charsetName = "UTF-8";
        retryCount = 0;
        maxRetries = dictionary.getLongValue("nol_maxPingRetry", 5);
        // Any value other than MODE_FD makes onId3 read the PC cid field.
        requestMode = (int) dictionary.getLongValue("nol_dtvrMode", MODE_PC);
        // These run after every field above is set, since createTimer reads them. A subclass's own
        // fields are still unset at this point.
        requestConfig = createTimer();
        reportAggregator = createTimerBuilder();
    }

    abstract PingRequest createTimer();

    abstract PingRequest.Builder createTimerBuilder();

    /**
     * True when the pings go out per segment, on the timer; else one ping when the session ends.
     */
    abstract boolean isSegmented();

    @Override
    boolean isSupported() {
        return true;
    }

    private static long seconds(PingDatabase.PingRecord record) {
        // Record timestamps are in milliseconds; for example, 65432 ms becomes 65 s.
        return record.getTimestamp() / 1000;
    }

    @Override
    void onId3(PingDatabase.PingRecord record) {
        String[] fields = record.getData().split("/");
        // A tag with fewer than six fields, or a non-numeric offset, throws here. For example,
        // "h/P1/F1/x/120/B7/f" gives cid P1 in PC mode, F1 in FD mode, and offset 120.
        String cid = fields[requestMode == MODE_FD ? 2 : 1];
        long offset = Long.parseLong(fields[4].trim());
        long arrivalTime = seconds(record);
        // This uses the same monitor as the reporter's synchronized callbacks, so its pause timer
        // task cannot run in the middle of this sequence. eventReporter must be set before the
        // first tag.
        synchronized (eventReporter) {
            if (!cid.equals(channel)) {
                // The first channel has nothing to stop or flush.
                if (!channel.isEmpty()) {
                    eventReporter.handlePreChannelChange();
                    // The old channel's report goes out between the pre- and post-change calls. At
                    // this point channel still names the old cid, and handlePostChannelChange then
                    // clears the reporter's events.
                    sendPing(arrivalTime);
                }
                channel = cid;
                dictionary.setValue("nol_cid", cid);
                eventReporter.handlePostChannelChange(cid);
                // The TSV request is made only when the channel changes.
                requestConfig.requestTsv(appApi, cid, offset);
            }
            eventReporter.handleOffset(offset, arrivalTime);
            eventReporter.onBreakoutCodeReceived(fields[5].trim());
            eventReporter.handleBreakoutCode();
        }
        startTimer();
    }

    private synchronized void startTimer() {
        if (segmentTimer == null && isSegmented()) {
            // A daemon timer, so it does not keep the process alive; there is at most one per
            // processor.
            segmentTimer = new Timer(processorName, true);
            segmentTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendPing(Utils.currentTimeSeconds());
                }
            }, requestConfig.timerValue * 1000L, requestConfig.segmentDuration * 1000L);
        }
    }

    private synchronized void stopTimer() {
        if (segmentTimer != null) {
            segmentTimer.cancel();
            segmentTimer = null;
        }
    }

    /**
     * Sends the events report of the segment that ends now, if a channel was seen and the report
     * has events.
     */
    void sendPing(long arrivalTime) {
        // Nothing is sent before the first tag sets a channel.
        if (channel.isEmpty()) {
            return;
        }
        String ping = reportAggregator.build(dictionary, pingFormat, arrivalTime);
        if (!ping.isEmpty() && pingSender != null) {
            pingSender.addPing(1, pingType, 4, arrivalTime, ping, channel, null);
            if (completionListener != null) {
                completionListener.notifyComplete();
            }
        }
    }

    @Override
    void onSessionStart(PingDatabase.PingRecord record) {
        JSONObject info = parseJson(record.getData());
        if (info != null) {
            dictionary.applyMetadata(info);
            eventReporter.handlePlayInfo(dictionary, seconds(record));
        }
    }

    @Override
    void onMetadata(PingDatabase.PingRecord record) {
        JSONObject metadata = parseJson(record.getData());
        if (metadata != null) {
            dictionary.applyMetadata(metadata);
            eventReporter.handleMetaData(dictionary, seconds(record));
        }
    }

    @Override
    void onPlayhead(PingDatabase.PingRecord record) {
    }

    @Override
    void onBufferStart(PingDatabase.PingRecord record) {
    }

    @Override
    void onBufferEnd(PingDatabase.PingRecord record) {
    }

    @Override
    void onSeek(PingDatabase.PingRecord record) {
    }

    @Override
    void onPause(PingDatabase.PingRecord record) {
    }

    @Override
    void onReset() {
    }

    @Override
    void onAdBreak(PingDatabase.PingRecord record) {
    }

    @Override
    void onStop(PingDatabase.PingRecord record) {
        eventReporter.handleStop();
    }

    @Override
    void onSessionEnd(PingDatabase.PingRecord record) {
        // The timer stops before the last ping, so no timer ping follows it.
        stopTimer();
        eventReporter.handleEnd();
        // handleClose emits ST while still playing, so it runs before sendPing for the ST to land
        // in this final report.
        eventReporter.handleClose();
        sendPing(seconds(record));
    }

    @Override
    void onDestroy(PingDatabase.PingRecord record) {
        stopTimer();
        // Unlike onSessionEnd, no final ping is sent.
        eventReporter.handleClose();
    }
}
