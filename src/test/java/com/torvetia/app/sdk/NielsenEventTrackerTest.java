/*
 * Tests for the tracker that turns JSON events, each with an event name, a type, metadata and an
 * optional playhead, into SDK calls. Two outputs are checked: the DCR pings on /dcr/vod and the
 * API calls that appear as /cat requests carrying an api parameter. setUp builds the tracker on
 * the src/test/resources config with the host as notifier. It then reports a network and polls
 * every 25 ms for up to about 5 s until the config is ready, failing the test if it never is. Each
 * test sends a sequence of events and asserts on the ping events or call names that come back.
 */
package com.torvetia.app.sdk;

import com.torvetia.stub.MeasurementServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NielsenEventTrackerTest {
    private TestHost host;
    private NielsenEventTracker tracker;

    @Before
    public void setUp() throws Exception {
        host = new TestHost("src/test/resources/config");
        // The TestHost is passed as the notifier, so SDK events land in its events list.
        tracker = new NielsenEventTracker(TestHost.context(), TestHost.appInfo("TESTAPP-CAT"), host);
        TestHost.connectNetwork();
        AppConfig config = tracker.getAppApi().getConfig();
        for (int i = 0; i < 200 && !config.isReady(); i++) {
            Thread.sleep(25);
        }
        assertTrue(config.isReady());
    }

    @After
    public void tearDown() {
        tracker.close();
        host.close();
    }

    static JSONObject event(String event, String type, JSONObject metadata, Object playhead) throws Exception {
        JSONObject json = new JSONObject().put("event", event).put("type", type).put("metadata", metadata);
        // The playhead is sent as a string and left out when null, as for pause, complete and
        // adStop.
        return playhead == null ? json : json.put("playheadPosition", String.valueOf(playhead));
    }

    static JSONObject content(String assetId) throws Exception {
        // Wraps the shared content metadata for an asset 300 long under the content key, which the
        // ad cases extend with an ad object.
        return new JSONObject().put("content", DcrSessionTest.content(assetId, "300"));
    }

    private void playheads(JSONObject metadata, String type, int from, int to) throws Exception {
        for (int p = from; p <= to; p++) {
            tracker.trackEvent(event("playhead", type, metadata, p));
        }
    }

    private List<String> vodEvents(int count) throws Exception {
        return DcrSessionTest.events(host.server, "/dcr/vod", count);
    }

    /** The API calls that the tracker made, as the CAT logger posted them. */
    private List<String> calls(int count) throws Exception {
        List<String> calls = new ArrayList<>();
        for (MeasurementServer.Request r : host.server.await(r -> r.path.equals("/cat") && !r.param("api").equals("isValid")
                && !r.param("api").equals("trackEvent"), count, 10000)) {
            calls.add(r.param("api"));
        }
        return calls;
    }

    @Test
    public void contentSessionThroughTrackEventGivesTheDirectCallsPings() throws Exception {
        JSONObject metadata = content("vod-t");
        // The pause between playheads 130 and 131 does not shift the schedule: pings still fall at
        // each multiple of 60, and complete ends at 300.
        playheads(metadata, "content", 0, 130);
        tracker.trackEvent(event("pause", "content", metadata, null));
        playheads(metadata, "content", 131, 300);
        tracker.trackEvent(event("complete", "content", metadata, null));
        assertEquals(List.of("loop@60", "loop@120", "loop@180", "loop@240", "ended@300"), vodEvents(5));
    }

    @Test
    public void prerollBetweenContentPlayheadsPausesContentUntilAdStop() throws Exception {
        JSONObject metadata = content("vod-a");
        playheads(metadata, "content", 0, 50);
        JSONObject withAd = content("vod-a").put("ad", new JSONObject().put("type", "preroll").put("assetid", "ad-1").put("length", "30"));
        // Playheads 51 to 70 arrive with preroll metadata, so content position 60 passes while the
        // ad plays.
        playheads(withAd, "ad", 51, 70);
        tracker.trackEvent(event("adStop", "ad", withAd, null));
        playheads(metadata, "content", 71, 120);
        // 60 fell inside the ad; the content pings come back after adStop.
        assertEquals(List.of("loop@120"), vodEvents(1));
        // Asking for two pings still yields one, so no second content ping arrives within the
        // wait.
        assertEquals(1, vodEvents(2).size());
    }

    @Test
    public void staticEventWithEmptyStaticMetadataIsRejected() throws Exception {
        // A static event with empty static metadata is dropped, while the one with a section
        // loads, leaving loadMetadata as the only call.
        tracker.trackEvent(event("playhead", "static", new JSONObject().put("static", new JSONObject()), 1));
        tracker.trackEvent(event("playhead", "static", new JSONObject().put("static", new JSONObject().put("section", "home")), 1));
        List<String> calls = calls(1);
        assertEquals(List.of("loadMetadata"), calls);
    }

    @Test
    public void invalidAdTypeIsLetThroughWithoutTheAdLoad() throws Exception {
        JSONObject metadata = content("vod-b").put("ad", new JSONObject().put("type", "bogus").put("assetid", "ad-2"));
        tracker.trackEvent(event("playhead", "ad", metadata, 5));
        // The half-second wait lets the calls reach the server before they are read.
        Thread.sleep(500);
        List<String> calls = calls(1);
        // An unknown ad type still starts play but never loads ad metadata.
        assertTrue(calls.toString(), calls.contains("play"));
        assertFalse(calls.toString(), calls.contains("loadMetadata"));
    }

    @Test
    public void completeFromContentEndsAndTheNextPlayheadStartsAgain() throws Exception {
        JSONObject metadata = content("vod-c");
        playheads(metadata, "content", 0, 1);
        tracker.trackEvent(event("complete", "content", metadata, null));
        // After complete ends vod-c, the first playhead of vod-d starts playback again, so play
        // appears twice and end appears between the sessions.
        playheads(content("vod-d"), "content", 0, 0);
        Thread.sleep(500);
        List<String> calls = calls(1);
        assertEquals(calls.toString(), 2, calls.stream().filter("play"::equals).count());
        assertTrue(calls.toString(), calls.contains("end"));
    }

    @Test
    public void newPostrollWithNewContentAfterCompleteIsLoaded() throws Exception {
        playheads(content("vod-e"), "content", 0, 1);
        JSONObject first = content("vod-e").put("ad", new JSONObject().put("type", "postroll").put("assetid", "ad-3").put("length", "30"));
        playheads(first, "ad", 2, 2);
        // complete arrives with type ad for postroll ad-3.
        tracker.trackEvent(event("complete", "ad", first, null));
        JSONObject next = content("vod-f").put("ad", new JSONObject().put("type", "postroll").put("assetid", "ad-4").put("length", "30"));
        // The next postroll, ad-4, comes with new content vod-f and must be loaded; its
        // loadMetadata is looked for for up to 3 s.
        playheads(next, "ad", 3, 3);
        List<MeasurementServer.Request> loads = host.server.await(r -> r.path.equals("/cat") && r.param("api").equals("loadMetadata")
                && r.param("param").contains("ad-4"), 1, 3000);
        assertEquals(1, loads.size());
    }
}
