package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.torvetia.app.sdk.PingDatabase.PingRecord;

/**
 * The shared base for the live and vod session processors.
 * Encapsulate their common functional logic,
 * which varies by content type and a few other options.
 *
 * The following events are implemented:
 *     (first playhead)/(resume) for live assets -> send nol_vriEvent=start no timer required
 * <p>
 * Vod assets:
 *     ping (pulse) every minute (60 seconds of playhead)
 *     when loop back -> send nol_vriEvent=loop
 *     when finish -  send nol_vriEvent=ended
 *
 */

abstract class PlaybackProcessor extends ProcessorBase
{
    private String currentAssetId = "";
    private boolean disabled = true;
    private boolean paused;
    private boolean firstPlayhead = true;

    // Total time in seconds (vod content)
    private long durationSeconds;

    // Last reported playhead in (seconds)
    private long lastPlayhead;

    // Keeps track of playhead start events for live assets
    private boolean startPending;
    // Keeps track of playhead loop events for vod assets
    private boolean resumePending;

    // Set the event for the ping
    private String pingEvent = "";


    public PlaybackProcessor(int builderId, int processorType, int pingType, final AppDictionary dictionary,
            final AppApi appApi)
    {
        super(builderId, processorType, pingType, dictionary, appApi);
    }


    private void handleMetadata(PingRecord processorData, JSONObject assetInfo)
    {
        preprocessMetadata(assetInfo);

        // apply the ping keys group matching the vid type
        handleProcessorMetadata(processorData,assetInfo);

        // let the resolver adjust the metadata params
        ParamResolver resolver = this.appApi.getParamResolver();
        if (resolver != null)
        {
            resolver.fillMissingMetadata(assetInfo, dictionary, resolvedParams);
        }

        // retrieve the vid type
        String vidType = timeUtils.getJsonValue(assetInfo, dictionary.getParam("nol_vidtype"));

        if (isVodContent())
        {
            // Only vod assets need the length. A missing or non-numeric value makes
            // Float.parseFloat throw, so vod metadata must carry nol_length.
            float rawDuration = Float.parseFloat(timeUtils.getJsonValue(assetInfo, dictionary.getParam("nol_length")));
            // Rounded to whole seconds because playheads arrive as whole seconds. Example: 59.6
            // becomes 60.
            durationSeconds = Math.round(rawDuration);
        }

        // handle the video type ping group
        handleVideoType(assetInfo, vidType);

        // resolve the asset type
        String assetType = resolveContentType(vidType);

        String assetId = extractAssetId(assetInfo);
        if(assetId == null)
            assetId ="";

        // the CMS listeners may disable the product
        if (disableOnCms(assetId))
            return;

        // disable only if the asset changed
        if (disableIfAssetChanged(assetId))
            return;

        // if disabled, no need to continue
        if (disabled)
        {
            // store the asset first, then exit, nothing to do here
            storeAssetId(assetId);
            appApi.log('I',"(%s) Product is disabled on metadata processing", processorName);
            return;
        }

        // Anything other than "content", meaning static or ad, pauses the session, and playheads
        // are ignored until content metadata arrives again.
        if ("content".equalsIgnoreCase(assetType))
        {
            // start the session
            handleContentAsset(assetId);
        }
        else
        {
            // non-content assets pause the session
            pause();
        }

        // check for a resume on for the next playhead event
        String resumePingField = dictionary.getParam("nol_isContentResumed");
        // The resume flag is read after the session is started or paused, so it survives
        // handleContentAsset and applies to the next playhead.
        if ( timeUtils.hasJsonKey(assetInfo, resumePingField) )
        {
            String value = timeUtils.getJsonValue(assetInfo, resumePingField);
            if (Utils.isTrue(value))
            {
                // Live assets - start is pending
                if (isLiveContent())
                {
                    startPending = true;
                }
                // Vod assets to resume last position
                else if (isVodContent())
                {
                    resumePending = true;
                }
            }
        }
    }


    private void pause()
    {
        paused = true;
    }


    private void handleContentAsset(String assetId)
    {
        // new assets need to reset the playhead
        if ( ! assetId.equals(currentAssetId))
        {
            storeAssetId(assetId);

            // new assets --> next playhead sends the first ping
            if (isLiveContent())
            {
                firstPlayhead = true;
            }
            else if (isVodContent())
            {
                lastPlayhead = 0;
            }
        }

        // resume the asset handling
        resume();
    }


    private void resume()
    {
        paused = false;
    }


    /**
     * Returns true only when the asset changed and nol_disabled is set. On a change,
     * onAssetIdChanged listeners fire before onComplete listeners, and both fire before the flag
     * is read.
     */
    private boolean disableIfAssetChanged(String newAssetId)
    {
        // handle disabled/changed assets
        if (newAssetId.equals(currentAssetId))
            return false;

        // fire the change if any
        List<String> changeListeners = dictionary.getListeners("onAssetIdChanged");

        if (changeListeners != null)
            dictionary.fireListeners(changeListeners, null, true);

        // fire also complete if any
        List<String> completeListeners = dictionary.getListeners("onComplete");

        if (completeListeners != null)
            dictionary.fireListeners(completeListeners, null, true);

        // test the disabled flag before setting new asset id
        disabled = dictionary.getBoolean("nol_disabled");

        // disabled, just set the last asset id and return
        if (disabled)
        {
            storeAssetId(newAssetId);
            appApi.log('I',"(%s) product is disabled on metadata processing", processorName);
            return true;
        }

        return false;
    }


    /**
     * Alter the disabled field based upon the CMS detected listeners,
     * falling back to the load metadata listeners.
     */
    private boolean disableOnCms(String assetId)
    {
        // look for a listener set on this processor
        List<String> cmsListeners = dictionary.getListeners("onCmsDetected");

        // Falls back to onLoadMetadata listeners only when no onCmsDetected listeners are
        // registered. The two sets are never fired together.
        if ( cmsListeners == null )
        {
            cmsListeners = dictionary.getListeners("onLoadMetadata");
        }

        if (cmsListeners != null)
        {
            // fire the change if any
            dictionary.fireListeners(cmsListeners, null, true);

            // test the disabled flag before setting new asset id
            disabled = dictionary.getBoolean("nol_disabled");

            //  disabled, just set the last asset id and return
            if (disabled)
            {
                storeAssetId(assetId);
                appApi.log('I',"(%s) product is disabled on metadata processing", processorName);
                return true;
            }
        }

        return false;
    }


    private void storeAssetId(String assetId)
    {
        // A null id keeps the previous asset id.
        if (assetId != null)
            currentAssetId = assetId;
    }


    //-----------------------------------------------------------------------------------------------------------------
    // Asset spinner tracking
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Resolves the asset type (content, static or ad) for the vid type
     */
    private String resolveContentType(String vidType)
    {
        // Defaults are filled in before splitting, so the lists are never empty: "radio,content"
        // for content and "static,text" for static.
        ensureContentType();
        ensureStaticType();

        // default the asset is an ad
        String assetType = "ad";

        // test asset
        if (dictionary != null)
        {
            // test content ids
            String[] types = dictionary.getParamOrDefault("nol_contentType").split(",");

            // test for a content ID
            if (types.length > 0)
            {
                for (String type : types)
                {
                    if (type.equalsIgnoreCase(vidType))
                    {
                        assetType = "content";
                        break;
                    }
                }
            }

            // test static types
            types = dictionary.getParamOrDefault("nol_staticType").split(",");

            // test for a static type
            if (types.length > 0)
            {
                // Static is tested after content, so a vid type that appears in both lists
                // resolves to "static".
                for (String type : types)
                {
                    if (type.equalsIgnoreCase(vidType))
                    {
                        assetType = "static";
                        break;
                    }
                }
            }

            // set the asset type
            if (assetType.equalsIgnoreCase("content"))
                dictionary.setParam("nol_ac", "content");
            else if (assetType.equalsIgnoreCase("static"))
                dictionary.setParam("nol_ac", "static");
            else
                dictionary.setParam("nol_ac", "ad");
        }

        return assetType;
    }


    private void ensureStaticType()
    {
        if (dictionary != null)
        {
            String types = dictionary.getParamOrDefault("nol_staticType");

            if (types == null || types.isEmpty())
            {
                // make sure we have a static type specified
                dictionary.setParam("nol_staticType", "static,text");
            }
        }
    }


    private void ensureContentType()
    {
        if (dictionary != null)
        {
            String types = dictionary.getParamOrDefault("nol_contentType");

            if (types == null || types.isEmpty())
            {
                // make sure we have a content type specified
                dictionary.setParam("nol_contentType", "radio,content");
            }
        }
    }


    //-----------------------------------------------------------------------------------------------------------------
    // VideoType (ping groups) processing
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Handles the configuration of the nol config depending on current vidType
     *
     * @param playInfo  The play info json object
     * @param vidType   Vid type.
     */
    private void handleVideoType(JSONObject playInfo, String vidType)
    {
        //apply the ping groups tags
        if ((dictionary != null) && (getPingKeysType(vidType) == 3))
        {
            // the asset has changed
            if (isAssetChanged(playInfo))
                handleAssetChange();

            dictionary.load(playInfo); // reset the ping groups
        }
    }


    // Checks if an asset is different than the current
    private boolean isAssetChanged(JSONObject playInfo)
    {
        if (timeUtils != null)
        {
            String assetId = extractAssetId(playInfo);
            // An empty current id means no asset was seen yet, so the first asset never counts as
            // a change.
            return (assetId != null) && !currentAssetId.isEmpty() && !currentAssetId.equals(assetId);
        }

        return false;
    }


    /**
     * Applies the ping keys group matching the videoType field found
     * in the provided metadata.
     *
     * @param appProcessorData  Current processor data
     * @param metadata          The json metadata object from the player
     *
     */
    private void handleProcessorMetadata(PingRecord appProcessorData, JSONObject metadata)
    {
        if ((appProcessorData != null) && (metadata != null))
        {
            // determine the key-groups contract of ping values based on vidType
            // video content is contract = 3
            String vidType = timeUtils.getJsonValue(metadata, dictionary.getParam("nol_vidtype"));
            // Types other than contract 3 get an empty key list.
            applyPingKeys(appProcessorData, getPingKeys(getPingKeysType(vidType)));
        }
    }


    /**
     * Gets the ping keys group for a specific contract type.
     *
     * @param contract  Contract value.
     *
     * @return Array of keys that belong to the provided contract.
     */
    private List<String> getPingKeys(int contract)
    {
        // Keys are listed in ping order, and a contract with no group returns an empty list.
        List<String> temp = new ArrayList<String>();

        // We build the array of keys for the contract selected
        if (dictionary != null)
        {
            // contract 3 = video content
            if (contract == 3)
            {
                temp.add(dictionary.getParam("nol_programId"));
                temp.add(dictionary.getParam("nol_tvStationId"));
                temp.add(dictionary.getParam("nol_length"));
                temp.add(dictionary.getParam("nol_vidtype"));
                temp.add(dictionary.getParam("nol_assetid"));
                temp.add(dictionary.getParam("nol_isFullEpisode"));
                temp.add(dictionary.getParam("nol_title"));
                temp.add(dictionary.getParam("nol_airDate"));
                temp.add(dictionary.getParam("nol_adLoadType"));
                temp.add(dictionary.getParam("nol_category"));
            }
        }

        return temp;
    }


    /**
     * Builds and sends a session ping for the given time (seconds) and playhead.
     */
    private void sendPing(long time, long playhead)
    {

        // must have a ping template and a dictionary
        if (pingTemplate != null && dictionary != null)
        {
            // create a storage to temp store the fields to send in the ping.
            Map<String, String> dictionaryMap = new HashMap<String, String>();

            if (isLiveContent())
            {
                // set the start event
                dictionaryMap.put("nol_vriEvent", "start");

                // set the playhead value or just send 0 if there isn't one
                if (playhead == 0 || playhead == 1)
                    dictionaryMap.put("nol_currPos", "0");
                else
                    dictionaryMap.put("nol_currPos", String.valueOf(playhead));

            }
            else if (isVodContent())
            {
                // set the current position
                dictionaryMap.put("nol_currPos", String.valueOf(playhead));

                // set the event in the playhead
                dictionaryMap.put("nol_vriEvent", pingEvent);
            }

            if (timeUtils != null)
            {
                // append the random number
                dictionaryMap.put("nol_random", timeUtils.getRandom());

                // set the uid (opt out test) see if the app is opt out. delivers "optout" string or uid
                if (appApi.isOptOut())
                {
                    // opt out is on, switch to unknown user
                    dictionaryMap.put("nol_uid", "optout");
                    dictionaryMap.put("nol_vriIDFA", "optout");
                }
                else
                {
                    // set in the fields we need to send as a one shot
                    dictionaryMap.put("nol_uid", timeUtils.getUid());

                    dictionaryMap.put("nol_vriIDFA", timeUtils.getIdfa(false));
                }
            }

            // add fields to our ordered dictionary so they appear at the end of the ping.
            dictionary.putAll(dictionaryMap);

            // get the data
            String data = preparePing();

            if (!data.isEmpty())
            {
                // When there is no report handler, the built ping is dropped and the buffer is not
                // flushed.
                if (reportHandler != null)
                { // test if queued or instant
                    String url = buildPingUrl(dictionary, pingTemplate);

                    reportHandler.sendReport(1, processorType, 4,
                            time, data, url, null);

                    // flush the ping buffer
                    flushBuffer();
                }

                // we are done
                return;
            }

            return;
        }
    }


    private void flushBuffer()
    {
        if (pingScheduler != null)
            pingScheduler.schedule();
    }


    private String preparePing()
    { // must have a dictionary
        if (dictionary == null)
        {
            appApi.log('E', "(%s) Cannot prepare ping without accessing dictionary object", processorName);
            return "";
        }

        // prepare the disabled state and test
        boolean isDisabled = isUploadDisabled();

        // test if the data updates are disabled - if so make sure we know
        if (dictionary.getBoolean("nol_appdisable"))
        {
            appApi.log('W', "(%s) Upload ping disabled by App SDK disabled", processorName);
            isDisabled = true;
        }

        // store the disabled state
        disabled = isDisabled;

        // process data if not disabled
        if (!isDisabled)
        {
            // resolve dictionary items
            Utils.fillDictionary(appApi, dictionary);

            // attempt to build a ping based on configured keys
            String data = dictionary.buildPing(pingFormat);

            // check the data, must have content
            if (!data.isEmpty())
            {
                // build a log message
                appApi.log('I', "(%s) PING generated", processorName);

                return data;
            }
        }

        // all attemps to generate real ping data failed
        return "";
    }



    //-----------------------------------------------------------------------------------------------------------------
    //  Session state processing abstract methods
    //-----------------------------------------------------------------------------------------------------------------
    @Override
    final void onSessionStart(PingRecord processorData)
    {
        if (processorData != null)
        {
            String piString = processorData.getData();

            // check for something in the data
            if (piString != null && !piString.isEmpty())
            {
                // we need a dictionary object to work with - test
                if (dictionary == null)
                {
                    // we have none, so we cannot work without one test
                    appApi.log('E',"(%s) Failed to start session (%s). Missing dictionary object", processorName, piString);
                    return;
                }

                // create appropriate play info object
                JSONObject playInfo = getPlayInfo(piString);

                if (playInfo == null)
                {
                    // something went wrong - lets leave
                    appApi.log('E',"Received invalid play info (%s) ", piString);
                    return;
                }

                // add playInfo
                dictionary.load(playInfo);

                // store the content info
                this.playInfo = playInfo;
            }
            else
                appApi.log('E',"(%s) Received empty data on start session", processorName);
        }
        else
            appApi.log('E',"(%s) Received empty process data on start session", processorName);
    }

    @Override
    final void onLoadMetadata(PingRecord processorData)
    {
        if (processorData != null)
        {
            String metadataString = processorData.getData();

            // check for something in the data
            if (metadataString != null && !metadataString.isEmpty())
            {
                if (dictionary == null)
                {
                    appApi.log('E',"Failed to process metadata (" + metadataString + "). Missing data dictionary object");
                    return;
                }

                JSONObject metadata = getPlayInfo(metadataString);

                if (metadata == null)
                {
                    appApi.log('E',"Received invalid metadata (%s) ", metadataString);
                    return;
                }

                handleMetadata(processorData, metadata);
            }
            else
                appApi.log('E',"Received empty data on load metadata");
        }
        else
            appApi.log('E',"Received empty process data on load metadata");
    }

    @Override
    void onProcessorData(PingRecord processorData)
    {
        // send any saved data on session changes
        flushBuffer();
    }

    @Override
    final void onAdStart(PingRecord processorData) {}

    @Override
    final void onContentStart(PingRecord processorData) {}

    @Override
    final void onSeek(PingRecord processorData) {}

    @Override
    final void onBuffer(PingRecord processorData) {}

    @Override
    final void onPlayhead(PingRecord processorData)
    {
        if (processorData != null)
        {
            // The data must be a decimal integer, otherwise Long.parseLong throws.
            long playhead= Long.parseLong(processorData.getData());

            // make sure we are within reason
            if (playhead < 0)
            {
                // we have a problem - error
                appApi.log('W',"(%s) Negative playhead detected ! Rejecting the playhead (%d)", processorName, playhead);
                return; // we leave now
            }

            // we need the dictionary to work with
            if (dictionary == null)
            {
                // we have none, so we cannot work without one test
                appApi.log('E',"(%s) There is no data dictionary object", processorName);
                return;
            }

            //==========================================================================================================
            // PLAYHEAD PROCESSING
            //==========================================================================================================

            // leave if disabled
            if (disabled)
            {
                // disabled, we just leave
                appApi.log('W',"(%s) Product is disabled on playhead processing", processorName);
                return;
            }

            // must not be paused
            if (paused)
            {
                appApi.log('W',"(%s) Product is paused on playhead processing", processorName);
                return;
            }

            // cannot be more than limit playhead {1 day}
            if (playhead > 86400)
            {
                appApi.log('W',"(%s) VOD playhead limit crossed! Rejecting the playhead (%d)", processorName, playhead);
                return; // we leave now
            }

            // start creation
            if ( isLiveContent() )
            {
               // let's check if this is the first time we get playhead
                if ( firstPlayhead || ( lastPlayhead > playhead && ( playhead == 0 || playhead == 1 ) )  )
                {
                    // The first playhead after a new live asset sends "start"; a later playhead
                    // that jumps back to 0 or 1 is treated as a restart and sends "start" again.
                    // Example: last playhead 3500, new playhead 1 sends a start ping.
                    firstPlayhead = false;
                    sendPing(processorData.getTimestamp() / 1000, playhead);
                }
                else if ( startPending )
                    sendPing(processorData.getTimestamp() / 1000, playhead);

                // Cleared on every live playhead that gets this far, so a resume flag set in
                // metadata applies to the next accepted playhead only, whether or not a ping was
                // sent for it.
                startPending = false;

            }
            else if ( isVodContent() )
            {
                // Pulse every 60 seconds of playhead, never at 0 and never at or past the
                // duration. Example: duration 125 pulses at 60 and 120 only. A pending resume
                // suppresses one pulse and is then cleared.
                if ( playhead != 0
                    && ( playhead % 60 == 0 )
                    && playhead < durationSeconds && !resumePending )
                {
                    // It's time for a pulse
                    pingEvent = "loop";
                    sendPing(processorData.getTimestamp() / 1000, playhead);
                } 
                else if ( resumePending )
                    resumePending = false;
            }

            // Save this playhead
            lastPlayhead = playhead;
        }
        else
            appApi.log('E',"(%s) Received empty process data", processorName);
    }

    @Override
    final void onAdEnd(PingRecord processorData) {}

    @Override
    final void onSessionEnd(PingRecord processorData)
    {
        // only vod assets report the end
        if ( !isVodContent() )
            return;

        if (processorData != null)
        {
            // "ended" is sent only when the last saved playhead reached the rounded duration.
            // Example: duration 300.4 rounds to 300, so a last playhead of 299 sends nothing.
            if ( lastPlayhead >= durationSeconds )
            {
                // It's time to report "ended"
                pingEvent = "ended";
                sendPing(processorData.getTimestamp() / 1000, lastPlayhead);
            }

            // reset playhead back to beginning
            lastPlayhead = 0;
        }
        else
            appApi.log('E',"(%s) Received empty process data on end", processorName);
    }

    @Override
    final void onReset() {}

    @Override
    final void onError(PingRecord processorData) {}

    /**
     * Determines if the processor is live
     */
    boolean isLiveContent()
    {
        // Both isLiveContent and isVodContent return false here. Subclasses must override one of them, otherwise
        // no playhead pings are ever sent.
        return false;
    }

    /**
     * Determines if the processor is vod
     */
    boolean isVodContent()
    {
        return false;
    }

    @Override
    boolean isSupported()
    {
        // Always reports active.
        return true;
    }
}
