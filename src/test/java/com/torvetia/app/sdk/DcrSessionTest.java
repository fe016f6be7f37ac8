/*
 * Runs DCR sessions through AppSdk and checks the pings that reach the local server under /dcr/vod
 * and /dcr/live. It covers VOD loops and ends, live starts, two instances sharing one app id, ad
 * breaks, retries and drops, stored records that cannot be sent, the send policy, metadata filling
 * and content without a length. setUp starts one SDK and requires it to be valid, and tearDown
 * closes it before the host. The static content() and events() helpers build content metadata and
 * turn received pings into event@pos strings.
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
public class DcrSessionTest {
    private TestHost host;
    private AppSdk sdk;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        sdk = host.start(TestHost.APP_ID);
        assertTrue(sdk.isValid());
    }

    @After
    public void tearDown() {
        sdk.close();
        host.close();
    }

    static JSONObject content(String assetId, Object length) throws Exception {
        JSONObject json = new JSONObject().put("type", "content").put("assetid", assetId).put("title", "Title");
        // A null length leaves the key out, which the test for content without a length relies on.
        return length == null ? json : json.put("length", length);
    }

    private List<String> events(String path, int count) throws Exception {
        return events(host.server, path, count);
    }

    /** The event@position of the pings to the path, in the order of their positions. */
    static List<String> events(MeasurementServer server, String path, int count) throws Exception {
        List<String> events = new ArrayList<>();
        for (MeasurementServer.Request r : server.await(r -> r.path.equals(path), count, 10000)) {
            events.add(r.param("event") + "@" + r.param("pos"));
        }
        // Two pings may be in flight at once, so they can arrive out of order: sort by position.
        events.sort(java.util.Comparator.comparingLong(e -> Long.parseLong(e.substring(e.indexOf('@') + 1))));
        return events;
    }

    @Test
    public void vodSessionSendsLoopAndEndedPings() throws Exception {
        sdk.play(new JSONObject().put("channelName", "vod-1"));
        sdk.loadMetadata(content("vod-1", "300"));
        // Playheads 0 through 300 are 301 calls. They are expected to give loops at 60, 120, 180
        // and 240, and one ended ping at 300 rather than a loop there.
        for (int position = 0; position <= 300; position++) {
            sdk.setPlayheadPosition(position);
        }
        sdk.end();
        List<String> events = events("/dcr/vod", 5);
        assertEquals(List.of("loop@60", "loop@120", "loop@180", "loop@240", "ended@300"), events);
        for (MeasurementServer.Request r : host.server.getRequests()) {
            assertEquals("vod-1", r.param("assetid"));
            assertEquals("cert", r.param("sfcode"));
        }
    }

    @Test
    public void liveStreamSendsItsStartPingAndRestartsAtZero() throws Exception {
        // A live playhead is wall-clock time in seconds. The later jump back to 1 is the restart
        // the test name refers to, and the expected pings are start@0 and start@now.
        long now = System.currentTimeMillis() / 1000;
        sdk.play(new JSONObject().put("channelName", "live-1"));
        sdk.loadMetadata(content("live-1", "0"));
        sdk.setPlayheadPosition(now);
        sdk.setPlayheadPosition(now + 1);
        sdk.setPlayheadPosition(1);
        assertEquals(List.of("start@0", "start@" + now), events("/dcr/live", 2));
        // The VOD processor drops playheads above one day.
        assertEquals(0, events("/dcr/vod", 1).size());
    }

    @Test
    public void twoInstancesOfOneAppIdSendEachStoredPingOnce() throws Exception {
        // A second instance with the same app id. The four pings are expected exactly once each,
        // every one with its own asset id.
        AppSdk second = host.start(TestHost.APP_ID);
        AppSdk[] instances = {sdk, second};
        for (int i = 0; i < 2; i++) {
            instances[i].play(new JSONObject());
            instances[i].loadMetadata(content("vod-" + i, "95"));
        }
        // The two play at once, as two player views do.
        for (int position = 0; position <= 95; position++) {
            sdk.setPlayheadPosition(position);
            second.setPlayheadPosition(position);
        }
        sdk.end();
        second.end();
        host.server.await(r -> r.path.equals("/dcr/vod"), 4, 10000);
        // Waiting for uploads before reading the requests lets any second send of a stored ping
        // show up in the list.
        TestHost.awaitUploads(sdk);
        List<String> sent = new ArrayList<>();
        for (MeasurementServer.Request r : host.server.getRequests()) {
            if (r.path.equals("/dcr/vod")) {
                sent.add(r.param("assetid") + " " + r.param("event") + "@" + r.param("pos"));
            }
        }
        sent.sort(null);
        assertEquals(List.of("vod-0 ended@95", "vod-0 loop@60", "vod-1 ended@95", "vod-1 loop@60"), sent);
        second.close();
    }

    @Test
    public void adMetadataPausesContentPingsUntilContentReturns() throws Exception {
        sdk.play(new JSONObject());
        sdk.loadMetadata(content("vod-2", "300"));
        sdk.setPlayheadPosition(59);
        // Ad metadata arrives before playhead 60, so no loop@60 is sent. The first content ping
        // after content returns is loop@120.
        sdk.loadMetadata(new JSONObject().put("type", "midroll").put("assetid", "ad-1").put("length", "30"));
        sdk.setPlayheadPosition(60);
        sdk.loadMetadata(content("vod-2", "300"));
        sdk.setPlayheadPosition(120);
        assertEquals(List.of("loop@120"), events("/dcr/vod", 1));
    }

    @Test
    public void refusedPingIsRetriedWithItsCountAndReason() throws Exception {
        host.server.failNext("/dcr/vod", 1, 503);
        sdk.play(new JSONObject());
        sdk.loadMetadata(content("vod-3", "300"));
        sdk.setPlayheadPosition(60);
        List<MeasurementServer.Request> sent = host.server.await(r -> r.path.equals("/dcr/vod"), 2, 10000);
        assertEquals(2, sent.size());
        // The c68 parameter carries the retry count and the last refusal status: 0 and 0 on the
        // first send, 1 and 503 on the retry.
        assertEquals("retry,0~~retryreason,0~~", sent.get(0).param("c68"));
        assertEquals("retry,1~~retryreason,503~~", sent.get(1).param("c68"));
        Thread.sleep(300);
        assertEquals(0, sdk.getAppApi().getPingDatabase().getRecordCount());
    }

    @Test
    public void pingIsDroppedPastTheMaxRetryCount() throws Exception {
        host.server.failNext("/dcr/vod", 100, 500);
        sdk.play(new JSONObject());
        sdk.loadMetadata(content("vod-4", "300"));
        sdk.setPlayheadPosition(60);
        // nol_maxPingRetry is 3 in the config: the first send and three retries, then the drop.
        assertEquals(4, host.server.await(r -> r.path.equals("/dcr/vod"), 5, 7000).size());
        assertEquals(0, sdk.getAppApi().getPingDatabase().getRecordCount());
    }

    @Test
    public void storedRecordsThatCannotBeSentAreDroppedAndTheNextIsSent() throws Exception {
        PingDatabase store = sdk.getAppApi().getPingDatabase();
        int templateId = sdk.getAppApi().getDcrProcessor().getProcessors().get(0).id;
        long now = Utils.currentTimeSeconds();
        // No max retry count in the config: the default applies.
        sdk.getAppApi().getConfig().getDictionary().setValue("nol_maxPingRetry", "");
        // The first three records are expected to be dropped unsent: an empty payload, {} with
        // template 999, and text that is not JSON. Only the full URL is sent, arriving as
        // stored@1.
        store.addRecord(2, 3, templateId, now, "", null, 0, 0);
        store.addRecord(2, 7, 999, now, "{}", null, 0, 0);
        store.addRecord(2, 7, templateId, now, "not json", null, 0, 0);
        store.addRecord(2, 3, 999, now, host.server.getBaseUrl() + "/dcr/vod?event=stored&pos=1", null, 0, 0);
        assertEquals(List.of("stored@1"), events("/dcr/vod", 1));
        Thread.sleep(300);
        assertEquals(0, store.getRecordCount());
    }

    @Test
    public void sendingWaitsForANetworkReportedAfterMonitoringRestarts() {
        SendPolicy policy = SendPolicy.getInstance();
        assertTrue(policy.isSendingAllowed());
        // The network is lost while nothing listens.
        policy.stopMonitoring();
        policy.startMonitoring(TestHost.context());
        assertFalse(policy.isSendingAllowed());
        TestHost.connectNetwork();
        assertTrue(policy.isSendingAllowed());
    }

    @Test
    public void blankMetadataValueWithoutFallbackIsRemovedAndTheRestResolved() throws Exception {
        JSONObject metadata = new JSONObject().put("title", " ").put("assetid", "vod-6").put("length", "300");
        AppDictionary dictionary = sdk.getAppApi().getDcrProcessor().getProcessors().get(0).getDictionary();
        // The whitespace title has no fallback here, so it is removed, while the other values stay
        // as given.
        sdk.getAppApi().getParamResolver().fillMissingMetadata(metadata, dictionary, null);
        assertFalse(metadata.has("title"));
        assertEquals("vod-6", metadata.getString("assetid"));
    }

    @Test
    public void contentWithoutLengthIsLoggedAndSendsNothing() throws Exception {
        sdk.play(new JSONObject());
        sdk.loadMetadata(content("vod-5", null));
        sdk.setPlayheadPosition(60);
        sdk.setPlayheadPosition(120);
        // Without a length, neither playhead is expected to produce a ping within the 10-second
        // wait.
        assertEquals(0, events("/dcr/vod", 1).size());
    }
}
