/*
 * Robolectric tests for DTVR metering. Most tests feed ID3 tags through AppSdk.sendID3 and read
 * back the /dtvr pings that the local MeasurementServer records. The reporter tests instead drive
 * a DtvrSubminuteEventReporter by hand with channel changes, offsets and TSV answers, then compare
 * its report entry by entry. setUp starts an instance for TESTAPP-DTVR on the src/test/resources
 * config and fails at once if it is not valid. tearDown closes the instance before stopping the
 * server.
 */
package com.torvetia.app.sdk;

import com.torvetia.stub.MeasurementServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DtvrTest {
    private TestHost host;
    private AppSdk sdk;

    @Before
    public void setUp() throws Exception {
        host = new TestHost("src/test/resources/config");
        sdk = host.start("TESTAPP-DTVR");
        assertTrue(sdk.isValid());
    }

    @After
    public void tearDown() {
        sdk.close();
        host.close();
    }

    /** A valid tag: 249 characters, 7 fields. */
    static String tag(String cid, long offset) {
        // For cid CH1 the head is 27 characters and the tail for offset 100, "/00100/00/0", is 11,
        // so 211 P characters pad the tag to 249. Split on slashes, the seven fields are host,
        // cid, FD plus cid, padding, offset, 00 and 0.
        String head = "www.torvetia.com/" + cid + "/FD" + cid + "/";
        // %05d zero-pads the offset to five digits, so 500 becomes 00500; a longer offset widens
        // the tail and shortens the padding.
        String tail = String.format("/%05d/00/0", offset);
        return head + "P".repeat(249 - head.length() - tail.length()) + tail;
    }

    /**
     * Waits up to 10 s for the given number of /dtvr pings and returns the event codes from their
     * comma-separated events parameter, in order.
     */
    private List<String> events(int pings) throws Exception {
        List<String> events = new ArrayList<>();
        for (MeasurementServer.Request r : host.server.await(r -> r.path.equals("/dtvr"), pings, 10000)) {
            for (String event : r.param("events").split(",")) {
                // Keeps only the text before the first colon, so "PL:1000:00010" yields PL; every
                // event must contain a colon.
                events.add(event.substring(0, event.indexOf(':')));
            }
        }
        return events;
    }

    @Test
    public void id3TagsGiveSegmentPingsWithPlayThenPause() throws Exception {
        // Three tags with consecutive offsets 100 to 102, sent 300 ms apart, keep the channel
        // playing.
        for (int offset = 100; offset < 103; offset++) {
            sdk.sendID3(tag("CH1", offset));
            Thread.sleep(300);
        }
        // No tag for longer than nol_pauseEventTimeoutDTVR (1 s): the next segment carries PU.
        Thread.sleep(2500);
        // The first ping must hold PL; TSV may land in either the first ping or the second.
        List<String> events = events(1);
        assertTrue(events.toString(), events.contains("PL"));
        assertTrue(events.toString(), events.contains("TSV") || events(2).contains("TSV"));
        assertTrue(events.toString(), events(2).contains("PU"));
    }

    @Test
    public void invalidTagsAreRejectedWithTheValidatorsError() throws Exception {
        // Clearing the log first lets the two rejections below be read as the first and second
        // error entries.
        ShadowLog.clear();
        sdk.sendID3("www.torvetia.com/short/tag");
        // Swapping the last two slashes for dashes keeps the length at 249 but leaves only five
        // slash-separated fields, which draws the "Incorrect" error rather than the "Invalid" one
        // given to the short tag.
        sdk.sendID3(tag("CH1", 100).replace("/00/0", "-00-0"));
        sdk.end();
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            if (item.type == android.util.Log.ERROR) {
                errors.add(item.msg);
            }
        }
        assertTrue(errors.toString(), errors.get(0).startsWith("Invalid Nielsen ID3 tag"));
        assertTrue(errors.toString(), errors.get(1).startsWith("Incorrect Nielsen ID3 Tag"));
        // The half-second wait gives any late send time to reach the server before the requests
        // are counted.
        Thread.sleep(500);
        assertEquals(0, host.server.getRequests().size());
    }

    @Test
    public void channelChangeStopsTheOldChannelAndPlaysTheNew() throws Exception {
        sdk.sendID3(tag("CH1", 100));
        sdk.sendID3(tag("CH1", 101));
        // Switching to CH2 at offset 500 closes CH1, so two pings are expected: CH1 with a stop
        // event, then CH2 whose events carry the padded offset 00500.
        sdk.sendID3(tag("CH2", 500));
        sdk.end();
        List<MeasurementServer.Request> pings = host.server.await(r -> r.path.equals("/dtvr"), 2, 10000);
        assertEquals("CH1", pings.get(0).param("cid"));
        assertTrue(pings.get(0).param("events"), pings.get(0).param("events").contains("ST:"));
        assertEquals("CH2", pings.get(1).param("cid"));
        assertTrue(pings.get(1).param("events"), pings.get(1).param("events").contains(":00500"));
    }

    private DtvrSubminuteEventReporter reporter(String events) {
        // The dictionary value is in place before the constructor runs, so the new reporter sees
        // this event list.
        sdk.getAppApi().getConfig().getDictionary().setValue("nol_DTVRDataEvents", events);
        return new DtvrSubminuteEventReporter(sdk.getAppApi(), 1);
    }

    @Test
    public void reporterPausesOnAnOffsetGapLongerThanTheTimeout() {
        // Trace: offsets 10 and 11 arrive one unit apart, and 40 follows 29 units later. The
        // report shows play at 10, pause stamped with the last offset before the gap (11 at 1001),
        // and resume at 40.
        DtvrSubminuteEventReporter reporter = reporter("play,pause,resume");
        reporter.handlePostChannelChange("CH1");
        reporter.handleOffset(10, 1000);
        reporter.handleOffset(11, 1001);
        reporter.handleOffset(40, 1030);
        reporter.handleStop();
        assertEquals(List.of("PL:1000:00010", "PU:1001:00011", "RE:1030:00040"), reporter.getEventsReport());
    }

    @Test
    public void reporterKeepsOnlyTheConfiguredEvents() {
        // Spaces and mixed case still select pause and stop, while play is left out, so no PL
        // entry appears even though playback starts.
        DtvrSubminuteEventReporter reporter = reporter(" Pause , STOP");
        reporter.handlePostChannelChange("CH1");
        reporter.handleOffset(10, 1000);
        reporter.handleOffset(11, 1005);
        reporter.handlePreChannelChange();
        reporter.handleStop();
        assertEquals(List.of("PU:1000:00010", "ST:1005:00011"), reporter.getEventsReport());
    }

    @Test
    public void reporterTakesTheTsvAnswerOfItsModeOnly() {
        DtvrSubminuteEventReporter reporter = reporter("play,tsv,breakout");
        reporter.handlePostChannelChange("CH1");
        reporter.handleOffset(10, 1000);
        HashMap<String, String> answer = new HashMap<>();
        answer.put("nol_tsvFlag", "1");
        answer.put("nol_rtvod", "R1");
        answer.put("nol_pcTimeCode", "000010");
        answer.put("nol_fdTimeCode", "999999");
        // Both answers carry identical values, yet only the sdk_tsvPcCid one (time 1002) reaches
        // the report. Its pcTimeCode 000010 fills both the TSV and BT entries, while fdTimeCode
        // 999999 appears nowhere.
        reporter.handleTsvResponse(1001, "CH1", "sdk_tsvFdCid", 10, answer);
        reporter.handleTsvResponse(1002, "CH1", "sdk_tsvPcCid", 10, answer);
        reporter.prepareEventsReport();
        reporter.handleStop();
        // The VC entry repeats the nol_rtvod value R1 in two fields.
        assertEquals(List.of("BT:000010", "PL:1000:00010", "TSV:1002:00010:1:1:000010", "VC:1002:00010:R1:R1"),
                reporter.getEventsReport());
    }
}
