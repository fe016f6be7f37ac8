/*
 * Holds the request settings of a segmented ping and runs the TSV lookup. requestTsv writes the
 * channel and offset into the shared params dictionary and fills the URL template from it. It then
 * sends the request with 10-second timeouts; the callback turns the JSON answer into a string map
 * and hands it to the event reporter. Builder.build makes a segment ping. It locks the reporter,
 * records the arrival, takes and clears its events report, joins the events with commas and puts
 * them into nol_events before filling the template.
 */
package com.torvetia.app.sdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The request config of a segmented ping: the segment timer (first segment after timerValue
 * seconds, then one every segmentDuration seconds) and the TSV request (request type 3) whose
 * answer goes to the event reporter.
 */
public class PingRequest {
    /**
     * The answer carries one of these two tags: requestMode 2 selects the FD tag, and any other
     * mode selects the PC tag.
     */
    static final String TSV_CID_TAG_PC = "sdk_tsvPcCid";
    static final String TSV_CID_TAG_FD = "sdk_tsvFdCid";
    /**
     * Milliseconds, passed as both timeout arguments of the request.
     */
    static final int TSV_TIMEOUT_MS = 10000;

    final int timerValue;
    final int segmentDuration;
    private final String requestName;
    private final int pingRequestType;
    private final String httpRequestType;
    private final String requestUrl;
    private final String userAgent;
    private final AppDictionary params;
    private final int requestMode;
    /**
     * Not final and set after construction; while it is null, TSV answers are parsed but passed to
     * no one.
     */
    private EventReportingHandler eventReporter;

    PingRequest(int timerValue, int segmentDuration, int interval, String requestName, int pingRequestType,
                String httpRequestType, String requestUrl, String userAgent, String charsetName, AppDictionary params,
                int retryCount, int maxRetries, int requestMode, AppDictionary appDictionary, boolean pingOnArrival,
                BasePing owner) {
        this.timerValue = timerValue;
        this.segmentDuration = segmentDuration;
        this.requestName = requestName;
        this.pingRequestType = pingRequestType;
        this.httpRequestType = httpRequestType;
        this.requestUrl = requestUrl;
        this.userAgent = userAgent;
        this.params = params;
        this.requestMode = requestMode;
    }

    void setEventReporter(EventReportingHandler eventReporter) {
        this.eventReporter = eventReporter;
    }

    /**
     * Asks the TSV server about the channel at the offset (the request URL filled with nol_tsvCid
     * and nol_tsvOffset); the answer's keys go to the event reporter.
     */
    boolean requestTsv(final AppApi appApi, final String cid, final long offset) {
        // Without a URL nothing is sent, and params keeps its previous values.
        if (requestUrl == null || requestUrl.isEmpty()) {
            return false;
        }
        // params is one dictionary kept by this object, so each call overwrites the channel and
        // offset of the last one.
        params.setValue("nol_tsvCid", cid);
        params.setValue("nol_tsvOffset", String.valueOf(offset));
        AsyncRequest callback = new AsyncRequest(requestName, appApi) {
            @Override
            public void onStart(String name, long timestamp) {
            }

            @Override
            public void onFinish(String name, long timestamp) {
            }

            @Override
            public void onError(String name, long timestamp, HttpResponse response, Exception error) {
                // A failure is only logged; the reporter hears nothing of it.
                appApi.log('W', "TSV request for channel %s failed", cid);
            }

            @Override
            public void onSuccess(String name, long timestamp, HttpResponse response) {
                try {
                    // The body must be a JSON object; anything else throws and lands in the catch
                    // below, so no partial map is forwarded.
                    JSONObject json = new JSONObject(response.getBody());
                    Map<String, String> answer = new HashMap<>();
                    for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                        String key = it.next();
                        answer.put(key, json.getString(key));
                    }
                    if (eventReporter != null) {
                        // The time is in seconds.
                        eventReporter.handleTsvResponse(Utils.currentTimeSeconds(), cid,
                                requestMode == 2 ? TSV_CID_TAG_FD : TSV_CID_TAG_PC, offset, answer);
                    }
                } catch (Exception e) {
                    appApi.logException(e, 'E', "Invalid TSV answer for channel %s", cid);
                }
            }
        };
        AppRequest request = new AppRequest(requestName, callback, TSV_TIMEOUT_MS, TSV_TIMEOUT_MS, false, appApi,
                appApi.getRequestManager());
        request.setHttpRequestType(httpRequestType);
        request.setUserAgent(userAgent);
        // The URL is the template filled from params after the two values above were set.
        return request.createRequest(pingRequestType, params.parse(requestUrl), 22, Utils.currentTimeSeconds());
    }

    /**
     * Builds the segment pings: each carries the events report of the reporter as nol_events.
     */
    public static class Builder {
        private EventReportingHandler eventReporter;

        void setEventReporter(EventReportingHandler eventReporter) {
            this.eventReporter = eventReporter;
        }

        /**
         * The ping of the segment that ends now, or "" when the report has no events.
         */
        String build(AppDictionary dictionary, String template, long arrivalTime) {
            // No reporter means no ping; "" is the no-ping result, as for an empty report.
            if (eventReporter == null) {
                return "";
            }
            // The lock keeps concurrent builds, and other users that lock the reporter, from
            // interleaving between preparing, reading and clearing the report.
            synchronized (eventReporter) {
                eventReporter.onPingGenerated(arrivalTime);
                eventReporter.prepareEventsReport();
                StringBuilder report = new StringBuilder();
                for (String event : eventReporter.getEventsReport()) {
                    // The events are joined with commas, so the events "a" and "b" give "a,b".
                    report.append(report.length() == 0 ? "" : ",").append(event);
                }
                // The report is cleared before the empty check, so each event goes into at most
                // one segment ping.
                eventReporter.clear();
                if (report.length() == 0) {
                    // With an empty report the dictionary is left untouched.
                    return "";
                }
                // The value is set before parse, so the template's nol_events is filled with this
                // segment's events.
                dictionary.setValue("nol_events", report.toString());
                return dictionary.parse(template);
            }
        }
    }
}
