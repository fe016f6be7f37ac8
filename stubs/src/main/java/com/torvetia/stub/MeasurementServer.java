// Stand-in for the measurement servers (config and collection), written for this project: a JDK
// HTTP server on loopback that answers the config request from a config file per app id, answers
// the TSV request of a channel, and records every other request it receives.
package com.torvetia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class MeasurementServer {
    /** In a config file, this text stands for the server's own address. */
    public static final String BASE = "{{base}}";

    /** One request that the server received. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
        }

        /** The decoded value of a parameter of the query or the form body, or null. */
        public String param(String name) {
            for (String pair : (query + "&" + body).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + "?" + query + (body == null || body.isEmpty() ? "" : " body=" + body);
        }
    }

    private final Path configDir;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    private HttpServer server;

    /** A server that serves the config files APPID.json of the folder. */
    public MeasurementServer(Path configDir) {
        this.configDir = configDir;
    }

    public MeasurementServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(2));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getConfigUrl() {
        return getBaseUrl() + "/config";
    }

    /** The next count collection requests to the path get the status instead of 200. */
    public synchronized void failNext(String path, int count, int status) {
        failures.put(path, count * 1000 + status);
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Waits up to timeoutMs for count requests that match; returns those received. */
    public List<Request> await(Predicate<Request> filter, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<Request> found;
        do {
            found = new ArrayList<>();
            for (Request r : getRequests()) {
                if (filter.test(r)) {
                    found.add(r);
                }
            }
            if (found.size() >= count) {
                break;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return found;
    }

    /**
     * The TSV answer for the channel at the offset: the time code is the offset as hhmmss, the
     * flag says whether the offset is past the start, and the breakout code is the channel's first
     * two characters.
     */
    static String tsv(Request request) {
        String cid = request.param("cid") == null ? "" : request.param("cid");
        long offset = Long.parseLong(request.param("offset"));
        String timeCode = String.format("%02d%02d%02d", offset / 3600, offset / 60 % 60, offset % 60);
        return "{\"nol_tsvFlag\":\"" + (offset > 0 ? "1" : "0") + "\",\"nol_rtvod\":\""
                + cid.substring(0, Math.min(2, cid.length())) + "\",\"nol_pcTimeCode\":\"" + timeCode
                + "\",\"nol_fdTimeCode\":\"" + timeCode + "\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer = "";
        if (path.equals("/config")) {
            String appId = new Request("GET", path, query, "").param("appid");
            Path file = appId == null ? null : configDir.resolve(appId + ".json");
            if (file != null && !appId.contains("/") && Files.isRegularFile(file)) {
                answer = Files.readString(file).replace(BASE, getBaseUrl());
            } else {
                status = 404;
            }
        } else if (path.equals("/tsv")) {
            answer = tsv(new Request("GET", path, query, ""));
        } else {
            synchronized (this) {
                requests.add(new Request(exchange.getRequestMethod(), path, query, body));
                Integer failure = failures.get(path);
                if (failure != null) {
                    status = failure % 1000;
                    if (failure / 1000 <= 1) {
                        failures.remove(path);
                    } else {
                        failures.put(path, failure - 1000);
                    }
                }
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
