/*
 * Stand-in helper, not an outside API itself: the small plumbing shared by the DingTalk, FeiShu and
 * RuoYi stand-in servers of this package (loopback com.sun.net.httpserver, JSON in and out, seed file).
 */
package com.valsalin.stubs.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
final class ImStubHttp {

    /**
     * One reply: HTTP status and JSON body.
     */
    record Reply(int status, Object body) {
    }

    interface Handler {
        Reply handle(HttpExchange exchange, JSONObject params) throws Exception;
    }

    private ImStubHttp() {
    }

    static HttpServer start(String name, int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, name + "-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            Reply reply;
            try {
                reply = handler.handle(exchange, readParams(exchange));
            } catch (Exception ex) {
                log.error("{}Stub.Error.Path={}", name, exchange.getRequestURI(), ex);
                reply = new Reply(500, json("code", 500, "msg", String.valueOf(ex.getMessage())));
            }
            byte[] bytes = JSON.toJSONString(reply.body()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        log.info("{} stand-in listening on 127.0.0.1:{}", name, port);
        return server;
    }

    /**
     * Query parameters merged with the body (JSON object, or form fields).
     */
    static JSONObject readParams(HttpExchange exchange) throws IOException {
        JSONObject params = new JSONObject(true);
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String trimmed = body.trim();
        if (trimmed.startsWith("{")) {
            params.putAll(JSON.parseObject(trimmed));
        } else if (!trimmed.isEmpty()) {
            parseForm(trimmed, params);
        }
        return params;
    }

    private static void parseForm(String raw, JSONObject params) {
        if (StringUtils.isEmpty(raw)) {
            return;
        }
        for (String pair : raw.split("&")) {
            int idx = pair.indexOf('=');
            String key = URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), StandardCharsets.UTF_8);
            String value = idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
    }

    /**
     * A nested object that may arrive either as JSON or as a JSON string.
     */
    static JSONObject object(JSONObject params, String key) {
        Object value = params.get(key);
        if (value instanceof String text) {
            return StringUtils.isBlank(text) ? null : JSON.parseObject(text);
        }
        return value == null ? null : (JSONObject) JSON.toJSON(value);
    }

    /**
     * JSON object from key/value pairs, in order.
     */
    static JSONObject json(Object... keyValues) {
        JSONObject result = new JSONObject(true);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            result.put((String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    /**
     * Mutable JSON array of the given items.
     */
    static JSONArray array(Object... items) {
        JSONArray result = new JSONArray();
        result.addAll(Arrays.asList(items));
        return result;
    }

    static JSONObject seed(String section) {
        try (InputStream in = ImStubHttp.class.getResourceAsStream("/stubs/im-stubs.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(section);
        } catch (IOException ex) {
            throw new IllegalStateException("stubs/im-stubs.json", ex);
        }
    }
}
