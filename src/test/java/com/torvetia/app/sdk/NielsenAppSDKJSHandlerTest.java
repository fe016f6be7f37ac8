/*
 * Tests for the JavaScript bridge handler, which answers JSON messages built as owner, action and
 * payload. An init message opens a session under its id; ggPM messages for that id pass player
 * events such as loadmetadata and setplayheadposition, or queries whose answer sits in
 * payload.value. Each session's AppSdk is kept in the handler's private appSdks map, which one
 * test reads through reflection. The tests check that a bridge session's pings reach the /dcr/vod
 * endpoint, that queries answer with the build and config values, and that malformed or foreign
 * messages are refused.
 */
package com.torvetia.app.sdk;

import com.torvetia.stub.MeasurementServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NielsenAppSDKJSHandlerTest {
    private TestHost host;
    private NielsenAppSDKJSHandler handler;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // The handler is built directly; the host supplies only the server, with the default
        // config directory.
        handler = new NielsenAppSDKJSHandler(TestHost.context(), "legacy");
    }

    @After
    public void tearDown() {
        host.close();
    }

    static String message(String owner, String action, JSONObject payload) throws Exception {
        return new JSONObject().put("owner", owner).put("action", action).put("payload", payload).toString();
    }

    static String init(String id, String droidId, JSONObject ggParams) throws Exception {
        // intType HybridWebview is the integration type that later shows up in the config's
        // globals as "h".
        return message("NielsenAppSDKJSHandler", "init", new JSONObject().put("id", id).put("droidid", droidId)
                .put("intType", "HybridWebview").put("data", new JSONObject().put("ggParams", ggParams)));
    }

    private String ggPM(String id, String event, Object param1) throws Exception {
        JSONObject data = new JSONObject().put("event", event);
        // A null param1 leaves the key out of data, which the query events rely on.
        if (param1 != null) {
            data.put("param1", param1);
        }
        return handler.postMessage(message("NielsenAppSDKJSHandler", "ggPM", new JSONObject().put("id", id).put("data", data)));
    }

    private static String value(String response) throws Exception {
        return new JSONObject(response).getJSONObject("payload").getString("value");
    }

    /**
     * Posts init, then reports a network so the SDK's registered callbacks fire. It then polls the
     * optouturl query every 25 ms, up to 200 times (about 5 s), until the answer contains /optout,
     * taken as a sign the config has arrived.
     */
    private String start(String id, JSONObject ggParams) throws Exception {
        String response = handler.postMessage(init(id, TestHost.APP_ID, ggParams));
        TestHost.connectNetwork();
        for (int i = 0; i < 200 && !ggPM(id, "optouturl", null).contains("/optout"); i++) {
            Thread.sleep(25);
        }
        return response;
    }

    @Test
    public void bridgeSessionReachesTheCollectionServer() throws Exception {
        JSONObject response = new JSONObject(start("p1", new JSONObject().put("appname", "Web").put("sfcode", "cert")));
        assertEquals("init-ggPM", response.getString("action"));
        assertEquals("true", response.getJSONObject("payload").getString("result"));
        // The content asset web-1 is 300 long; the 61 playhead positions 0 to 60 yield one ping,
        // reported as loop@60, after end.
        ggPM("p1", "loadmetadata", DcrSessionTest.content("web-1", "300"));
        for (int p = 0; p <= 60; p++) {
            ggPM("p1", "setplayheadposition", p);
        }
        ggPM("p1", "end", "");
        List<String> events = DcrSessionTest.events(host.server, "/dcr/vod", 1);
        assertEquals(List.of("loop@60"), events);
        // The bridge's integration type reaches the config.
        assertEquals("h", handlerSdk("p1").getAppApi().getConfig().getGlobalsMap().get("nol_intType"));
    }

    private AppSdk handlerSdk(String id) throws Exception {
        // appSdks is private, so it is made accessible and read as a map from session id to
        // AppSdk; an unknown id gives null.
        java.lang.reflect.Field field = NielsenAppSDKJSHandler.class.getDeclaredField("appSdks");
        field.setAccessible(true);
        return ((java.util.Map<String, AppSdk>) field.get(handler)).get(id);
    }

    @Test
    public void queriesAnswerTheBuildsAndTheConfigsValues() throws Exception {
        start("p2", new JSONObject().put("appname", "Web"));
        assertEquals(AppConstants.VERSION_NAME, value(ggPM("p2", "meterversion", null)));
        // The opt-out URL is built from the server's base URL and the droid id that start() passes
        // as init's droidid.
        assertEquals(host.server.getBaseUrl() + "/optout?aid=" + TestHost.APP_ID, value(ggPM("p2", "optouturl", null)));
        assertEquals("false", value(ggPM("p2", "optoutstatus", null)));
        // Calling init again for p2 with optout true switches the session to opted out, so its
        // ping reports optout for both uid and idfa.
        start("p2", new JSONObject().put("appname", "Web").put("optout", "true"));
        assertEquals("true", value(ggPM("p2", "optoutstatus", null)));
        ggPM("p2", "loadmetadata", DcrSessionTest.content("web-2", "300"));
        ggPM("p2", "setplayheadposition", 60);
        List<MeasurementServer.Request> pings = host.server.await(r -> r.path.equals("/dcr/vod"), 1, 10000);
        assertEquals("optout", pings.get(0).param("uid"));
        assertEquals("optout", pings.get(0).param("idfa"));
    }

    @Test
    public void malformedMessagesAnswerFalse() throws Exception {
        // An init whose droid id differs from TestHost.APP_ID in letter case, and whose ggParams
        // are empty, answers a JSON payload with result false.
        String response = handler.postMessage(init("p3", "p0000test-0000-0000-0000-000000000001", new JSONObject()));
        assertEquals("false", new JSONObject(response).getJSONObject("payload").getString("result"));
        // A foreign owner and text that is not JSON both answer the bare string false, while ggPM
        // for an id never initialised answers an empty string.
        assertEquals("false", handler.postMessage(message("OtherHandler", "init", new JSONObject().put("id", "p3"))));
        assertEquals("false", handler.postMessage("not json"));
        assertEquals("", ggPM("unknown-id", "meterversion", null));
    }
}
