/*
 * Checks that the API-call logger posts each recorded SDK call as a POST to /cat, with the call
 * name in api and its argument in param. The host is built from src/test/resources/config, where
 * TESTAPP-CAT has a cat URL. The test expecting no posts rebuilds the host with its default
 * config. posts() waits for requests and renders each one as api(param) for comparison.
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

@RunWith(RobolectricTestRunner.class)
public class AppCatApiLoggerTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost("src/test/resources/config");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private List<String> posts(int count) throws Exception {
        List<String> posts = new ArrayList<>();
        // await returns what arrived within 5000 ms, which can be fewer than count. The test
        // without a cat URL relies on this by expecting an empty list.
        for (MeasurementServer.Request r : host.server.await(r -> r.path.equals("/cat"), count, 5000)) {
            assertEquals("POST", r.method);
            posts.add(r.param("api") + "(" + r.param("param") + ")");
        }
        return posts;
    }

    @Test
    public void eachApiCallIsPostedWithItsArgument() throws Exception {
        AppSdk sdk = host.start("TESTAPP-CAT");
        sdk.play(new JSONObject().put("channelName", "c1"));
        sdk.setPlayheadPosition(7);
        sdk.stop();
        sdk.end();
        List<String> posts = posts(4);
        // Sorting makes the comparison independent of the order in which the four posts arrive.
        posts.sort(null);
        assertEquals(List.of("end()", "play({\"channelName\":\"c1\"})", "setPlayheadPosition(7)", "stop()"), posts);
        sdk.close();
    }

    @Test
    public void nothingIsPostedWithoutACatUrl() throws Exception {
        host.close();
        host = new TestHost();
        AppSdk sdk = host.start(TestHost.APP_ID);
        sdk.play(new JSONObject());
        sdk.end();
        Thread.sleep(500);
        assertEquals(0, posts(1).size());
        sdk.close();
    }

    @Test
    public void aFullQueueIsEmptiedBeforeTheNextEntry() throws Exception {
        AppSdk sdk = host.start("TESTAPP-CAT");
        AppCatApiLogger logger = new AppCatApiLogger(sdk.getAppApi(), TestHost.context());
        logger.initQueueManager();
        // Sixty-one calls, play(0) through play(60), are logged before logging is enabled. Only
        // play(60) is expected, so every earlier entry was discarded when the queue filled.
        for (int i = 0; i <= 60; i++) {
            logger.logApi("play", i);
        }
        logger.enableLogging();
        Thread.sleep(500);
        assertEquals(List.of("play(60)"), posts(1));
        logger.disableLogging();
        // Logged after disableLogging, so stop is not expected to be posted.
        logger.logApi("stop");
        Thread.sleep(300);
        assertEquals(1, posts(1).size());
        sdk.close();
    }

    @Test
    public void loggingDisabledThenEnabledAgainPostsTheNextCalls() throws Exception {
        AppSdk sdk = host.start("TESTAPP-CAT");
        AppCatApiLogger logger = new AppCatApiLogger(sdk.getAppApi(), TestHost.context());
        logger.initQueueManager();
        // Disabled before its thread ever ran, then enabled.
        logger.disableLogging();
        logger.enableLogging();
        logger.logApi("play", 1);
        assertEquals(List.of("play(1)"), posts(1));
        // Disabled while its thread runs, then enabled.
        logger.disableLogging();
        // The pause gives the logger's thread time to run while logging is disabled, before it is
        // enabled again.
        Thread.sleep(300);
        logger.enableLogging();
        logger.logApi("stop", 2);
        assertEquals(List.of("play(1)", "stop(2)"), posts(2));
        logger.disableLogging();
        sdk.close();
    }
}
