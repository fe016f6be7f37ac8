/*
 * Turns playback callbacks into short colon-separated event lines and buffers them for a periodic
 * report. The host calls the synchronized handlers. These consult shared state such as channel,
 * playing, paused and the last offset, and append a line only when that event's name is in the
 * nol_DTVRDataEvents config list. A real channel change resets state and marks the channel pending
 * until an offset above zero produces a play; the ad model and TSV data saved meanwhile are then
 * replayed. A Timer emits a pause when no new offset arrives within the configured timeout, and
 * prepareEventsReport puts a BT header and an optional PFL line before the buffered lines.
 */
package com.torvetia.app.sdk

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

internal class DtvrSubminuteEventReporter(
    private val appApi: AppApi,
    timer: Int
) : EventReportingHandler {

    /**
     * The constructor's timer argument is kept here and selects which TSV responses are accepted:
     * 1 takes sdk_tsvPcCid tags, 2 takes sdk_tsvFdCid tags, and any other value ignores every TSV
     * response.
     */
    private val tsvMode: Int = timer

    /**
     * Each value is the lowercase name that isEventEnabled looks up in the config list, and
     * toString returns it so call sites can pass EventType.X.toString().
     */
    private enum class EventType(val value: String) {
        PLAY("play"),
        PAUSE("pause"),
        RESUME("resume"),
        STOP("stop"),
        MUTE("mute"),
        REWIND("rewind"),
        FORWARD("forward"),
        TSV("tsv"),
        ADMODEL("admodel"),
        FLUSH("flush"),
        BREAKOUT("breakout"),
        PFLUSH("pflush");

        override fun toString(): String = value
    }

    /**
     * Read once at construction, and toLong throws NumberFormatException on a non-numeric value.
     * It is used unscaled as the gap limit in offline pause detection and times 1000 as the Timer
     * delay in milliseconds.
     */
    private val pauseTimeoutSeconds: Long = appApi.getConfig().getDictionary().getParam("nol_pauseEventTimeoutDTVR").toLong()

    private var channel: String = ""
    private var playing: Boolean = false
    private var paused: Boolean = false
    /**
     * True from a channel change until the first offset above zero produces PL; while it is set,
     * processAdModel only saves the value and handleOffset takes the new-channel path.
     */
    private var channelPending: Boolean = false
    private var adModelValue: String = ""
    /**
     * Latest ad model value and its arrival time. resetState leaves them alone so a new channel
     * can report them against its first offset; -1 means no saved time.
     */
    private var preloadedAdModel: String = ""
    private var preloadedAdModelArrivalTime: Long = -1L
    /**
     * Last reported breakout value; empty means none since the last reset, and then a VC line
     * repeats the new value as its previous value.
     */
    private var vcValue: String = ""
    /**
     * Time code from the last accepted TSV response, PC or FD, written as the BT header of each
     * report; reset to "0".
     */
    private var pcTimeCode: String = "0"
    private var breakoutCode: String = ""
    /**
     * Once set by a differing rtvod value, it blocks further VC lines until resetState.
     */
    private var breakoutSent: Boolean = false
    /**
     * Arrival time and offset of the latest offset, -1 until the first offset after a reset. Stop,
     * mute, flush, ad model and handleBreakoutCode lines use these instead of a current offset.
     */
    private var lastArrivalTime: Long = -1L
    private var lastOffset: Long = -1L
    /**
     * Offset and ping time of the previous flush; onPingGenerated moves them into the pflush pair
     * before overwriting them.
     */
    private var lastFlushArrivalTime: Long = -1L
    private var lastFlushOffset: Long = -1L
    private var pflushArrivalTime: Long = -1L
    private var pflushOffset: Long = -1L
    /**
     * First offset seen since the last reset; the PFL window starts here until a second flush
     * exists.
     */
    private var firstOffset: Long = -1L
    private var firstArrivalTime: Long = -1L
    /**
     * TSV flag from the previous accepted response, reported as the previous flag in the next TSV
     * line.
     */
    private var lastTsvFlag: String = ""
    /**
     * Replaced on every offset, so it fires only after pauseTimeoutSeconds pass with no new
     * offset.
     */
    private var pauseTimer: Timer? = null
    /**
     * Comma-separated list of enabled event names from config, matched case-insensitively.
     */
    private var eventNames: String = appApi.getConfig().getDictionary().getParam("nol_DTVRDataEvents")
    /**
     * Buffered event lines in the order the handlers ran; clear and resetState empty it.
     */
    private val events: MutableList<String> = mutableListOf()

    /**
     * Copy of a TSV response whose cid did not match the current channel, held for replay at the
     * next new-channel offset; -1 and empty mean nothing is held.
     */
    private var lazyTsvArrivalTime: Long = -1L
    private var lazyTsvCid: String = ""
    private var lazyTsvCidTag: String = ""
    private var lazyTsvOffset: Long = -1L
    private var lazyTsvResponse: MutableMap<String, String> = mutableMapOf()

    /**
     * Used for both play info and metadata. Example: with adModelValue "1", a new value "2" at
     * arrival 500 and lastOffset 42, the line is AM:500:00042:2:1.
     */
    private fun processAdModel(appDictionary: AppDictionary, arrivalTime: Long) {
        val currentAdModelValue = appDictionary.getParam("nol_linearAdLoadFlag")

        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processAdModel($currentAdModelValue, $arrivalTime)")

        // AM events are produced only after a channel is set and its first offset has arrived, and
        // only when the value changes. The ad model is saved as preloaded every time, even when
        // nothing changed, so a pending channel reports it with its first offset.
        if (channel.isNotEmpty() && !channelPending && currentAdModelValue != adModelValue) {
            if (isEventEnabled(EventType.ADMODEL.toString())) {
                val offsetStr = formatOffset(lastOffset).toString()
                // The first ad model after a reset has no previous value, so the new value fills
                // both fields.
                if (adModelValue != "") {
                    val eventData = "AM:$arrivalTime:$offsetStr:$currentAdModelValue:$adModelValue"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                    events.add(eventData)
                } else {
                    val eventData = "AM:$arrivalTime:$offsetStr:$currentAdModelValue:$currentAdModelValue"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                    events.add(eventData)
                }
            }
            adModelValue = currentAdModelValue
        }

        savePreLoadedAdModelData(currentAdModelValue, arrivalTime)
    }

    private fun savePreLoadedAdModelData(adModel: String, arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  savePreLoadedAdModelData")
        preloadedAdModel = adModel
        preloadedAdModelArrivalTime = arrivalTime
    }

    /**
     * Emits ST with the last offset's arrival time and offset, not the current time, and clears
     * playing, so repeated stop callbacks produce at most one ST per play.
     */
    private fun processStopEvent() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processStopEvent")

        if (playing) {
            if (isEventEnabled(EventType.STOP.toString())) {
                val offsetStr = formatOffset(lastOffset).toString()
                val eventData = "ST:$lastArrivalTime:$offsetStr"
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                events.add(eventData)
            }
            playing = false
        }
    }

    /**
     * Stamps the saved ad model with its own arrival time but the new channel's first offset.
     * Example: saved "3" at 900, offset 15 and no previous value give AM:900:00015:3:3.
     */
    private fun processPreLoadedAdModelData(currentAdModelValue: String, arrivalTime: Long, offset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processPreLoadedAdModelData($currentAdModelValue, $arrivalTime, $offset)")

        if (currentAdModelValue != adModelValue) {
            if (isEventEnabled(EventType.ADMODEL.toString())) {
                val offsetStr = formatOffset(offset).toString()
                if (adModelValue != "") {
                    val eventData = "AM:$arrivalTime:$offsetStr:$currentAdModelValue:$adModelValue"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                    events.add(eventData)
                } else {
                    val eventData = "AM:$arrivalTime:$offsetStr:$currentAdModelValue:$currentAdModelValue"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                    events.add(eventData)
                }
            }
            adModelValue = currentAdModelValue
        }
    }

    /**
     * Emptied after a replay so later offsets of the same pending channel don't replay it again.
     */
    private fun clearPreLoadedAdModel() {
        preloadedAdModel = ""
        preloadedAdModelArrivalTime = -1L
    }

    /**
     * An offset of zero or less produces nothing and leaves channelPending set, so the next
     * new-channel offset tries again; the first positive offset sends PL and starts normal
     * tracking.
     */
    private fun processPlayEvent(offset: Long, currentTimeStamp: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processPlayEvent($offset, $currentTimeStamp)")

        if (offset > 0) {
            if (isEventEnabled(EventType.PLAY.toString())) {
                val eventData = "PL:$currentTimeStamp:${formatOffset(offset)}"
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                events.add(eventData)
            }
            channelPending = false
            playing = true
        }
    }

    private fun processTsvDataForBreakout(rtvodValue: String, tsvResponseArrivalTime: Long, tsvOffset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processTSVDataForBreakout($rtvodValue, $tsvResponseArrivalTime, $tsvOffset)")
        if (rtvodValue.isNotEmpty()) {
            // A non-empty rtvod value that differs from the current VC value sets breakoutSent.
            // Later VC events from TSV or from handleBreakoutCode are then suppressed until resetState runs.
            // An empty rtvod value falls back to the breakout code from onBreakoutCodeReceived.
            if (rtvodValue != vcValue) {
                processVcFromTsv(rtvodValue, tsvResponseArrivalTime, tsvOffset)
                breakoutSent = true
            }
        } else {
            processVcFromTsv(breakoutCode, tsvResponseArrivalTime, tsvOffset)
        }
    }

    /**
     * VC lines read VC:arrival:offset:new:previous, with the new value in both fields when there
     * is no previous one.
     */
    private fun processVcFromTsv(currentVCValue: String, arrivalTime: Long, offset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processVcFromTsv($currentVCValue, $arrivalTime, $offset)")

        if (!breakoutSent && currentVCValue != vcValue) {
            val offsetStr = formatOffset(offset).toString()
            if (vcValue == "") {
                if (isEventEnabled(EventType.BREAKOUT.toString())) {
                    val eventData = "VC:$arrivalTime:$offsetStr:$currentVCValue:$currentVCValue"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                    events.add(eventData)
                }
            } else {
                if (isEventEnabled(EventType.BREAKOUT.toString())) {
                    val eventData = "VC:$arrivalTime:$offsetStr:$currentVCValue:$vcValue"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                    events.add(eventData)
                }
            }
            vcValue = currentVCValue
        }
    }

    /**
     * Detects a pause from the gap between consecutive offsets, comparing it with
     * pauseTimeoutSeconds unscaled. Example: with 30, a last arrival of 100 and a current one of
     * 140, the gap of 40 exceeds 30, so PU is stamped at 100 with the last offset.
     */
    private fun handlePauseEventDetectionForOffline(currentArrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handlePauseEventDetectionForOffline($currentArrivalTime)")

        val timeDiff = currentArrivalTime - lastArrivalTime
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Time difference between two consecutive offsets - $timeDiff")

        if (timeDiff > pauseTimeoutSeconds) {
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Pause event detected for offline offsets")

            if (isEventEnabled(EventType.PAUSE.toString())) {
                val offsetStr = formatOffset(lastOffset).toString()
                val eventData = "PU:$lastArrivalTime:$offsetStr"
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                events.add(eventData)
            }
            paused = true
        }
    }

    /**
     * Stamped with the new offset's own time and offset, and clears paused so the next pause can
     * be detected.
     */
    private fun handleResumeEventDetection(currentTimeStamp: Long, offset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleResumeEventDetection($currentTimeStamp, $offset)")

        if (isEventEnabled(EventType.RESUME.toString())) {
            val eventData = "RE:$currentTimeStamp:${formatOffset(offset)}"
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
            events.add(eventData)
        }
        paused = false
    }

    private fun handlePauseEventDetection(currentArrivalTime: Long, offset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handlePauseEventDetection($currentArrivalTime, $offset)")
        runPauseTimer(currentArrivalTime, offset)
    }

    /**
     * Cancels any earlier timer and schedules a new one, so each offset restarts the countdown. If
     * it fires, PU carries the time and offset of the offset that scheduled it, which is the
     * latest one received.
     */
    private fun runPauseTimer(currentArrivalTime: Long, offset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  runPauseTimer($currentArrivalTime, $offset)")
        cancelPauseTimer()
        pauseTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() = synchronized(this@DtvrSubminuteEventReporter) {
                    if (isEventEnabled(EventType.PAUSE.toString())) {
                        val offsetStr = formatOffset(offset).toString()
                        val eventData = "PU:$currentArrivalTime:$offsetStr"
                        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                        events.add(eventData)
                    }
                    // Runs on the Timer's own thread, so it holds the handler's lock, as the
                    // caller's methods do, while it writes events and paused.
                    paused = true
                }
            }, pauseTimeoutSeconds * 1000)
        }
    }

    private fun cancelPauseTimer() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  cancelPauseTimer")
        pauseTimer?.cancel()
    }

    /**
     * Zero-pads to at least five digits in the default locale: 42 becomes 00042, and 123456 stays
     * 123456.
     */
    private fun formatOffset(offset: Long): String {
        return String.format(Locale.getDefault(),"%05d",offset)
    }

    private fun resetTsvLazyData() {
        lazyTsvArrivalTime = -1L
        lazyTsvCid = ""
        lazyTsvCidTag = ""
        lazyTsvOffset = -1L
        lazyTsvResponse.clear()
    }

    /**
     * Runs on a real channel change. It also empties the buffered events and cancels the pause
     * timer, but leaves channel, channelPending, the preloaded ad model and the lazy TSV data for
     * the new channel's first offset to use.
     */
    private fun resetState() {
        paused = false
        cancelPauseTimer()
        playing = false
        lastArrivalTime = -1L
        lastOffset = -1L
        adModelValue = ""
        vcValue = ""
        pcTimeCode = "0"
        breakoutSent = false
        lastTsvFlag = ""
        clear()
        firstOffset = -1L
        firstArrivalTime = -1L
        lastFlushOffset = -1L
        lastFlushArrivalTime = -1L
        pflushOffset = -1L
        pflushArrivalTime = -1L
        breakoutCode = ""
    }

    /**
     * Lowercases and splits the config list on every call: "Play, PAUSE ,stop" yields play, pause
     * and stop, so pause matches and mute does not.
     */
    private fun isEventEnabled(eventName: String): Boolean {
        return eventNames.lowercase(Locale.ROOT)
            .split(",")
            .map { it.trim() }
            .contains(eventName.lowercase())
    }

    /**
     * Play info and metadata both feed the nol_linearAdLoadFlag value into the ad-model logic.
     */
    @Synchronized override fun handlePlayInfo(appDictionary: AppDictionary, arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handlePlayInfo")
        processAdModel(appDictionary, arrivalTime)
    }

    @Synchronized override fun handleMetaData(appDictionary: AppDictionary, arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleMetaData")
        processAdModel(appDictionary, arrivalTime)
    }

    /**
     * The channel name is always updated, but state is reset only when no change is already
     * pending, so several changes before any offset cause a single reset.
     */
    @Synchronized override fun handlePostChannelChange(channel: String) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handlePostChannelChange($channel)")
        this.channel = channel
        if (!channelPending) {
            resetState()
            channelPending = true
        }
    }

    /**
     * Closes the current play with ST before the switch, using the last known offset.
     */
    @Synchronized override fun handlePreChannelChange() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handlePreChannelChange")
        processStopEvent()
    }

    /**
     * A pending channel replays the saved ad model, tries PL and replays held TSV data. A current
     * channel checks for a missed pause and emits RE if paused. Both paths then restart the pause
     * timer and record this offset as the latest.
     */
    @Synchronized override fun handleOffset(offset: Long, arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleOffset($offset, $arrivalTime)")

        if (channelPending) {
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleOffset for new Channel")

            if (preloadedAdModel.isNotEmpty() && preloadedAdModelArrivalTime != -1L) {
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Processing pre loaded AdModel data ...")
                processPreLoadedAdModelData(preloadedAdModel, preloadedAdModelArrivalTime, offset)
                clearPreLoadedAdModel()
            }

            processPlayEvent(offset, arrivalTime)

            // Replays a TSV response that was stored when its cid did not match the channel. Note
            // that if the cid still differs, handleTsvResponse stores the data again, and the clear
            // below then wipes it.
            if(lazyTsvResponse.isNotEmpty()) {
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Processing lazy loaded TSV Event Data ...")
                handleTsvResponse(lazyTsvArrivalTime,lazyTsvCid,lazyTsvCidTag,lazyTsvOffset,
                    lazyTsvResponse
                )
                resetTsvLazyData()
            }
        } else {
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleOffset for existing Channel($offset, $arrivalTime)")

            // The gap check runs only when not already paused, so a pause the Timer found isn't
            // reported twice. If it marks a pause, the next test emits RE in the same call, giving
            // PU at the old time and RE at the new one.
            if (!paused) {
                handlePauseEventDetectionForOffline(arrivalTime)
            }

            if (paused) {
                handleResumeEventDetection(arrivalTime, offset)
            }
        }

        handlePauseEventDetection(arrivalTime, offset)
        lastArrivalTime = arrivalTime
        lastOffset = offset

        // Only the first offset after a reset is kept, as the start of the first PFL window.
        if (firstOffset == -1L) {
            firstOffset = offset
            firstArrivalTime = arrivalTime
        }
    }

    /**
     * Empty codes are ignored, so the last real code stays available to handleBreakoutCode and to
     * TSV responses without rtvod.
     */
    @Synchronized override fun onBreakoutCodeReceived(breakoutCode: String) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  onBreakoutCodeReceived($breakoutCode)")
        if (breakoutCode.isNotEmpty()) {
            this.breakoutCode = breakoutCode
        }
    }

    /**
     * Each ping adds FL with the last offset and moves the flush window forward. Example: first
     * offset 10 at 1000, lastOffset 70 and a ping at 2000 give FL:2000:00070 and pflush (1000,
     * 10); a later ping at 3000 with lastOffset 130 sets pflush to (2000, 70).
     */
    @Synchronized override fun onPingGenerated(arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  onPingGenerated($arrivalTime)")
        if (isEventEnabled(EventType.FLUSH.toString())) {
            val eventData = "FL:$arrivalTime:${formatOffset(lastOffset)}"
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
            events.add(eventData)
        }
        if (lastFlushOffset == -1L) {
            pflushOffset = firstOffset
            pflushArrivalTime = firstArrivalTime
        } else {
            pflushOffset = lastFlushOffset
            pflushArrivalTime = lastFlushArrivalTime
        }
        lastFlushOffset = lastOffset
        lastFlushArrivalTime = arrivalTime
    }

    /**
     * Carries the new offset, the old offset and the distance moved: previous 120 and current 90
     * at 500 give RW:500:00090:00120:30.
     */
    @Synchronized override fun handleRewind(previousOffset: Long, currentOffset: Long, currentOffsetArrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleRewind($previousOffset, $currentOffset, $currentOffsetArrivalTime)")
        if (isEventEnabled(EventType.REWIND.toString())) {
            val eventData = "RW:$currentOffsetArrivalTime:${formatOffset(currentOffset)}:${formatOffset(previousOffset)}:${previousOffset - currentOffset}"
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
            events.add(eventData)
        }
    }

    /**
     * Same layout as rewind with the distance taken forward: previous 90 and current 150 at 600
     * give FW:600:00150:00090:60.
     */
    @Synchronized override fun handleFastForward(previousOffset: Long, currentOffset: Long, currentOffsetArrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleFastForward($previousOffset, $currentOffset, $currentOffsetArrivalTime)")
        if (isEventEnabled(EventType.FORWARD.toString())) {
            val eventData = "FW:$currentOffsetArrivalTime:${formatOffset(currentOffset)}:${formatOffset(previousOffset)}:${currentOffset - previousOffset}"
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
            events.add(eventData)
        }
    }

    /**
     * Skipped until an offset has been recorded since the last reset, because the line needs
     * lastOffset.
     */
    @Synchronized override fun handleMute(muteState: String, arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleMute($muteState, $arrivalTime)")
        if (lastOffset != -1L) {
            if (isEventEnabled(EventType.MUTE.toString())) {
                val eventData = "MU:$arrivalTime:${formatOffset(lastOffset)}:$muteState"
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                events.add(eventData)
            }
        }
    }

    /**
     * Accepts only the cid tag that matches tsvMode, compared case-insensitively. A matching cid
     * updates pcTimeCode and lastTsvFlag, adds TSV:arrival:offset:flag:previousFlag:timeCode and
     * runs breakout handling with nol_rtvod. A different cid is held as lazy data, replacing
     * anything held before. A missing time code, flag or rtvod on the match path throws through
     * !!.
     */
    @Synchronized override fun handleTsvResponse(
        tsvResponseArrivalTime: Long,
        tsvCid: String,
        tsvCidTag: String,
        tsvOffset: Long,
        tsvResponse: Map<String, String>
    ) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleTSVResponse($tsvResponseArrivalTime, $tsvCid, $tsvCidTag, $tsvOffset, $tsvResponse)")

        val currentTsvFlag =  tsvResponse["nol_tsvFlag"]
        val rtvodValue =  tsvResponse["nol_rtvod"]

        if (tsvCidTag.equals("sdk_tsvPcCid", ignoreCase = true) && tsvMode == 1) {
            if (tsvCid == channel) {

                val timeCode = tsvResponse["nol_pcTimeCode"]
                pcTimeCode = timeCode!!

                // Use current flag as last flag if last is empty
                val lastFlag = if (lastTsvFlag == "") currentTsvFlag else lastTsvFlag
                lastTsvFlag = currentTsvFlag!!

                if (isEventEnabled(EventType.TSV.toString())) {
                    val eventData = "TSV:$tsvResponseArrivalTime:${formatOffset(tsvOffset)}:$currentTsvFlag:$lastFlag:$timeCode"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                    events.add(eventData)
                }

                processTsvDataForBreakout(rtvodValue!!, tsvResponseArrivalTime, tsvOffset)
            }else {
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Enabling lazy loading of TSV Event Data due to Cid mismatch !")
                lazyTsvArrivalTime = tsvResponseArrivalTime
                lazyTsvCid = tsvCid
                lazyTsvCidTag = tsvCidTag
                lazyTsvOffset = tsvOffset
                lazyTsvResponse = tsvResponse.toMutableMap()
            }
        } else if (tsvCidTag.equals("sdk_tsvFdCid", ignoreCase = true) && tsvMode == 2) {
            if (tsvCid  == channel) {

                val timeCode = tsvResponse["nol_fdTimeCode"]
                pcTimeCode =  timeCode!!

                // Use current flag as last flag if last is empty
                val lastFlag = if (lastTsvFlag == "") currentTsvFlag else lastTsvFlag
                lastTsvFlag = currentTsvFlag!!

                if (isEventEnabled(EventType.TSV.toString())) {
                    val eventData = "TSV:$tsvResponseArrivalTime:${formatOffset(tsvOffset)}:$currentTsvFlag:$lastFlag:$timeCode"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                    events.add(eventData)
                }

                processTsvDataForBreakout(rtvodValue!!, tsvResponseArrivalTime, tsvOffset)
            } else {
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Enabling lazy loading of TSV Event Data due to Cid mismatch !")
                lazyTsvArrivalTime = tsvResponseArrivalTime
                lazyTsvCid = tsvCid
                lazyTsvCidTag = tsvCidTag
                lazyTsvOffset = tsvOffset
                lazyTsvResponse = tsvResponse.toMutableMap()
            }
        }
    }

    /**
     * Cancels a pending pause without emitting a line; handleEnd does the same.
     */
    @Synchronized override fun handleStop() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleStop")
        cancelPauseTimer()
    }

    @Synchronized override fun handleEnd() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleEnd")
        cancelPauseTimer()
    }

    /**
     * Emits ST if a play is open, as a channel change does.
     */
    @Synchronized override fun handleClose() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleClose")
        processStopEvent()
    }

    /**
     * Reports the stored breakout code as a VC line with the last offset's time and offset, under
     * the same breakoutSent and change rules as processVcFromTsv.
     */
    @Synchronized override fun handleBreakoutCode() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleBreakoutCode  $breakoutCode $lastArrivalTime $breakoutSent ${breakoutCode != vcValue}")
        if(!breakoutSent && breakoutCode != vcValue) {
            if(vcValue == "") {
                if (isEventEnabled(EventType.BREAKOUT.toString())) {
                    val eventData = "VC:$lastArrivalTime:${formatOffset(lastOffset)}:$breakoutCode:$breakoutCode"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                    events.add(eventData)
                }
            } else {
                if (isEventEnabled(EventType.BREAKOUT.toString())) {
                    val eventData = "VC:$lastArrivalTime:${formatOffset(lastOffset)}:$breakoutCode:$vcValue"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($eventData)")
                    events.add(eventData)
                }
            }
            vcValue = breakoutCode
        }
    }

    /**
     * Rebuilds the buffer in place: with events [PL, PU] it becomes BT:pcTimeCode, then PFL if
     * enabled, then PL and PU. When nothing is buffered it does nothing, so no report with only a
     * header is built.
     */
    @Synchronized override fun prepareEventsReport() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  prepareEventsReport")

        val summaryEvents = mutableListOf<String>()
        if (events.isNotEmpty()) {
            summaryEvents.addAll(events)
            events.clear()
            events.add(0, "BT:$pcTimeCode")
            if (isEventEnabled(EventType.PFLUSH.toString())) {
                // PFL reports the flush window recorded by onPingGenerated. Before the first flush
                // the pflush fields are -1, so this line would read "PFL:-1:-0001".
                events.add(1, "PFL:$pflushArrivalTime:${formatOffset(pflushOffset)}")
            }
            events.addAll(summaryEvents)
        }
    }

    /**
     * Returns the handler's own list, not a copy, so a later clear or new event changes what the
     * caller holds.
     */
    @Synchronized override fun getEventsReport(): List<String> {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  getEventsReport")
        return events
    }

    /**
     * Empties the buffer; resetState also calls this on a channel change.
     */
    @Synchronized override fun clear() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  clear")
        events.clear()
    }

}
