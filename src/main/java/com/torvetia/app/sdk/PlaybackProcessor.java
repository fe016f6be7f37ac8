package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

abstract class PlaybackProcessor extends ProcessorBase {
    private boolean startPending = true;
    private boolean adStartPending = false;
    private boolean productDisabled = true;
    private String currentAssetId = ""; // The Id of the last received asset
    private String playheadEvent = "";
    private long lastPlayhead = 0;
    private long mediaLength = 0;
    private boolean resumePending = false;
    private boolean paused = false;


    public PlaybackProcessor(int id, int processorType, int sessionType, AppDictionary params, AppApi appApi) {
        super(id, processorType, sessionType, params, appApi);
    }

    @Override
    boolean isSupported() {
        return true;
    }

    boolean isLiveContent() {
        return false;
    }

    boolean isVodContent() {
        return false;
    }

    private boolean checkCmsDetected(String assetId) {
        List<String> appList = dictionary.getEventHandlers("onCmsDetected");

        if(appList == null) {
            appList = dictionary.getEventHandlers("onLoadMetadata");
        }

        if (appList != null) {

            dictionary.runEventHandlers(appList, null, true);

            //after onCmsDetected / onLoadMetadata event
            productDisabled = dictionary.getBoolean("nol_disabled"); //Checking product beat preference after cmsDetect

            // The asset id is recorded while disabled, so the same asset arriving again is not
            // treated as a change later.
            if(productDisabled) { //Check if we need to disable the product
                setCurrentAssetId(assetId);
                appApi.log('I', "(%s) product is disabled on metadata processing", processorName);
                return true; //Now we don't need to continue
            }
        }

        return false;
    }

    private void setCurrentAssetId(String assetId) {
        if (assetId != null) {
            this.currentAssetId = assetId;
        }
    }

    private void processMetadata(PingDatabase.PingRecord processorData, JSONObject jsonMetadata) {
        preprocessMetadata(jsonMetadata);
        applyMetadataKeys(processorData, jsonMetadata);

        //If there's a ParamResolver available, use it to resolve additional parameters
        ParamResolver appParamResolver = appApi.getParamResolver();
        if (appParamResolver != null) {
            //Allow the resolver to extract and apply parameters from the metadata
            appParamResolver.fillMissingMetadata(jsonMetadata, dictionary, launchPing);
        }

        //Extracting Video Type
        String vidType = formEncoder.getString(jsonMetadata, dictionary.mapKey("nol_vidtype"));

        //Extract media length if we are processing VOD content
        if (isVodContent()) {
            // This throws if the length value is missing or not numeric. Otherwise it is rounded
            // to whole seconds, for example "59.6" becomes 60.
            String v = formEncoder.getString(jsonMetadata, dictionary.mapKey("nol_length"));
            mediaLength = Math.round(Float.parseFloat(v));
        }

        // This must run before the asset id comparisons below, because hasAssetChanged compares
        // against the id that was current before this metadata arrived.
        handleVideoType(jsonMetadata, vidType);

        //Determine Asset Category Type
        String assetCategory = resolveContentType(vidType);
        String assetId = extractAssetId(jsonMetadata); //Extract asset ID from metadata

        if (assetId == null) {
            assetId = "";
        }

        //Handle CMS detection
        if (checkCmsDetected(assetId) || handleAssetChange(assetId)) {
            return;
        }

        // This is reached when neither handler path returned true. productDisabled may still be
        // true from its initial value or from a previous evaluation.
        if(productDisabled) { //If product is disabled, no need to proceed.
            setCurrentAssetId(assetId);
            appApi.log('I', "(%s) Product is disabled on metadata processing", processorName);
        } else {
            if (assetCategory.equalsIgnoreCase("content")) {
                startContentAsset(assetId);
            } else { // either static or ad assets
                // Static and ad assets suspend playhead processing until a content asset resumes
                // it.
                pause();
            }

            String isResumeVal = dictionary.mapKey("nol_isContentResumed");
            if (formEncoder.hasJsonKey(jsonMetadata, isResumeVal)) {
                String contentResumed = formEncoder.getString(jsonMetadata, isResumeVal);

                if (Utils.isTrue(contentResumed)) {
                    if (isLiveContent()) {
                        adStartPending = true;
                    } else if (isVodContent()) {
                        resumePending = true;
                    }
                }
            }
        }
    }

    private void pause() {
        paused = true;
    }

    private void startContentAsset(String assetId) {

        // Playhead state resets only on a real id change. Metadata repeated for the same asset
        // just resumes processing.
        if (!assetId.equals(currentAssetId)) { //If current asset ID got changed
            setCurrentAssetId(assetId);

            if (isLiveContent()) {
                // For live content, the next accepted playhead sends a start ping regardless of
                // its value.
                startPending = true;
            } else if (isVodContent()) {
                lastPlayhead = 0;
            }
        }
        resume();
    }

    private void resume() {
        paused = false;
    }

    private boolean handleAssetChange(String assetId) {

        // The order of events is fixed: onAssetIdChanged runs first, then onComplete for the
        // previous asset, and only after both is the disable flag read. The handlers may therefore
        // change nol_disabled before it is read.
        if (!assetId.equals(currentAssetId)) { //Handle asset id change
            //Triggering onAssetIdChanged event
            List<String> appList = dictionary.getEventHandlers("onAssetIdChanged");
            if (appList != null) {
                dictionary.runEventHandlers(appList, null, true);
            }

            // When asset changes, we need to inform about previous asset completed
            appList = dictionary.getEventHandlers("onComplete");
            if (appList != null) {
                dictionary.runEventHandlers(appList, null, true);
            }

            productDisabled = dictionary.getBoolean("nol_disabled"); //Checking product beat preference

            if(productDisabled) { //Check if we need to disable the product
                setCurrentAssetId(assetId);
                appApi.log('I', "(%s) product is disabled on metadata processing", processorName);
                return true;
            }
        }
        return false;
    }

    /**
     * The result is ad unless vidType matches an entry in the configured lists. Static is checked
     * after content, so a type listed in both resolves to static. The chosen category is also
     * stored as nol_ac.
     */
    private String resolveContentType(String vidType) {
        ensureContentTypes();

        ensureStaticTypes();

        //Default type
        String assetCategory = "ad"; //By default it is 'ad'. Can be 'ad', 'content' or 'static'.

        if(dictionary == null) {
        	return assetCategory;
        }

        //Extract possible content types from data dictionary
        String[] contentTypes = dictionary.getValue("nol_contentType").split(",");

        if(contentTypes.length > 0) { //Ensure that there are possible VIDEO_TYPE values defined for content
            for (String s : contentTypes) { //Iterating through possible content types
                if (s.equalsIgnoreCase(vidType)) { //and that the current VIDEO_TYPE belongs to them. If so,
                    assetCategory = "content"; //classify it as content.
                    break; //... and stop iterating.
                }
            }
        }

        //Extract possible static types from data dictionary
        String[] staticTypes = dictionary.getValue("nol_staticType").split(",");
        if(staticTypes.length > 0) {
            for (String s : staticTypes) { //And the same goes on here...
                if (s.equalsIgnoreCase(vidType)) {
                    assetCategory = "static";
                    break;
                }
            }
        }

        if(assetCategory.equalsIgnoreCase("content")) { //If we have resolved to be content
            dictionary.setValue("nol_ac","content"); //Set value for subsequent gets
        } else if(assetCategory.equalsIgnoreCase("static")) {
            dictionary.setValue("nol_ac","static");
        } else {
            dictionary.setValue("nol_ac","ad"); //For all else we have ad type
        }

        return assetCategory;
    }

    private void ensureStaticTypes() {
        if(dictionary != null) {
            String staticType = dictionary.getValue("nol_staticType");
            if(staticType == null || staticType.isEmpty()) {
                dictionary.setValue("nol_staticType", "static,text");
            }
        }
    }

    /**
     * An empty or missing value falls back to the default list "radio,content". The same rule
     * applies to the static types with "static,text".
     */
    private void ensureContentTypes() {
        if(dictionary != null) {
            String contentType = dictionary.getValue("nol_contentType");
            if(contentType == null || contentType.isEmpty()) {
                dictionary.setValue("nol_contentType", "radio,content");
            }
        }
    }

    private void handleVideoType(JSONObject jsonMetadata, String videoTypeFromMetadata) {
        if (dictionary != null && resolveVideoType(videoTypeFromMetadata) == 3) {
            //dynamic content handling
            if (hasAssetChanged(jsonMetadata)) {
                advanceMediaTag(); //Media tag should be advanced.
            }
            //Update data dictionary with media info
            dictionary.applyMetadata(jsonMetadata);
        }
    }

    private boolean hasAssetChanged(JSONObject jsonMetadata) {
        if (formEncoder != null) {
            String newAssetId = extractAssetId(jsonMetadata);
            // A change is reported only when an id was already set. The first asset of a session
            // never advances the media tag.
            if (newAssetId != null && !currentAssetId.isEmpty() && !currentAssetId.equals(newAssetId)) {
                return true;
            }
        }
        return false;
    }

    private void applyMetadataKeys(PingDatabase.PingRecord appProcessorData, JSONObject metadata) {
        if (appProcessorData == null || metadata == null) {
            return;
        }

        String vidType = formEncoder.getString(metadata, dictionary.mapKey("nol_vidtype"));

        int type = resolveVideoType(vidType); //Resolving video type to its type code
        List<String> assetMetaKeys = buildMetadataKeys(type); //Extract asset specific metadata keys

        applyMetadataValues(appProcessorData, assetMetaKeys); // Applies metadata key values to process data object
    }

    /**
     * Keys are collected only for type code 3. Any other type yields an empty list.
     */
    private List<String> buildMetadataKeys(int contentType) {
        List<String> appKeys = new ArrayList<String>();
        if (dictionary != null) {
            if (contentType == 3) {
                appKeys.add(dictionary.mapKey("nol_programId"));
                appKeys.add(dictionary.mapKey("nol_tvStationId"));
                appKeys.add(dictionary.mapKey("nol_length"));
                appKeys.add(dictionary.mapKey("nol_vidtype"));
                appKeys.add(dictionary.mapKey("nol_assetid"));
                appKeys.add(dictionary.mapKey("nol_isFullEpisode"));
                appKeys.add(dictionary.mapKey("nol_title"));
                appKeys.add(dictionary.mapKey("nol_airDate"));
                appKeys.add(dictionary.mapKey("nol_adLoadType"));
                appKeys.add(dictionary.mapKey("nol_category"));
            }
        }

        return appKeys;
    }

    private void sendPlayheadPing(long arrivalTime, long currentPlayheadPosition) {
        //If we don't have a pings callback, skip payload fire and lets wait for a payload building callback first!
        if (pingCallback == null || dictionary == null) {
            return;
        }

        //Prepare overriding key values map
        Map<String, String> mediaPosition = new HashMap<String, String>();

        // Live pings always report event "start". Playhead values 0 and 1 are both sent as
        // position 0, which makes the two interchangeable as a start.
        if (isLiveContent()) {
            mediaPosition.put("nol_vriEvent", "start");
            if(currentPlayheadPosition == 0 || currentPlayheadPosition == 1) {
                mediaPosition.put("nol_currPos", "0"); //At start, we always need VRI Position to be 0
            } else {
                mediaPosition.put("nol_currPos", String.valueOf(currentPlayheadPosition));
            }
        } else if (isVodContent()) {
            mediaPosition.put("nol_currPos", String.valueOf(currentPlayheadPosition));
            mediaPosition.put("nol_vriEvent", playheadEvent);
        }

        if (formEncoder != null) {
            mediaPosition.put("nol_random", formEncoder.getRandom());
            // Opted-out users get the literal "optout" for both identifiers in place of real ids.
            if(appApi.isOptedOut()){
                mediaPosition.put("nol_uid", "optout");
                mediaPosition.put("nol_vriIDFA", "optout");
            }
            else {
                mediaPosition.put("nol_uid", formEncoder.getUserId());
                mediaPosition.put("nol_vriIDFA", formEncoder.getAdvertisingId(false));
            }
        }

        // These values are applied last so they override whatever earlier metadata put in the same
        // keys.
        dictionary.applyValues(mediaPosition); //Applying media position values (we want this to happen last)

        String pingUrl = preparePingData();

        // Completion is signalled only when a ping was actually queued.
        if (!pingUrl.isEmpty() && pingSender != null) {
            String metaData = preparePingMetadata(dictionary, pingCallback);
            pingSender.addPing(1, pingType, 4, arrivalTime, pingUrl, metaData,null);
            completePing();
        }
    }

    private void completePing() {
        if (completionListener != null) {
            completionListener.notifyComplete();
        }
    }

    private String preparePingData() {
        String pingUrl = "";

        if (dictionary == null) {
            appApi.log('E', "(%s) Cannot prepare ping without accessing dictionary object", processorName);
            return pingUrl;
        }

        // The local variable shadows the field on purpose. Either the ping-disable check or
        // nol_appdisable can disable the product, and the combined result is written back below.
        // This can stop later playheads from being processed.
        boolean productDisabled = isPingDisabled();

        if (dictionary.getBoolean("nol_appdisable")) {
            appApi.log('W', "(%s) Upload ping disabled by App SDK disabled", processorName);
            productDisabled = true;
        }

        this.productDisabled = productDisabled;

        if (!productDisabled) {

            Utils.fillDictionary(appApi, dictionary);
            pingUrl = dictionary.parse(pingFormat);

            if (!pingUrl.isEmpty()) {
                appApi.log('I', "(%s) PING generated", processorName);
            }
        }

        return pingUrl;
    }

    /**
     * Processes session start.
     * <p/>
     * Parses the received data, applies it to the data dictionary and caches it.
     */
    @Override
    final void onSessionStart(PingDatabase.PingRecord processorData) {
        if (processorData == null) {
            appApi.log('E', "(%s) Received empty process data on start session", processorName);
            return;
        }

        String metadata = processorData.getData();
        if (metadata == null || metadata.isEmpty()) {
            appApi.log('E', "(%s) Received empty data on start session", processorName);
            return;
        }

        if (dictionary == null) {
            appApi.log('E', "(%s) Failed to start session (%s). Missing dictionary object", processorName, metadata);
            return;
        }

        //Transforming metadata object from JSON string form to a Key-Value implementation
        JSONObject metadataObject = parseJson(metadata);

        if (metadataObject == null) {
            appApi.log('E', "Received invalid play info (%s) ", metadata);
            return;
        }

        //Applying raw metadata on prepare data dictionary
        dictionary.applyMetadata(metadataObject);
        //Caching metadata for future use on our ping engine
        lastMetadata = metadataObject;
    }

    /**
     * Processes metadata.
     * <p/>
     * Parses the received data and hands it to the metadata processing.
     */
    @Override
    final void onMetadata(PingDatabase.PingRecord processorData) {

        if (processorData == null) {
            appApi.log('E', "Received empty process data on load metadata");
            return;
        }

        String metadata = processorData.getData();
        if (metadata == null || metadata.isEmpty()) {
            appApi.log('E', "Received empty data on load metadata");
            return;
        }

        if (dictionary == null) {
            appApi.log('E', "Failed to process metadata (" + metadata + "). Missing data dictionary object");
            return;
        }

        //Transforming metadata object from JSON string form to a Key-Value implementation
        JSONObject metadataObject = parseJson(metadata);

        if (metadataObject == null) {
            appApi.log('E', "Received invalid metadata (%s) ", metadata);
            return;
        }

        processMetadata(processorData, metadataObject);
    }

    /**
     * Processes media timecode updates (playhead).
     * <p/>
     * Validates the playhead and sends playhead pings for live and VOD content.
     */
    @Override
    final void onPlayhead(PingDatabase.PingRecord processorData) {
        if (processorData == null) {
            appApi.log('E', "(%s) Received empty process data", processorName);
            return;
        }

        // An empty or non-numeric payload makes Long.parseLong throw here. That happens before the
        // negative check and the dictionary check run.
        long playhead = Long.parseLong(processorData.getData());

        if (playhead < 0) {
            appApi.log('W', "(%s) Negative playhead detected ! Rejecting the playhead (%d)", processorName, playhead);
            return;
        }

        if (dictionary == null) {
            appApi.log('E', "(%s) There is no data dictionary object", processorName);
            return;
        }

        if (productDisabled) {
            appApi.log('W', "(%s) Product is disabled on playhead processing", processorName);
            return;
        }

        if(paused) {
            appApi.log('W', "(%s) Product is paused on playhead processing", processorName);
            return;
        }

        // The 24-hour cap applies to VOD only: live content reports UTC seconds. A VOD playhead
        // above 86400 seconds is dropped and does not update lastPlayhead.
        if (isVodContent() && playhead > 86400) { // Reject any playhead set on VOD that corresponds to a second higher than 24 hours
            appApi.log('W', "(%s) VOD playhead limit crossed! Rejecting the playhead (%d)", processorName, playhead);
            return;
        }

        if (isLiveContent()) {
            // && binds tighter than ||, so a live ping goes out either when a start is pending or
            // when the playhead jumps back to 0 or 1 from a later position. For example, moving
            // from 3600 to 1 counts as a restart.
            if (startPending || lastPlayhead > playhead && (playhead == 0 || playhead == 1)) {
                startPending = false;
                sendPlayheadPing(processorData.getTimestamp() / 1000, playhead);
            } else {
                //Send the ping if a resumed content start is pending
                if (adStartPending) {
                    sendPlayheadPing(processorData.getTimestamp() / 1000, playhead);
                }
            }
            // The resumed-content flag is used for at most one live playhead and is then cleared,
            // whether or not a ping was sent.
            adStartPending = false;
        } else if (isVodContent()) {
            // A VOD loop ping goes out on whole minutes only (60, 120, ...), never at 0, and never
            // at or past mediaLength. When mediaLength is 0, no loop pings are sent at all.
            if(playhead != 0 && playhead % 60 == 0 && playhead < mediaLength && !resumePending) { //We send playhead ping explicitly every 60 seconds
                playheadEvent = "loop";
                sendPlayheadPing(processorData.getTimestamp() / 1000, playhead);
            } else if(resumePending) {
                resumePending = false;
            }
        }

        // This line is reached only after every rejection check above has passed, so rejected
        // playheads never overwrite the cached position.
        lastPlayhead = playhead; //Cache playhead to perform processing logic on next playheads.
    }

    @Override
    final void onBufferStart(PingDatabase.PingRecord processorData) {
        //Not processing
    }

    @Override
    final void onBufferEnd(PingDatabase.PingRecord processorData) {
        //Not processing
    }

    /**
     * Session end
     *
     * @param processorData
     */
    @Override
    final void onSessionEnd(PingDatabase.PingRecord processorData) {
        // Session end only matters for VOD. Live sessions send no end ping.
        if (!isVodContent()) {
            return;
        }

        if (processorData == null) {
            appApi.log('E', "(%s) Received empty process data on end", processorName);
            return;
        }

        // An "ended" ping is sent only if the last accepted playhead reached the media length.
        // With mediaLength 0, any session end qualifies.
        if (lastPlayhead >= mediaLength) {
            playheadEvent = "ended";
            sendPlayheadPing(processorData.getTimestamp() / 1000, lastPlayhead);
        }
        // Resetting the position means a later session starts its restart and loop logic from
        // zero.
        lastPlayhead = 0;
    }

    @Override
    final void onSeek(PingDatabase.PingRecord processorData) {
        //Not processing
    }

    @Override
    final void onPause(PingDatabase.PingRecord processorData) {
        //Not processing
    }

    @Override
    final void onReset() {
        //Not processing
    }

    @Override
    void onDestroy(PingDatabase.PingRecord appProcessorData) {
        completePing();
    }

    @Override
    final void onAdBreak(PingDatabase.PingRecord processorData) {
        //Not processing
    }

    @Override
    final void onStop(PingDatabase.PingRecord processorData) {
        //Not processing
    }

}
