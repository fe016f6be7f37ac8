package com.torvetia.app.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Key-value store of the ping parameters (nol_* names). Ping templates name its values as
 * $name; the CMS map of the config says under which metadata key each value arrives.
 */
public class AppDictionary {
    /**
     * A name is letters, digits and underscores after "$", e.g. "$nol_appid"; a lone "$" is left
     * as text.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)");

    /** One tag of the config: the processor to build and its own values. */
    static class Tag {
        final int index;
        final String comment;
        final String product;
        final String cadence;
        final String url;
        final HashMap<String, String> values;

        Tag(int index, String comment, String product, String cadence, String url, HashMap<String, String> values) {
            this.index = index;
            this.comment = comment;
            this.product = product;
            this.cadence = cadence;
            this.url = url;
            this.values = values;
        }
    }

    /**
     * values is guarded by this object's lock; tags is not.
     */
    private final HashMap<String, String> values = new HashMap<>();
    private final List<Tag> tags = new ArrayList<>();
    private final AppApi appApi;

    AppDictionary(AppApi appApi) {
        this.appApi = appApi;
    }

    /**
     * The copy is taken under the source's lock; later changes to either dictionary are not
     * shared.
     */
    AppDictionary(AppDictionary source, AppApi appApi) {
        this(appApi);
        synchronized (source) {
            values.putAll(source.values);
        }
    }

    synchronized String getValue(String key) {
        return values.get(key);
    }

    /**
     * The value of the key, or "" when it is unset.
     */
    String getParam(String key) {
        String value = getValue(key);
        return value == null ? "" : value;
    }

    synchronized void setValue(String key, String value) {
        values.put(key, value);
    }

    boolean getBoolean(String key) {
        return Utils.isTrue(getValue(key));
    }

    /**
     * An unset key or text like "12a" fails to parse and gives the default.
     */
    long getLongValue(String key, long defaultValue) {
        try {
            return Long.parseLong(getValue(key));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    synchronized void applyValues(Map<String, String> newValues) {
        values.putAll(newValues);
    }

    synchronized void addValues(JSONObject json) {
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            values.put(key, json.optString(key));
        }
    }

    /**
     * The metadata key under which the value of the nol_* key arrives, from the CMS map (with
     * its "(...)" or "<...>" wrappers taken off), or "" when the map has none.
     */
    String mapKey(String key) {
        AppConfig config = appApi.getConfig();
        Map<String, String> cms = config != null ? config.getCmsMap() : null;
        String mapped = cms != null ? cms.get(key) : null;
        return mapped == null ? "" : unwrap(mapped);
    }

    static String unwrap(String value) {
        // One character is taken off each end while the value starts and ends with any wrapper,
        // mixed or not: "(<x>)" and "(x>" both become "x", "()" becomes "".
        while ((value.startsWith("(") || value.startsWith("<")) && (value.endsWith(")") || value.endsWith(">"))) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Stores each metadata value under its own key and under every nol_* key that the CMS map
     * maps to that key.
     */
    void applyMetadata(JSONObject metadata) {
        AppConfig config = appApi.getConfig();
        Map<String, String> cms = config != null ? config.getCmsMap() : null;
        // A CMS value matches a metadata key without regard to case. Each value is stored under
        // its own lock, so readers may see a partly applied metadata object.
        for (Iterator<String> it = metadata.keys(); it.hasNext(); ) {
            String key = it.next();
            String value = metadata.optString(key);
            setValue(key, value);
            if (cms != null) {
                for (Map.Entry<String, String> entry : cms.entrySet()) {
                    if (entry.getValue() != null && unwrap(entry.getValue()).equalsIgnoreCase(key)) {
                        setValue(entry.getKey(), value);
                    }
                }
            }
        }
    }

    /**
     * The event handlers of an event are the dictionary value under the event's name: a
     * ";"-separated list of key=value assignments. Null when the config gives none.
     */
    List<String> getEventHandlers(String event) {
        String handlers = getValue(event);
        if (handlers == null || handlers.isEmpty()) {
            return null;
        }
        // Empty pieces such as the middle of "a=1;;b=2" are kept here and skipped by
        // runEventHandlers.
        return new ArrayList<>(Arrays.asList(handlers.split(";")));
    }

    /**
     * Applies the handlers' assignments to this dictionary at once (the callers pass no metadata).
     */
    void runEventHandlers(List<String> handlers, JSONObject metadata, boolean notify) {
        for (String handler : handlers) {
            // A handler with no "=" or starting with "=" is ignored; only the first "=" splits, so
            // " u = x=y " sets u to "x=y".
            int eq = handler.indexOf('=');
            if (eq > 0) {
                setValue(handler.substring(0, eq).trim(), handler.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Fills the template: each $name becomes the URL-encoded value of name ("" when unset).
     */
    String parse(String template) {
        if (template == null) {
            return "";
        }
        Matcher m = VARIABLE.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = getValue(m.group(1));
            // quoteReplacement keeps "$" and "\" in values literal, e.g. "a=$nol_x" with nol_x "b
            // c" gives "a=b+c", and "a=" when nol_x is unset.
            m.appendReplacement(out, Matcher.quoteReplacement(urlEncode(value == null ? "" : value)));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so the unencoded fallback is not reached.
            return value;
        }
    }

    void addProcessor(int index, String comment, String product, String cadence, String url, HashMap<String, String> tagValues) {
        // The tag keeps its own copy of the values, so later changes to tagValues do not reach it.
        tags.add(new Tag(index, comment, product, cadence, url, new HashMap<>(tagValues)));
    }

    List<Tag> getTags() {
        return tags;
    }
}
