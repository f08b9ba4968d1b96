// Part of the HTTPS stand-in (stands in for cloud APIs reached over HTTPS): one received request.
package com.valsalin.stubs.https;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import jakarta.servlet.http.HttpServletRequest;
import lombok.Getter;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A request received by a stand-in server: method, path, decoded query parameters, headers (names in lower case)
 * and the body.
 */
@Getter
public class StubRequest {

    private final String method;
    private final String path;
    private final Map<String, String> query;
    private final Map<String, String> headers;
    private final byte[] body;

    public StubRequest(HttpExchange exchange) throws IOException {
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        this.query = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, String> lower = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> lower.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? null : v.get(0)));
        this.headers = lower;
        this.body = exchange.getRequestBody().readAllBytes();
    }

    public StubRequest(HttpServletRequest request) throws IOException {
        this.method = request.getMethod();
        this.path = URI.create(request.getRequestURI()).getPath();
        this.query = parseQuery(request.getQueryString());
        Map<String, String> lower = new LinkedHashMap<>();
        Collections.list(request.getHeaderNames()).forEach(k -> lower.put(k.toLowerCase(Locale.ROOT), request.getHeader(k)));
        this.headers = lower;
        this.body = request.getInputStream().readAllBytes();
    }

    /** Header value by case-insensitive name, or null. */
    public String header(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    /** Decoded query parameter, or null. */
    public String query(String name) {
        return query.get(name);
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object (empty object for an empty body). */
    public JSONObject bodyJson() {
        return body.length == 0 ? new JSONObject() : JSON.parseObject(bodyText());
    }

    /** Decoded form/query-style parameters of the body (a=1&b=2). */
    public Map<String, String> bodyForm() {
        return parseQuery(bodyText());
    }

    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
