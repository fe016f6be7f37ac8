/*
 * Checks what AppSdk start does. It covers config loading and the processors it creates, how init
 * params are normalised, where the sfcode comes from, and how tag configs are filled from lookups,
 * defaults and globals. Every test starts its SDK through TestHost and closes it at the end, with
 * the host closed in tearDown. For TestHost.APP_ID the config gives three DCR processors, with the
 * primary first and the live segment session third. An unknown app id leaves the SDK invalid and
 * sends the config's 404 failure to the host's event list.
 */
package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        assertTrue(api.getConfig().isReady());
        assertEquals(3, api.getDcrProcessor().getProcessors().size());
        assertTrue(api.getDcrProcessor().getProcessors().get(2) instanceof LiveSegmentSession);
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

    @Test
    public void initParamsAreNormalised() throws Exception {
        // A whitespace-only clientid is expected to be dropped entirely, vcid to pass through, and
        // adModel 5 to come out as 0.
        JSONObject info = TestHost.appInfo(TestHost.APP_ID).put("clientid", "  ").put("vcid", "v1").put("adModel", "5");
        AppSdk sdk = new AppSdk(TestHost.context(), info, host);
        JSONObject init = new JSONObject(sdk.getAppApi().getInitParamsJson());
        assertFalse(init.has("clientid"));
        assertEquals("v1", init.getString("vcid"));
        assertEquals("0", init.getString("adModel"));
        sdk.close();
    }

    @Test
    public void sfcodeComesFromGlobalsThenClientThenDefaults() throws Exception {
        AppSdk sdk = host.start(TestHost.APP_ID);
        ParamResolver resolver = sdk.getAppApi().getParamResolver();
        HashMap<String, String> defaults = new HashMap<>();
        defaults.put("nol_defaultSfcode", "us");
        HashMap<String, String> globals = new HashMap<>();
        globals.put("nol_sfcode", "");
        // The key is already present, so it is kept even though its value is empty; the default us
        // is not used.
        resolver.resolveSfcode(globals, defaults);
        assertEquals("", globals.get("nol_sfcode"));
        globals.clear();
        // With the key absent and no subdomain, the client's sfcode cert fills it.
        resolver.resolveSfcode(globals, defaults);
        assertEquals("cert", globals.get("nol_sfcode"));
        globals.clear();
        globals.put("subdomain", "sub");
        // A subdomain alone leaves nol_sfcode unset, so neither the client's code nor the default
        // is applied.
        resolver.resolveSfcode(globals, defaults);
        assertNull(globals.get("nol_sfcode"));
        sdk.close();
    }

    @Test
    public void tagsTakeLookupsDefaultsAndGlobals() throws Exception {
        AppSdk sdk = host.start(TestHost.APP_ID);
        AppApi api = sdk.getAppApi();
        JSONArray tags = new JSONArray()
                .put(new JSONObject().put("nol_comment", "first").put("nol_product", "1").put("nol_url", "0")
                        .put("nol_defaults", new JSONObject().put("nol_a", "tag")).put("nol_b", "own"))
                .put(new JSONObject().put("nol_product", "dcrlive").put("nol_cadence", "x"));
        HashMap<String, String> defaults = new HashMap<>();
        defaults.put("nol_a", "default");
        defaults.put("nol_c", "default");
        HashMap<String, String> globals = new HashMap<>();
        globals.put("nol_c", "global");
        globals.put("nol_appid", "app-1");
        List<String> loaded = new ArrayList<>();
        AppDictionary dictionary = new AppDictionary(api);
        // The first tag's product 1 comes out as dcrvod and the second stays dcrlive. Url 0
        // selects the template, whose |![nol_appid]!| placeholder is filled from globals to give
        // id=app-1.
        TagConfigLoader.loadTagConfigs(tags, defaults, new ArrayList<>(List.of("dcrvod", "dcrvod")), loaded,
                new ArrayList<>(), List.of("http://h/p?id=|![nol_appid]!|"), new ArrayList<>(List.of("nol_appid")),
                globals, new HashMap<>(), api, dictionary);
        List<AppDictionary.Tag> loadedTags = dictionary.getTags();
        assertEquals(List.of("dcrvod", "dcrlive"), loaded);
        assertEquals("http://h/p?id=app-1", loadedTags.get(0).url);
        // The tag's own nol_defaults beat the defaults map for nol_a, its plain nol_b is kept, and
        // the global nol_c beats the default.
        assertEquals("tag", loadedTags.get(0).values.get("nol_a"));
        assertEquals("own", loadedTags.get(0).values.get("nol_b"));
        assertEquals("global", loadedTags.get(0).values.get("nol_c"));
        // A tag without a comment or url keeps the previous tag's.
        assertEquals("first", loadedTags.get(1).comment);
        assertEquals("http://h/p?id=app-1", loadedTags.get(1).url);
        // The second tag has no nol_defaults, so nol_a falls back to the defaults map.
        assertEquals("default", loadedTags.get(1).values.get("nol_a"));
        sdk.close();
    }
}
