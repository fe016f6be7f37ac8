package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes the AppSdk calls to every processor as records. Calls made before the config has
 * created the processors wait, in order, and are handed on once it has.
 */
class SessionController {
    /**
     * Stored as the record type; dispatch maps each code to one processor callback.
     */
    static final int EVENT_PLAY = 1;
    static final int EVENT_METADATA = 2;
    static final int EVENT_PLAYHEAD = 3;
    static final int EVENT_STOP = 4;
    static final int EVENT_END = 5;
    static final int EVENT_ID3 = 6;
    static final int EVENT_OTT = 7;

    private final AppApi appApi;
    private final List<PingDatabase.PingRecord> waiting = new ArrayList<>();
    private boolean sessionActive = false;

    SessionController(AppApi appApi) {
        this.appApi = appApi;
    }

    synchronized void onEvent(int event, String data) {
        // The timestamp is taken here, so a waiting record keeps the time of the call, not of its
        // later dispatch.
        PingDatabase.PingRecord record = new PingDatabase.PingRecord(-1, event, -1, Utils.currentTimestamp(), null, data, 0, 0);
        // Once anything waits, later calls wait too even if the config is ready, so no call
        // overtakes an earlier one.
        if (!appApi.getConfig().isReady() || !waiting.isEmpty()) {
            waiting.add(record);
            return;
        }
        dispatch(record);
    }

    /**
     * Hands on the calls that waited for the config.
     */
    synchronized void onConfigLoaded() {
        // Runs under the same lock as onEvent, so no new call is queued or dispatched while the
        // backlog drains.
        for (PingDatabase.PingRecord record : waiting) {
            dispatch(record);
        }
        waiting.clear();
    }

    private void dispatch(PingDatabase.PingRecord record) {
        // The session flag changes once per record, before the processors run and even when there
        // are none.
        if (record.getType() == EVENT_PLAY) {
            sessionActive = true;
        } else if (record.getType() == EVENT_END) {
            sessionActive = false;
        }
        for (ProcessorBase processor : appApi.getDcrProcessor().getProcessors()) {
            try {
                switch (record.getType()) {
                    case EVENT_PLAY:
                        processor.onSessionStart(record);
                        break;
                    case EVENT_METADATA:
                        processor.onMetadata(record);
                        break;
                    case EVENT_PLAYHEAD:
                        processor.onPlayhead(record);
                        break;
                    case EVENT_STOP:
                        processor.onStop(record);
                        break;
                    case EVENT_END:
                        processor.onSessionEnd(record);
                        break;
                    case EVENT_ID3:
                        processor.onId3(record);
                        break;
                    case EVENT_OTT:
                        // OTT data is a JSON object merged into each processor's dictionary;
                        // invalid JSON is logged once per processor.
                        processor.dictionary.addValues(new JSONObject(record.getData()));
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException | JSONException e) {
                appApi.logException(e, 'E', "(%s) Failed processing event %d (%s)", processor.processorName,
                        record.getType(), record.getData());
            }
        }
    }

    /**
     * The app went to the background: the session stops measuring until the app reports again.
     */
    void notifyBackground() {
        pauseSession();
    }

    void pauseSession() {
        // Goes through onEvent, so a stop waits behind earlier calls like any other event.
        onEvent(EVENT_STOP, "");
    }

    /**
     * Sends the app launch records (a JSON array) as pings of the config's launch template
     * (nol_launchURL), each filled with the record's values; the records leave the launch store.
     */
    void dispatchLaunchPings(String launchPings) {
        AppDictionary config = appApi.getConfig().getDictionary();
        String template = config != null ? config.getValue("nol_launchURL") : null;
        if (template == null || template.isEmpty()) {
            appApi.log('W', "No launch template in the config; launch records not sent: %s", launchPings);
            return;
        }
        try {
            // Invalid JSON is logged and the launch store is left as it is. If a later element
            // fails, the earlier records are already in the ping store and the launch store is not
            // cleared.
            JSONArray records = new JSONArray(launchPings);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // A fresh dictionary per record keeps one record's values out of the next.
                AppDictionary dictionary = new AppDictionary(config, appApi);
                dictionary.addValues(record);
                // A record without a timestamp is stored with 0.
                appApi.getPingDatabase().addRecord(PingDatabase.TABLE_PENDING, 0, -1, record.optLong("timestamp"),
                        dictionary.parse(template), record.toString(), 0, 0);
            }
            // The records are in the ping store now, which sends them.
            AppLaunchMeasurementManager.clearLaunchPingsFromStorage();
        } catch (JSONException e) {
            appApi.logException(e, 'E', "Invalid launch records: %s", launchPings);
        }
    }

    synchronized boolean isSessionActive() {
        return sessionActive;
    }
}
