package com.torvetia.app.sdk;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration of one instance, requested once from the config server when the instance
 * starts (request type 0). The answer is a JSON object: the tags under nol_TAGS, the globals
 * (nol_globals), the defaults (nol_defaults), the CMS key map (nol_cms) and the lookup lists
 * that a tag may name by index (nol_products, nol_cadences, nol_urls, nol_extensions).
 * <p>
 * The config server's address is a setting: the system property {@value #CONFIG_URL_PROPERTY}.
 */
class AppConfig {
    static final String CONFIG_URL_PROPERTY = "torvetia.sdk.configUrl";
    /**
     * The same 30 s limit is used for both the connect and the read timeout.
     */
    static final int CONFIG_TIMEOUT_MS = 30000;

    private final AppApi appApi;
    private final HashMap<String, String> globals = new HashMap<>();
    private final HashMap<String, String> defaults = new HashMap<>();
    private final HashMap<String, String> cms = new HashMap<>();
    private final List<String> loadedProducts = new ArrayList<>();
    private volatile AppDictionary dictionary = null;
    private volatile boolean ready = false;
    private volatile boolean failed = false;

    AppConfig(AppApi appApi) {
        this.appApi = appApi;
    }

    boolean isReady() {
        return ready;
    }

    /**
     * True when the config request failed or its answer could not be loaded.
     */
    boolean isFailed() {
        return failed;
    }

    AppDictionary getDictionary() {
        return dictionary;
    }

    Map<String, String> getGlobalsMap() {
        return globals;
    }

    Map<String, String> getCmsMap() {
        return cms;
    }

    List<String> getLoadedProducts() {
        return loadedProducts;
    }

    /**
     * Sends the config request; the answer is loaded on the request's thread.
     */
    boolean load() {
        // Returning false here leaves isFailed() false, so neither ready nor failed is ever set.
        String base = System.getProperty(CONFIG_URL_PROPERTY, "");
        if (base.isEmpty()) {
            appApi.logWithCode(9, 'E', "No config server address (%s is not set)", CONFIG_URL_PROPERTY);
            return false;
        }
        String url;
        try {
            // The app id is added as a new or further query parameter, e.g. "cfg" becomes
            // "cfg?appid=..." and "cfg?v=2" becomes "cfg?v=2&appid=...". A null app id throws
            // inside encode and lands in the catch.
            url = base + (base.contains("?") ? "&" : "?") + "appid=" + URLEncoder.encode(appApi.getAppId(), "UTF-8");
        } catch (Exception e) {
            appApi.logException(e, 9, 'E', "Could not build the config request");
            return false;
        }
        ConfigRequest request = new ConfigRequest();
        AppRequest appRequest = new AppRequest(ConfigRequest.NAME, request, CONFIG_TIMEOUT_MS, CONFIG_TIMEOUT_MS,
                false, appApi, appApi.getRequestManager());
        // The answer arrives on the request's thread through ConfigRequest, not before this
        // returns.
        return appRequest.createRequest(0, url, 22, -1L);
    }

    /**
     * Merges into the given map: existing keys are overwritten and optString turns non-string
     * values into text, e.g. 5 becomes "5". A null object leaves the map as it was.
     */
    private static HashMap<String, String> toMap(JSONObject json, HashMap<String, String> into) {
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                into.put(key, json.optString(key));
            }
        }
        return into;
    }

    private static ArrayList<String> toList(JSONArray json) {
        ArrayList<String> list = new ArrayList<>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                list.add(json.optString(i));
            }
        }
        return list;
    }

    /**
     * Loads the config answer: globals with the init parameters' precedence, the sfcode, the
     * tags, their processors, and the master app id.
     */
    void parse(String body) throws JSONException {
        // Any exception from here on aborts the load; dictionary and ready are set only after the
        // tags are loaded, so a failed parse never publishes them.
        JSONObject json = new JSONObject(body);
        toMap(json.optJSONObject("nol_globals"), globals);
        toMap(json.optJSONObject("nol_defaults"), defaults);
        toMap(json.optJSONObject("nol_cms"), cms);
        TagConfigLoader.setDefaultValue("nol_appid", appApi.getAppId(), globals);
        TagConfigLoader.setPingRetryDefault(globals, defaults);
        TagConfigLoader.setDomainDefaults(globals, defaults);
        TagConfigLoader.setUid2HemDefaults(globals, defaults);
        globals.put("nol_intType", TagConfigLoader.getIntegrationType(toMap(new JSONObject(appApi.getInitParamsJson()), new HashMap<>()), appApi));
        ParamResolver resolver = appApi.getParamResolver();
        resolver.applyInitPrecedence(globals, cms);
        resolver.resolveSfcode(globals, defaults);

        // The config dictionary: the metadata key of each CMS-mapped value, then the globals.
        AppDictionary dict = new AppDictionary(appApi);
        // CMS values are stored unwrapped, e.g. "(title)" becomes "title"; globals applied next
        // win for a key present in both.
        for (Map.Entry<String, String> entry : cms.entrySet()) {
            dict.setValue(entry.getKey(), AppDictionary.unwrap(entry.getValue()));
        }
        dict.applyValues(globals);
        TagConfigLoader.loadTagConfigs(json.optJSONArray("nol_TAGS") != null ? json.getJSONArray("nol_TAGS") : new JSONArray(),
                defaults, toList(json.optJSONArray("nol_products")), loadedProducts,
                toList(json.optJSONArray("nol_cadences")), toList(json.optJSONArray("nol_urls")),
                toList(json.optJSONArray("nol_extensions")), globals, cms, appApi, dict);
        // The dictionary must be in place before CAT logging is enabled below, since enabling
        // builds its parameters from getConfig().getDictionary().
        dictionary = dict;
        appApi.getDcrProcessor().createProcessors(dict);
        // ready turns true before the session controller is told, so its callback sees a loaded
        // config.
        ready = true;
        appApi.getSessionController().onConfigLoaded();
        TagConfigLoader.initMasterAppId(appApi, dict);
        // Launch records kept while no master session existed go to the master's session now.
        // Reading, handing on and clearing is one step under the lock that onAppForeground holds,
        // so that a record is not handed on twice.
        synchronized (AppLaunchMeasurementManager.class) {
            ArrayList<LaunchPing> launchPings = AppLaunchMeasurementManager.readPingDetails();
            if (launchPings != null && !launchPings.isEmpty()) {
                AppLaunchMeasurementManager.dispatchPingDetails(launchPings);
            }
        }
        // API-call logging posts to the CAT URL, so it is on only where the config gives one.
        LoggingToggle catLogging = appApi.getAppCatApiLogger();
        if (globals.get("nol_catURL") != null && !globals.get("nol_catURL").isEmpty()) {
            catLogging.enableLogging();
        } else {
            catLogging.disableLogging();
        }
        appApi.log('I', "Config loaded: %d tags, products %s", dict.getTags().size(), loadedProducts);
    }

    /**
     * Callback of the config request.
     */
    private class ConfigRequest extends AsyncRequest {
        static final String NAME = "ConfigRequest";

        ConfigRequest() {
            super(NAME, appApi);
        }

        @Override
        public void onStart(String name, long timestamp) {
        }

        @Override
        public void onFinish(String name, long timestamp) {
        }

        @Override
        public void onError(String name, long timestamp, HttpResponse response, Exception error) {
            // ready stays false, so a failed config never reads as loaded.
            failed = true;
            appApi.logWithCode(9, 'E', "Config request failed with status %d",
                    response != null ? response.getResponseCode() : AppRequest.INTERNAL_ERROR_CODE);
        }

        @Override
        public void onSuccess(String name, long timestamp, HttpResponse response) {
            try {
                parse(response.getBody());
            } catch (Exception e) {
                failed = true;
                appApi.logException(e, 9, 'E', "Could not load the config answer");
            }
        }
    }
}
