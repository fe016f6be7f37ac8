package com.torvetia.app.sdk

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * This helper class handles following DTVR Subminute Events processing :

 / AdModel (AM)
 / Pause (PU)
 / Resume (RE)
 / Stop (ST)
 / Preflush (PFL)
 / Flush (FL)
 / Hit Break out code (VC)
 / Play (PL)
 / TSV (TSV)
 / Forward (FW)
 / Rewind (RW)
 / Mute (MU)

 * This class is used by both PC & FD applications. Following are the differences :

 / TSV responses are processed only for the "sdk_tsvPcCid" tag in PC mode and the "sdk_tsvFdCid" tag in FD mode.
 / TimeCode is updated with "nol_pcTimeCode" value in PC mode. In FD mode it is updated with "nol_fdTimeCode" value.
 */
internal class DtvrSubminuteEventReporter(
    private val appApi: AppApi,
    /**
     * Subminute DTVR reporting mode for PC (1) and FD (2)
     */
    private val mode: Int
) : EventReportingHandler {

    /**
     * This is read from config in seconds and must be a whole number. toLong() throws if the value
     * is not numeric.
     */
    private var pauseTimeout: Long     // configured by "nol_pauseEventTimeoutDTVR"

    /**
     * Stores information of current channel.
     */
    private var channel = ""

    /**
     * Stores current paused or resumed state.
     */
    private var paused = false

    /**
     * Helper local variable to support paused detection.
     */
    private var pauseTimer: Timer? = null

    /**
     * Stores playing information.
     */
    private var playing = false

    /**
     * Stores arrival time of current offset.
     */
    private var lastArrivalTime = -1L

    /**
     * Stores current offset value.
     */
    private var lastOffset = -1L

    /**
     * Stores last received AdModel value, processed with the first offset of a new channel.
     */
    private var preloadedAdModel = ""

    /**
     * Stores arrival time of last received AdModel value.
     */
    private var preloadedAdModelTime = -1L

    /**
     * Stores current AdModel value.
     */
    private var lastAdModel = ""

    /**
     * Stores previously generated Break out code.
     */
    private var lastBreakoutCode = ""

    /**
     * Stores last received breakout code.
     */
    private var breakoutCode = ""

    /**
     * Stores last received TSV flag.
     */
    private var lastTsvFlag = ""

    /**
     * Stores current timeCode value.
     */
    private var timeCode = "0"

    /**
     * Stores current breakout code flag.
     */
    private var breakoutSent = false

    /**
     * Stores previous offset value.
     */
    private var previousOffset = -1L

    /**
     * Stores arrival time of previous offset value.
     */
    private var previousArrivalTime = -1L

    /**
     * Stores first offset value.
     */
    private var firstOffset = -1L

    /**
     * Stores arrival time of first offset.
     */
    private var firstArrivalTime = -1L

    /**
     * Preserves current pre flush offset value.
     */
    private var flushOffset = -1L

    /**
     * Preserves arrival time of current pre flush offset value.
     */
    private var flushArrivalTime = -1L

    /**
     * Stores current Events report
     */
    private val events = mutableListOf<String>()

    /**
     * Enabling lazy loading of TSV event due to channel mismatch.
     * Stores TSV response
     */
    private var tsvResponse = mutableMapOf<String, String>()

    /**
     * Enabling lazy loading of TSV event due to channel mismatch.
     * Stores arrival time of TSV response
     */
    private var tsvArrivalTime = -1L

    /**
     * Enabling lazy loading of TSV event due to channel mismatch.
     * Stores CID tag of TSV response
     */
    private var tsvCidTag = ""

    /**
     * Enabling lazy loading of TSV event due to channel mismatch.
     * Stores CID of TSV response
     */
    private var tsvCid = ""

    /**
     * Enabling lazy loading of TSV event due to channel mismatch.
     * Stores offset of TSV response
     */
    private var tsvOffset = -1L

    /**
     * Stores whether a new channel was detected and its play event is not yet generated.
     */
    private var newChannel = false

    /**
     * Stores current configurable events titles
     */
    private var dtvrDataEvents: String

    /*
     Initialize the helper class
     */
    init {
        // Set the configuration parameters from config
        pauseTimeout = appApi.getConfig().getDictionary().getParam("nol_pauseEventTimeoutDTVR").toLong()
        // This is a comma-separated list of event codes like "play" and "pause". isEventEnabled
        // matches it ignoring case and spaces.
        dtvrDataEvents = appApi.getConfig().getDictionary().getParam("nol_DTVRDataEvents")
    }

    /**
     * Enum representing the different event type.
     */

    private enum class EventType(val code: String) {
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

        /**
         * This returns the lowercase code so the value can be matched directly against the entries
         * in nol_DTVRDataEvents.
         */
        override fun toString(): String {
            return code
        }
    }

    /**
     * Process the received AdModel value.
     *
     * @param info stores value of "nol_linearAdLoadFlag"
     * @param arrivalTime Stores arrival time of respective AdModel value
     */
    private fun processAdModel(info: AppDictionary, arrivalTime: Long) {
        val adModelValue = info.getParam("nol_linearAdLoadFlag")
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processAdModel($adModelValue, $arrivalTime)")

        // If channel is available and AdModel value changes, generate AdModel event
        if (channel.isNotEmpty()) {
            if(adModelValue != lastAdModel) {
                // Check the output events configured for configurable names
                if (isEventEnabled(EventType.ADMODEL.code)) {
                    // lastOffset is -1 before any offset on the channel arrives. String.format
                    // then gives "-0001".
                    val currentOffset = formatOffset(lastOffset)
                    // The first AdModel on a channel has no earlier value, so it is reported as
                    // both new and old. The same rule is used for TSV flags and breakout codes.
                    val event = if(lastAdModel != "") {
                        "AM:$arrivalTime:$currentOffset:$adModelValue:$lastAdModel"
                    } else {
                        "AM:$arrivalTime:$currentOffset:$adModelValue:$adModelValue"
                    }

                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")
                    events.add(event)
                }

                // lastAdModel advances even when the event is disabled. After that, a repeated
                // value emits nothing.
                lastAdModel = adModelValue
            }
        }

        // Pre load AdModel value and arrival time to generate event once offset becomes available
        savePreLoadedAdModelData(adModelValue, arrivalTime)
    }

    /**
     * Stores pre loaded AdModel data until first offset arrival for new channel.
     *
     * @param adModel stores associated AdModel value
     * @param arrivalTime Stores arrival time of the AdModel
     */
    private fun savePreLoadedAdModelData(adModel: String, arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  savePreLoadedAdModelData")
        preloadedAdModel = adModel
        preloadedAdModelTime = arrivalTime
    }

    /**
     * Process stop event. Generates Stop event
     */
    private fun processStopEvent() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processStopEvent")
        // playing is true only after a PL event. So a stop before the channel's first valid
        // offset, or a second stop, emits nothing.
        if (playing) {
            // Check the output events configured for configurable names
            if (isEventEnabled(EventType.STOP.code)) {
                val event = "ST:$lastArrivalTime:${formatOffset(lastOffset)}"
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")

                events.add(event)
            }

            playing = false
        }
    }

    /**
     * Processes Play event and generates Play event.
     *
     * @param playEventOffset offset value received for play event
     * @param playEventArrivalTime arrival time of associated play event offset
     */
    private fun processPlayEvent(playEventOffset: Long, playEventArrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processPlayEvent($playEventOffset, $playEventArrivalTime)")
        // An offset of 0 or less produces no PL and leaves newChannel true. So the new-channel
        // path, including the preload and lazy TSV checks, runs again on the next offset.
        if (playEventOffset > 0) {
            // Check the output events configured for configurable names
            if (isEventEnabled(EventType.PLAY.code)) {
                val event = "PL:$playEventArrivalTime:${formatOffset(playEventOffset)}"
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")

                events.add(event)
            }

            newChannel = false
            playing = true
        }
    }

    /**
     * Processes pre loaded AdModel data along with associated arrival time and current offset value.
     * Generates AdModel event in case of received and available AdModel includes different value than current AdModel.
     *
     * @param adModelValue AdModel value received for AdModel event
     * @param adModelArrivalTime arrival time of associated AdModel event
     * @param adModelOffset offset value of associated AdModel value
     */
    private fun processPreLoadedAdModelData(adModelValue: String, adModelArrivalTime: Long, adModelOffset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processPreLoadedAdModelData($adModelValue, $adModelArrivalTime, $adModelOffset)")

        // Process received AdModel value only if it is different from current AdModel value
        if (adModelValue != lastAdModel) {
            // Check the output events configured for configurable names
            if (isEventEnabled(EventType.ADMODEL.code)) {
                val currentOffset = formatOffset(adModelOffset)
                val event = if(lastAdModel != "") {
                    "AM:$adModelArrivalTime:$currentOffset:$adModelValue:$lastAdModel"
                } else {
                    "AM:$adModelArrivalTime:$currentOffset:$adModelValue:$adModelValue"
                }

                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")
                events.add(event)
            }

            lastAdModel = adModelValue
        }
    }

    /**
     * Flushes pre loaded AdModel data once associated AdModel event generated.
     */
    private fun clearPreLoadedAdModel() {
        preloadedAdModel = ""
        preloadedAdModelTime = -1
    }

    /**
     * Process the TSV response to generates TSV event.
     * Extract information from TSV response.
     *
     * @param tsvResponseArrivalTime arrival time of TSV call received
     * @param tsvCid CID received for TSV event
     * @param tsvCidTag CID tag for TSV call
     * @param tsvOffset offset value of associated TSV event
     * @param tsvResponse to be used to read value of following -
     *      nol_tsvFlag
     *      nol_rtvod
     *      nol_pcTimeCode
     *      nol_fdTimeCode
     */
    @Synchronized override fun handleTsvResponse(tsvResponseArrivalTime: Long, tsvCid: String, tsvCidTag: String, tsvOffset: Long, tsvResponse: Map<String, String>) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleTSVResponse($tsvResponseArrivalTime, $tsvCid, $tsvCidTag, $tsvOffset, $tsvResponse)")
        val tsvFlag: String? = tsvResponse["nol_tsvFlag"]
        val rtvodCode: String? = tsvResponse["nol_rtvod"]

        // Process the response using the Cid tag and Cid
        if (tsvCidTag.equals("sdk_tsvPcCid", true) && mode == 1) {
            // Lazy loading of TSV event due to cid mismatch check
            if (tsvCid == channel) {
                // The !! operators make the code assume that a matching response always contains a
                // time code, nol_tsvFlag and nol_rtvod. A missing key throws NullPointerException.
                val pcTimeCode: String = tsvResponse["nol_pcTimeCode"]!!
                timeCode = pcTimeCode
                // On the first TSV of a channel there is no earlier flag, so the current flag is
                // reported as both current and previous.
                val previousTsvFlag = if (lastTsvFlag == "") tsvFlag else lastTsvFlag
                lastTsvFlag = tsvFlag!!

                // Check the output events configured for configurable names
                if (isEventEnabled(EventType.TSV.code)) {
                    val event = "TSV:$tsvResponseArrivalTime:${formatOffset(tsvOffset)}:$tsvFlag:$previousTsvFlag:$pcTimeCode"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")

                    events.add(event)
                }

                // processTsvDataForBreakout runs even when TSV events are disabled, so the
                // breakout state still updates.
                processTsvDataForBreakout(rtvodCode!!, tsvResponseArrivalTime, tsvOffset)
            } else {
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Enabling lazy loading of TSV Event Data due to Cid mismatch !")
                this.tsvArrivalTime = tsvResponseArrivalTime
                this.tsvCid = tsvCid
                this.tsvCidTag = tsvCidTag
                this.tsvOffset = tsvOffset
                this.tsvResponse = tsvResponse.toMutableMap()
            }
        } else if (tsvCidTag.equals("sdk_tsvFdCid", true) && mode == 2) {
            // Lazy loading of TSV event due to cid mismatch check
            if (tsvCid == channel) {
                val fdTimeCode: String = tsvResponse["nol_fdTimeCode"]!!
                timeCode = fdTimeCode
                val previousTsvFlag = if (lastTsvFlag == "") tsvFlag else lastTsvFlag
                lastTsvFlag = tsvFlag!!

                // Check the output events configured for configurable names
                if (isEventEnabled(EventType.TSV.code)) {
                    val event = "TSV:$tsvResponseArrivalTime:${formatOffset(tsvOffset)}:$tsvFlag:$previousTsvFlag:$fdTimeCode"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")

                    events.add(event)
                }

                processTsvDataForBreakout(rtvodCode!!, tsvResponseArrivalTime, tsvOffset)
            } else {
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Enabling lazy loading of TSV Event Data due to Cid mismatch !")
                this.tsvArrivalTime = tsvResponseArrivalTime
                this.tsvCid = tsvCid
                this.tsvCidTag = tsvCidTag
                this.tsvOffset = tsvOffset
                this.tsvResponse = tsvResponse.toMutableMap()
            }
        }
    }

    /**
     * Process hit breakout code value received via TSV processing flow.
     * Extract rtvod value from TSV response.
     * Sets breakoutSent flag to true.
     *
     * @param vcValue stores received breakout code value
     * @param arrivalTime arrival time of received breakout code
     * @param offset offset value of received breakout code
     */
    private fun processTsvDataForBreakout(vcValue: String, arrivalTime: Long, offset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processTSVDataForBreakout($vcValue, $arrivalTime, $offset)")

        // Process the received vcValue
        if (vcValue.isNotEmpty()) {
            // A non-empty rtvod that differs from the last code sets breakoutSent. Once set, it
            // blocks both processVcFromTsv and handleBreakoutCode until resetState on the next
            // channel change.
            if (vcValue != lastBreakoutCode) {
                processVcFromTsv(vcValue, arrivalTime, offset)
                breakoutSent = true
            }
        }else {
            // If rtvod value is not available in TSV, process broadcasted hit breakout code from onBreakoutCodeReceived
            processVcFromTsv(breakoutCode, arrivalTime, offset)
        }
    }


    /**
     * Process hit breakout code value received via TSV processing flow.
     * Generates hit breakout event.
     *
     * @param currentVCValue stores received breakout code value
     * @param vcArrivalTime stores arrival time of received breakout code value
     * @param vcOffset stores corresponding offset of the breakout code value
     **/
    private fun processVcFromTsv(currentVCValue: String, vcArrivalTime: Long, vcOffset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  processVcFromTsv($currentVCValue, $vcArrivalTime, $vcOffset)")

        // Check whether breakout code flag is not already sent and received breakout code value is different than previous breakout code value
        if (!breakoutSent && currentVCValue != lastBreakoutCode) {
            var event = ""
            val currentOffset = formatOffset(vcOffset)

            if (lastBreakoutCode == "") {
                // Check the output events configured for configurable names
                if (isEventEnabled(EventType.BREAKOUT.code)) {
                    event = "VC:$vcArrivalTime:$currentOffset:$currentVCValue:$currentVCValue"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")
                    events.add(event)
                }
            } else {
                // Check the output events configured for configurable names
                if (isEventEnabled(EventType.BREAKOUT.code)) {
                    event = "VC:$vcArrivalTime:$currentOffset:$currentVCValue:$lastBreakoutCode"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")

                    events.add(event)
                }
            }
            // lastBreakoutCode advances even when BREAKOUT events are disabled. So turning the
            // event on later does not replay older codes.
            lastBreakoutCode = currentVCValue
        }
    }

    /**
     * Handle pause event detection.
     * If time difference between current offset and previous offset > pause timeout, it is marked as Pause event.
     *
     * @param arrivalTime arrival time of current offset
     */
    private fun handlePauseEventDetectionForOffline(arrivalTime: Long){
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handlePauseEventDetectionForOffline($arrivalTime)")

        // This catches a pause the timer never reported, such as an offset arriving long after the
        // previous one. For example, with lastArrivalTime 1000, arrivalTime 1045 and pauseTimeout
        // 30, the gap is 45. That is above 30, so a PU is stamped at the previous offset's time
        // and position, and the resume check right after sees paused set and emits RE for the
        // current offset.
        val timeDifference = arrivalTime - lastArrivalTime
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Time difference between two consecutive offsets - $timeDifference")

        // The gap is compared to pauseTimeout directly, with no seconds-to-milliseconds step, so
        // arrival times must use the same unit as the configured timeout.
        if (timeDifference > pauseTimeout) {
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Pause event detected for offline offsets")
            // Check the output events configured for configurable names
            if (isEventEnabled(EventType.PAUSE.code)) {
                val event = "PU:$lastArrivalTime:${formatOffset(lastOffset)}"
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")

                events.add(event)
            }

            paused = true
        }
    }

    /**
     * Generates Resume event.
     *
     * @param arrivalTime arrival time of current offset.
     * @param offset current offset
     */
    private fun handleResumeEventDetection(arrivalTime: Long, offset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleResumeEventDetection($arrivalTime, $offset)")
        // Check the output events configured for configurable names
        if (isEventEnabled(EventType.RESUME.code)) {
            val event = "RE:$arrivalTime:${formatOffset(offset)}"
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")

            events.add(event)
        }

        paused = false
    }

    /**
     * Handle pause event detection.
     *
     * @param arrivalTime arrival time of current offset
     * @param offset current offset
     */
    private fun handlePauseEventDetection(arrivalTime: Long, offset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handlePauseEventDetection($arrivalTime, $offset)")
        runPauseTimer(arrivalTime, offset)
    }

    /**
     * Runs pause timer to generate pause event if new offset not received after "nol_pauseEventTimeoutDTVR" seconds from current offset time.
     *
     * @param arrivalTime arrival time of current offset
     * @param offset current offset
     */
    private fun runPauseTimer(arrivalTime: Long, offset: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  runPauseTimer($arrivalTime, $offset)")

        cancelPauseTimer()

        // Each offset gets a fresh Timer, with its own thread, because a cancelled Timer cannot
        // schedule again. The task records the arrival time and offset of this call, so a pause it
        // reports belongs to the last offset seen before the silence.
        pauseTimer = Timer()
        val task = object : TimerTask() {

            // This runs on the timer's thread, not the caller's, so it writes events and paused
            // under the reporter's lock, which every callback from the caller's side holds too.
            override fun run() = synchronized(this@DtvrSubminuteEventReporter) {
                // Check the output events configured for configurable names
                if(isEventEnabled(EventType.PAUSE.code)) {
                    val event = "PU:$arrivalTime:${formatOffset(offset)}"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")

                    events.add(event)
                }
                paused = true
            }
        }
        // pauseTimeout is in seconds and schedule takes milliseconds. For example, a configured 30
        // fires the task 30000 ms after this offset unless the next offset cancels it first.
        pauseTimer!!.schedule(task, pauseTimeout * 1000)
    }

    /**
     * Cancels the pre-scheduled pause timer.
     */
    private fun cancelPauseTimer() {
        // Cancelling stops future runs of the old timer, but pauseTimer keeps pointing at it, so a
        // later cancel is a harmless repeat. A task already running is not interrupted and can
        // still add its PU event.
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  cancelPauseTimer")
        pauseTimer?.cancel()
    }

    /**
     * Return offset string in 5 digits with preceding zeros.
     *
     * @param offset offset value to format
     * @return Formatted offset string of 5 digits.
     */
    private fun formatOffset(offset: Long): String {
        // %05d pads to at least five characters. For example, 42 becomes "00042". Values of 100000
        // or more are not cut short, and -1 becomes "-0001". Locale.US keeps the digits ASCII
        // whatever the device's locale.
        return String.format(Locale.US, "%05d", offset)
    }

    /**
     * Resets following class variables to maintain state of helper class :

     / tsvArrivalTime
     / tsvResponse
     / tsvCidTag
     / tsvCid
     / tsvOffset
     */
    private fun resetTsvLazyData() {
        tsvArrivalTime = -1
        tsvCid = ""
        tsvCidTag = ""
        tsvOffset = -1
        tsvResponse.clear()
    }

    /**
     * Called once channel change detected to reset following class variables :

     / paused
     / pauseTimer (cancels it first)
     / playing
     / lastArrivalTime
     / lastOffset
     / lastAdModel
     / lastBreakoutCode
     / timeCode
     / breakoutSent
     / lastTsvFlag
     / events (clears reporting events as well)
     / previousOffset
     / previousArrivalTime
     / firstOffset
     / firstArrivalTime
     / flushOffset
     / flushArrivalTime
     / breakoutCode
     */
    private fun resetState() {
        paused = false
        // The old channel's timer is cancelled first, so a pending PU does not land in the new
        // channel's freshly cleared event list.
        cancelPauseTimer()
        playing = false
        lastArrivalTime = -1
        lastOffset = -1
        lastAdModel = ""
        lastBreakoutCode = ""
        timeCode = "0"
        breakoutSent = false
        lastTsvFlag = ""
        clear()
        firstOffset = -1
        firstArrivalTime = -1
        previousOffset = -1
        previousArrivalTime = -1
        flushOffset = -1
        flushArrivalTime = -1
        breakoutCode = ""
    }

    /**
     * Detect whether configurable broadcast event names includes specified event or not.
     *
     * @param event the configurable broadcast event name
     * @return whether specified event is allowed to send in nol_output event or not
     */
    private fun isEventEnabled(event: String): Boolean {
        // The config list is split again on every call, so edits to dtvrDataEvents would need no
        // cache reset. Matching ignores case and surrounding spaces. For example, "Play, PAUSE"
        // enables "play" and "pause".
        val dtvrEvents = dtvrDataEvents.lowercase()
        val eventToCheck = event.lowercase()
        val dtvrValues = dtvrEvents.split(",")
        val dtvrValueList = mutableListOf<String>()

        for (value in dtvrValues) {
            dtvrValueList.add(value.trim())
        }

        return dtvrValueList.contains(eventToCheck)
    }

    /**
     * Call back from Main class to handle Play Info.
     * Process AdModel value received via play info.
     *
     * @param appDictionary to be used to read value of following -
     *      nol_linearAdLoadFlag
     * @param arrivalTime arrival time of play info call received
     */
    @Synchronized override fun handlePlayInfo(appDictionary: AppDictionary, arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handlePlayInfo")
        processAdModel(appDictionary, arrivalTime)
    }

    /**
     * Call back from Main class to handle Metadata.
     * Process AdModel value received via metadata.
     *
     * @param appDictionary to be used to read value of following -
     *      nol_linearAdLoadFlag
     * @param arrivalTime arrival time of metadata call received
     */
    @Synchronized override fun handleMetaData(appDictionary: AppDictionary, arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleMetaData")
        processAdModel(appDictionary, arrivalTime)
    }

    /**
     * Call back from Main class to handle Pre Channel Change.
     * Handles processing before channel change detection.
     * Generates stop event.
     */
    @Synchronized override fun handlePreChannelChange() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handlePreChannelChange")
        // Process stop event
        processStopEvent()
    }

    /**
     * Call back from Main class to handle Post Channel Change.
     * Handles processing after channel change detection.
     * Store current channel value.
     *
     * @param channel stores detected channel value
     */
    @Synchronized override fun handlePostChannelChange(channel: String) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handlePostChannelChange($channel)")
        // Preserve channel
        this.channel = channel
        // Reset the state on new channel detection
        if(!newChannel) {
            // resetState clears events through clear(). The ST event that handlePreChannelChange
            // just queued is dropped unless the report was taken before this call.
            resetState()
            newChannel = true
        }
    }

    /**
     * Call back from Main class to handle offset.
     * Handles processing once offset received.
     * Generates Play event for the first offset of a new channel.
     * Process pre loaded AdModel data if available.
     * Process lazy loaded TSV event if available.
     * Generates pause event if received offset arrived after timeout "nol_pauseEventTimeoutDTVR" seconds.
     * Generates pause event if new offset not received after "nol_pauseEventTimeoutDTVR" seconds from current offset time.
     * Generates Resume event if any pause event already generated and new offset is received.
     * Preserves arrival time of current offset
     * Preserves value of current offset
     * Preserves arrival time of first offset
     * Preserves value of first offset
     *
     * @param offset stores offset value
     * @param arrivalTime stores offset call arrival time
     */
    @Synchronized override fun handleOffset(offset: Long, arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleOffset($offset, $arrivalTime)")

        // The first offset after a channel change takes a fixed order. A preloaded AdModel comes
        // first, with the new offset, so AM is stamped before PL. Then PL runs. Deferred TSV data
        // is replayed only after newChannel is cleared by processPlayEvent.
        if (newChannel) {
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleOffset for new Channel")
            // Process AdModel value stored in Play Info or Meta data before first offset
            if ((preloadedAdModel.isNotEmpty()) && (preloadedAdModelTime != -1L)) {
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Processing pre loaded AdModel data ...")
                processPreLoadedAdModelData(preloadedAdModel, preloadedAdModelTime, offset)
                clearPreLoadedAdModel()
            }

            // Process play event
            processPlayEvent(offset, arrivalTime)

            // Process any lazy loaded TSV event data
            if (tsvResponse.isNotEmpty()) {
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Processing lazy loaded TSV Event Data ...")
                handleTsvResponse(tsvArrivalTime, tsvCid, tsvCidTag, tsvOffset, tsvResponse)
                resetTsvLazyData()
            }
        } else {
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleOffset for existing Channel($offset, $arrivalTime)")
            // These are two separate ifs, not if/else, on purpose. A pause detected just now must
            // be followed by RE in the same call, and a pause the timer already set is resumed
            // here too.
            if (!paused) {
                handlePauseEventDetectionForOffline(arrivalTime)
            }

            if (paused) {
                handleResumeEventDetection(arrivalTime, offset)
            }
        }

        // The timer restarts on every offset, including the first offset of a channel, so a pause
        // can be reported even before any resume logic applies.
        handlePauseEventDetection(arrivalTime, offset)

        lastArrivalTime = arrivalTime
        lastOffset = offset

        // firstOffset is set only once per channel, because resetState puts it back to -1.
        // onPingGenerated uses it as the flush position until a second ping sets previousOffset.
        if (firstOffset == -1L) {
            firstOffset = offset
            firstArrivalTime = arrivalTime
        }
    }

    /**
     * Call back from Main class to handle breakout code.
     * Handles processing once breakout code received.
     * Preserve breakout code.
     *
     * @param breakoutCode stores received breakout code value.
     */
    @Synchronized override fun onBreakoutCodeReceived(breakoutCode: String) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  onBreakoutCodeReceived($breakoutCode)")

        // Process only if received breakout value is not an empty string
        if (breakoutCode.isNotEmpty()) {
            // Preserve VC value
            this.breakoutCode = breakoutCode
        }
    }

    /**
     * Call back from Main class to handle breakout code generated.
     * Generates VC event if breakout code is not yet sent via TSV and differs from previous breakout code.
     */
    @Synchronized override fun handleBreakoutCode() {
        appApi.log('D' , "AppDtvrSubminuteEventReportingHandler ::  handleBreakoutCode  $breakoutCode $lastArrivalTime $breakoutSent ${breakoutCode != lastBreakoutCode}")
        if (!breakoutSent && breakoutCode != lastBreakoutCode) {
            var event = ""
            if (lastBreakoutCode == "") {
                if (isEventEnabled(EventType.BREAKOUT.code)) {
                    event = "VC:$lastArrivalTime:${formatOffset(lastOffset)}:$breakoutCode:$breakoutCode"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")
                    events.add(event)
                }
            } else {
                // Check the output events configured for configurable names
                if (isEventEnabled(EventType.BREAKOUT.code)) {
                    event = "VC:$lastArrivalTime:${formatOffset(lastOffset)}:$breakoutCode:$lastBreakoutCode"
                    appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")
                    events.add(event)
                }
            }

            lastBreakoutCode = breakoutCode
        }
    }

    /**
     * Call back from Main class to handle Mute state.
     * Generates Mute event.
     *
     * @param muteState stores state for mute
     * @param arrivalTime stores arrival time of mute call
     */
    @Synchronized override fun handleMute(muteState: String, arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleMute($muteState, $arrivalTime)")

        // Mute is reported only after the first offset on a channel, since lastOffset is -1 until
        // then.
        if (lastOffset != -1L) {
            // Check the output events configured for configurable names
            if (isEventEnabled(EventType.MUTE.code)) {
                val event = "MU:$arrivalTime:${formatOffset(lastOffset)}:$muteState"
                appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")
                events.add(event)
            }
        }
    }

    /**
     * Call back from Main class to handle Stop event.
     * Cancels the pre scheduled pause timer.
     */
    @Synchronized override fun handleStop() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleStop")
        cancelPauseTimer()
    }

    /**
     * Call back from Main class to handle Fast forward detection.
     * Generates Fast forward event.
     *
     * @param previousOffset stores previous offset
     * @param currentOffset stores current offset
     * @param currentOffsetArrivalTime stores arrival time of current offset
     */
    @Synchronized override fun handleFastForward(previousOffset: Long, currentOffset: Long, currentOffsetArrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleFastForward($previousOffset, $currentOffset, $currentOffsetArrivalTime)")
        // Check the output events configured for configurable names
        if (isEventEnabled(EventType.FORWARD.code)) {
            // The fourth field is how far playback jumped. For example, a jump from 100 to 160
            // gives "FW:t:00160:00100:60". Rewind computes previous minus current, so its jump is
            // also positive.
            val event = "FW:$currentOffsetArrivalTime:${formatOffset(currentOffset)}:${formatOffset(previousOffset)}:${currentOffset - previousOffset}"
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")
            events.add(event)
        }
    }

    /**
     * Call back from Main class to handle Rewind detection.
     * Generates Rewind event.
     *
     * @param previousOffset stores previous offset
     * @param currentOffset stores current offset
     * @param currentOffsetArrivalTime stores arrival time of current offset
     */
    @Synchronized override fun handleRewind(previousOffset: Long, currentOffset: Long, currentOffsetArrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleRewind($previousOffset, $currentOffset, $currentOffsetArrivalTime)")
        // Check the output events configured for configurable names
        if (isEventEnabled(EventType.REWIND.code)) {
            val event = "RW:$currentOffsetArrivalTime:${formatOffset(currentOffset)}:${formatOffset(previousOffset)}:${previousOffset - currentOffset}"
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")
            events.add(event)
        }
    }

    /**
     * Call back from Main class to handle Flush event.
     *
     * @param arrivalTime stores arrival time of generated ping
     */
    @Synchronized override fun onPingGenerated(arrivalTime: Long) {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  onPingGenerated($arrivalTime)")
        if (isEventEnabled(EventType.FLUSH.code)) {
            val event = "FL:$arrivalTime:${formatOffset(lastOffset)}"
            appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  Event Generated ($event)")
            events.add(event)
        }

        // PFL reports the position captured at the ping before last. On the first ping, it uses
        // the channel's first offset instead. For example, pings after offsets 10 and then 70 give
        // flushOffset=firstOffset=10, then flushOffset=10, the previousOffset saved at the first
        // ping.
        if (previousOffset == -1L) {
            flushOffset = firstOffset
            flushArrivalTime = firstArrivalTime
        } else {
            flushOffset = previousOffset
            flushArrivalTime = previousArrivalTime
        }

        previousOffset = lastOffset
        // The ping's arrival time is saved with lastOffset, not lastArrivalTime, so the next PFL
        // pairs an offset with the time of the ping at which it was captured.
        previousArrivalTime = arrivalTime
    }

    /**
     * Call back from Main class to report updated events.
     *
     * Inserts following events at the start of events list
     * 1. BT:
     * 2. PFL: (according to configurable "nol_DTVRDataEvents")
     */
    @Synchronized override fun prepareEventsReport() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  prepareEventsReport")
        val eventsLocal = mutableListOf<String>()
        // An empty list is left unchanged, so a report with no events carries no BT or PFL header.
        // The header goes first: BT at index 0, then PFL, then the queued events in their original
        // order.
        if (events.isNotEmpty()) {
            eventsLocal.addAll(events)
            events.clear()
            events.add(0, "BT:$timeCode")
            if (isEventEnabled(EventType.PFLUSH.code)) {
                events.add(1, "PFL:$flushArrivalTime:${formatOffset(flushOffset)}")
            }
            events.addAll(eventsLocal)
        }
    }

    /**
     * Call back from Main class to report updated events.
     */
    @Synchronized override fun getEventsReport() : MutableList<String> {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  getEventsReport")
        // The live list is returned, not a copy, so callers see later additions and the effects of
        // clear().
        return events
    }

    /**
     * Call back from Main class to report updated events.
     * Clears the events report events list.
     */
    @Synchronized override fun clear() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  clear")
        events.clear()
    }


    /**
     * Call back from main class to handle tuner close event
     *
     */
    @Synchronized override fun handleClose() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleClose")
        processStopEvent()
    }
	
	/**
     * Callback from Main class to handle End.
     * Cancels pre scheduled pause timer.
     *
     */
    @Synchronized override fun handleEnd() {
        appApi.log('D', "AppDtvrSubminuteEventReportingHandler ::  handleEnd")
        //Cancel the pre scheduled pause timer.
        cancelPauseTimer()
    }
}
