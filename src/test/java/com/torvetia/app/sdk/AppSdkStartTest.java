package com.torvetia.app.sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppSdkStartTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startLoadsTheConfigAndItsTags() throws Exception {
        AppSdk sdk = host.start(TestHost.APP_ID);
        assertTrue(sdk.isValid());
        AppApi api = sdk.getAppApi();
        assertEquals(2, api.getDcrProcessor().getProcessors().size());
        assertTrue(api.getDcrProcessor().getProcessors().get(0) instanceof DcrProcessorPrimary);
        // The client's sfcode wins where the config's globals give none.
        assertEquals("cert", api.getConfig().getGlobalsMap().get("nol_sfcode"));
        sdk.close();
    }

    @Test
    public void unknownAppIdEndsInTheRequestErrorAtTheNotifier() throws Exception {
        AppSdk sdk = host.start("UNKNOWN-APP");
        assertFalse(sdk.isValid());
        assertTrue(host.events.toString(), host.events.contains("9:Config request failed with status 404"));
        sdk.close();
    }
}
