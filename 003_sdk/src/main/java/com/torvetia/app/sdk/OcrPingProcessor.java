/*
 * Turns loaded metadata into a single OCR ping. loadMetadata validates and parses the incoming
 * data. processMetadata then applies video types, forwards the metadata to the metadata sender,
 * loads it into the shared dictionary for one video type and records the start time. sendOcrPing
 * checks the tag, strips its uoo parameter, copies session and device values into the dictionary
 * and hands the generated ping to the sender. The dictionary is the state every step reads and
 * writes, so generatePing must run after those values are stored. Once a ping is sent the tag is
 * cleared and the timer stopped, so later calls send nothing until a new tag reaches the
 * dictionary.
 */
package com.torvetia.app.sdk;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import com.torvetia.app.sdk.ProcessorManager.ProcessorData;
import org.json.JSONObject;

class OcrPingProcessor extends BaseProcessor {

    private static final String ocrTagParam = "uoo=";
    private static final String QUERY_SEPARATOR = "&";
    private static final String SCHEME_SEPARATOR = "://";
    private static final String QUERY_PREFIX = "?";
    /**
     * Starts true but is overwritten by isDisabledByMetadata and generatePing before anything
     * reads it.
     */
    private boolean disabled = true;

    public OcrPingProcessor(int session, Dictionary dictionary, AppApi api) {
        super(session, 4, 0, dictionary, api);
    }

    private void processMetadata(ProcessorData appProcessorData, long time, JSONObject metadata) {
        // set defaults
        setDefaults(metadata);

        applyVideoType(appProcessorData, metadata);

        // Pass metadata to the metadata sender
        MetadataSender metadataSender = api.getMetadataSender();
        if (metadataSender != null) {
            metadataSender.sendMetadata(metadata, dictionary, this.appKey);
        }

        // The video type is resolved again here because applyVideoType keeps its result local.
        String appVideoType = dictionary.getValue("nol_vidtype");
        loadMetadataForVideoType(metadata, ocrSession.getVideoType(metadata, appVideoType));

        // The start time is stored before the disable check, so it is recorded even when metadata
        // turns the product off.
        dictionary.setValue("nol_pingStartTimeUTC", String.valueOf(time));

        if (isDisabledByMetadata()) {
            return;
        }
        sendOcrPing(time);
    }

    private void sendOcrPing(long time) {
        String ocrTag = dictionary.getString("nol_ocrtag");
        // A null or empty tag ends the call silently: no ping, no error log, and the timer keeps
        // running.
        if (ocrTag != null && !ocrTag.isEmpty()) {
            if (ocrSession != null) {
                // Validation runs only when an OCR session exists; without one, any non-empty tag
                // goes on to be sent.
                if (!ocrSession.isValidOcrTag(ocrTag)) {
                    api.logError(5, 'E', "Incorrect ocrTag provided");
                    return;
                }
            }

            ocrTag = removeQueryParam(ocrTag, ocrTagParam); //removing 'uoo=' tag, immediately after processing it
            dictionary.setValue("nol_ocrtag", ocrTag);
            dictionary.setValue("nol_createTime", Long.toString(time));

            if (ocrSession != null) {
                // limitAd is a field so that generatePing can pass the same value to buildPing.
                limitAd = ocrSession.getLimitAd();
                dictionary.setInt("nol_limitad", limitAd);
                String deviceId = ocrSession.getDeviceId();
                dictionary.setValue("nol_nuid", deviceId);
                dictionary.setValue("nol_deviceId", deviceId);
                dictionary.setValue("nol_bldv", ocrSession.getBuildVersion());
                dictionary.setValue("nol_veid", ocrSession.getVeid());
            }
            if (userSession != null) {
                dictionary.setValue("nol_userSessionId", userSession.getSessionId());
            }

            // Generate the PING
            String ping = generatePing();

            // An empty ping means the product is disabled or no ping template resolved; the tag is
            // then left in place for a later attempt.
            if (!ping.isEmpty()) {

                // Build the tag data
                String pingComponents = buildTags(dictionary, PingComponents);
                sender.send(1, processorTag, 5, time, ping, pingComponents, null);

                // Both keys are cleared so a later metadata load cannot send a second ping with
                // the same tag.
                dictionary.setValue("nol_ocrtag", "");     //Clear 'ocrtag' from Dictionary
                dictionary.setValue("ocrtag", "");
                stopTimer();
            }
        }
    }

    private String removeQueryParam(String ocrTagString, final String ocrTagParam) {
        String updatedString;
        try {
            URI uri = new URI(ocrTagString);
            String protocol = uri.getScheme();
            String domain = uri.getHost();
            String path = uri.getPath();
            String query = uri.getRawQuery();
            // The check is a substring match, so any parameter containing uoo=, such as xuoo=1, is
            // also dropped in the loop below.
            if (query != null && query.contains(ocrTagParam)) {
                String[] queries = query.split(QUERY_SEPARATOR);
                StringBuilder updateString = new StringBuilder();
                for (String param : queries) {
                    if (!param.contains(ocrTagParam)) {
                        if (updateString.toString().isEmpty()) {
                            // The first kept parameter rebuilds the prefix from the scheme, host
                            // and path; later ones are joined with an ampersand.
                            updateString.append(protocol + SCHEME_SEPARATOR + domain + path + QUERY_PREFIX + param);
                        } else {
                            updateString.append(QUERY_SEPARATOR);
                            updateString.append(param);
                        }
                    }
                }
                updatedString = updateString.toString();
                // If every parameter was removed, the builder stays empty and the method falls
                // through to return the input unchanged, so ?uoo=x keeps its parameter.
                if (!updatedString.isEmpty()) {
                    return updatedString;
                }
            }
        } catch (URISyntaxException urisyntaxexception) {
            api.logException(urisyntaxexception, 'W', "Failed to update the OCR tag string. URISyntaxException occurred while updating the OCR tag string.");
        } catch (Exception exception) {
            api.logException(exception, 'W', "Failed to update the OCR tag string. Exception occurred while updating the OCR tag string.");
        }
        return ocrTagString;
    }

    private boolean isDisabledByMetadata() {
        // onCmsDetected actions take priority; onLoadMetadata is used only when the first list is
        // absent.
        List<Object> actions = dictionary.getList("onCmsDetected");
        if (actions == null) {
            actions = dictionary.getList("onLoadMetadata");
        }

        if (actions != null) {
            // The actions are run first because they are what set nol_disabled, which is read
            // next.
            dictionary.processList(actions, null, true);
            disabled = dictionary.getBoolean("nol_disabled");
            if (disabled) {
                api.log('I', "(%s) product is disabled on metadata processing", processorName);
                return true;
            }
        }
        return false;
    }

    /**
     * Only video type 6 copies the metadata into the dictionary; every other value leaves the
     * dictionary unchanged.
     */
    private void loadMetadataForVideoType(JSONObject metadata, String appVideoType) {
        if (dictionary != null) {
            int videoType = parseVideoType(appVideoType);
            switch (videoType) {
                case 6:
                    dictionary.load(metadata);
                    break;

                default:
                    break;
            }
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.stop();
        }
    }

    private void applyVideoType(ProcessorData appProcessorData, JSONObject metadata) {
        if (appProcessorData != null && metadata != null) {
            // Resolve the video type
            String appVideoType = dictionary.getValue("nol_vidtype");
            int videoType = parseVideoType(ocrSession.getVideoType(metadata, appVideoType));
            List<String> processedVideoTypes = buildVideoTypeList(videoType);

            // Apply video type
            applyVideoTypes(appProcessorData, processedVideoTypes);
        }
    }

    /**
     * The result has one entry, the dictionary's nol_vidtype value, for type 6, and is empty for
     * any other type.
     */
    private List<String> buildVideoTypeList(final int userSetVideoType) {
        final List<String> videoTypes = new ArrayList<>();

        if (dictionary != null) {
            switch (userSetVideoType) {
                case 6:
                    String videoType = dictionary.getValue("nol_vidtype");
                    videoTypes.add(videoType);
                    break;
            }

        }
        return videoTypes;
    }

    @Override
    final void onStart(ProcessorData appProcessorData) {
    }

    @Override
    final void onStop(ProcessorData appProcessorData) {
    }

    @Override
    final void onPause(ProcessorData appProcessorData) {
    }

    @Override
    final void onResume(ProcessorData appProcessorData) {
    }

    @Override
    final void onEnd(ProcessorData appProcessorData) {
    }

    @Override
    final void onError(ProcessorData appProcessorData) {
    }

    @Override
    final void onReset() {
    }

    @Override
    final void onPrepare(ProcessorData appProcessorData) {
    }

    @Override
    final void onSeek(ProcessorData appProcessorData) {
    }

    @Override
    final void loadMetadata(ProcessorData appProcessorData) {
        // The checks run in order (null data, empty string, missing dictionary, unparsable JSON),
        // and each logs and returns before any dictionary write.
        if (appProcessorData == null) {
            api.log('E', "Received empty process data on load metadata");
            return;
        }
        // Gather metadata and timestamp
        final String metadata = appProcessorData.getData();
        final long timestamp = appProcessorData.getTime();
        JSONObject receivedMetadata = null;

        if (metadata == null || metadata.isEmpty()) {
            api.log('E', "Received empty data on load metadata");
            return;
        }
        if (dictionary == null) {
            api.log('E', "Failed to process metadata (" + metadata + "). " +
                    "Missing data dictionary object");
            return;
        }
        if ((receivedMetadata = parseMetadata(metadata)) == null) {
            api.log('E', "Received invalid metadata (%s) ", metadata);
            return;
        }
        processMetadata(appProcessorData, timestamp, receivedMetadata);
    }

    @Override
    void stopProcessing(ProcessorData appProcessorData) {
        // Stopping only halts the timer; the dictionary, including any tag, is left as it is.
        stopTimer();
    }

    String generatePing() {
        String ping = "";
        if (dictionary == null) {
            api.log('E', "(%s) Cannot prepare ping without accessing dictionary object", processorName);
            return ping;
        }

        // isEnabled is checked first, and nol_appdisable can still force disabled to true after
        // it.
        disabled = !isEnabled();

        if (dictionary.getBoolean("nol_appdisable")) {
            api.log('W', "(%s) Upload ping disabled by App SDK disabled", processorName);
            disabled = true;
        }
        if (disabled) return ping;

        // The tags are prepared before pingParam is resolved, so the resolved string reflects the
        // values sendOcrPing just stored.
        PingUtils.prepareTags(api, dictionary);

        // Generate & save the PING
        String pingTag = dictionary.getResolvedString(pingParam);
        // With an empty template or no OCR session the ping stays empty, and sendOcrPing then
        // skips sending.
        if (!pingTag.isEmpty() && ocrSession != null) {
            ping = ocrSession.buildPing(pingTag, null, limitAd);
            api.log('I', "(%s) PING generated", processorName);
            if (userSession != null) {
                // The user session is refreshed only after a ping string has been built.
                userSession.updateSession();
            }
        }
        return ping;
    }
}
