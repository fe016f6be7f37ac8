package com.torvetia.app.sdk;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the processors that one config tag creates: each gets the session events as records
 * and turns them into pings of its template (the tag's nol_url) filled from its own dictionary.
 */
public abstract class ProcessorBase implements PingTemplate {
    final int id;
    final int processorType;
    final int sessionType;
    final AppDictionary dictionary;
    final AppApi appApi;
    final Utils formEncoder;
    final String processorName;
    int pingType;
    /**
     * Empty until a template is set, so getPingString returns "" rather than null before then.
     */
    String pingFormat = "";
    PingSender pingSender;
    PingCallback pingCallback;
    Notifier.CompletionListener completionListener;
    /** The tag's own values: the defaults that missing metadata fields fall back to. */
    Map<String, String> launchPing;
    JSONObject lastMetadata;
    private int mediaTag = 0;

    ProcessorBase(int id, int processorType, int sessionType, AppDictionary params, AppApi appApi) {
        this.id = id;
        this.processorType = processorType;
        this.sessionType = sessionType;
        this.dictionary = params;
        this.appApi = appApi;
        this.formEncoder = appApi.getUtils();
        // pingType starts equal to the processor type but can change later, while getType keeps
        // reporting processorType.
        this.pingType = processorType;
        // A subclass named Foo with id 3 logs as "Foo#3".
        this.processorName = getClass().getSimpleName() + "#" + id;
    }

    @Override
    public String getPingString() {
        return pingFormat;
    }

    @Override
    public AppDictionary getDictionary() {
        return dictionary;
    }

    @Override
    public int getType() {
        return processorType;
    }

    /**
     * Invalid JSON is logged with the processor name and gives null, so callers must check the
     * result.
     */
    JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            appApi.logException(e, 'E', "(%s) Invalid JSON (%s)", processorName, json);
            return null;
        }
    }

    void preprocessMetadata(JSONObject metadata) {
        appApi.getParamResolver().validateMetadata(metadata.toString());
    }

    /**
     * The type code of a video type: 3 for the content types, 4 for the static types (the
     * dictionary's lists or their defaults), 1, 2 and 0 for pre-, mid- and postroll, else 6 (ad).
     */
    int resolveVideoType(String videoType) {
        // A missing type is treated as an ad before any list is consulted.
        if (videoType == null) {
            return 6;
        }
        if (inList(dictionary.getValue("nol_contentType"), "radio,content", videoType)) {
            return 3;
        }
        if (inList(dictionary.getValue("nol_staticType"), "static,text", videoType)) {
            return 4;
        }
        switch (videoType.toLowerCase()) {
            case "preroll":
                return 1;
            case "midroll":
                return 2;
            case "postroll":
                return 0;
            default:
                return 6;
        }
    }

    private static boolean inList(String list, String defaultList, String value) {
        // A null or empty list falls back to defaultList. Entries match ignoring case but are not
        // trimmed, so in "radio, content" the second entry is " content".
        for (String s : (list == null || list.isEmpty() ? defaultList : list).split(",")) {
            if (s.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    String extractAssetId(JSONObject metadata) {
        return formEncoder.getString(metadata, dictionary.mapKey("nol_assetid"));
    }

    /**
     * A new asset in the same session: its pings carry the next media tag.
     */
    void advanceMediaTag() {
        // Pre-increment: the first call after construction stores "1", the next "2".
        dictionary.setValue("nol_mediaTag", String.valueOf(++mediaTag));
    }

    /**
     * Puts the record's metadata values of the keys into the dictionary.
     */
    void applyMetadataValues(PingDatabase.PingRecord record, java.util.List<String> keys) {
        JSONObject metadata = parseJson(record.getData());
        for (String key : keys) {
            String value = formEncoder.getString(metadata, key);
            // A key without a value leaves the dictionary's current value in place.
            if (value != null) {
                dictionary.setValue(key, value);
            }
        }
    }

    boolean isPingDisabled() {
        return dictionary.getBoolean("nol_pingDisabled");
    }

    String preparePingMetadata(AppDictionary dictionary, PingCallback callback) {
        // Reads the dictionary argument, which shadows the field of the same name.
        return callback.getPingData(dictionary);
    }

    /**
     * A validated ID3 tag of the stream; only the DTVR processor measures them.
     */
    void onId3(PingDatabase.PingRecord record) {
    }

    abstract boolean isSupported();

    abstract void onSessionStart(PingDatabase.PingRecord record);

    abstract void onMetadata(PingDatabase.PingRecord record);

    abstract void onPlayhead(PingDatabase.PingRecord record);

    abstract void onBufferStart(PingDatabase.PingRecord record);

    abstract void onBufferEnd(PingDatabase.PingRecord record);

    abstract void onSessionEnd(PingDatabase.PingRecord record);

    abstract void onSeek(PingDatabase.PingRecord record);

    abstract void onPause(PingDatabase.PingRecord record);

    abstract void onReset();

    abstract void onDestroy(PingDatabase.PingRecord record);

    abstract void onAdBreak(PingDatabase.PingRecord record);

    abstract void onStop(PingDatabase.PingRecord record);
}
